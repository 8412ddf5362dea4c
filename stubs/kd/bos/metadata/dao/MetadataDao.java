// Stand-in for the host's metadata store. It keeps the designer metadata of each form (the map a
// form designer opens and saves: id, caption, bizappid, formmeta, entitymeta, ...) in memory,
// filled with the forms the product ships (classpath resources "metadata/forms.json") and the
// seed data of the start (or by a test). Each stored form also has its row in the database table
// T_META_FORMDESIGN (FID, FNUMBER, FMASTERID, FBIZAPPID).
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    private static final Map<String, String> DESIGNER_METAS = new LinkedHashMap<>();

    public static void seed(JSONArray forms) {
        DESIGNER_METAS.clear();
        DB.execute(DBRoute.meta, "drop table if exists T_META_FORMDESIGN");
        try {
            for (URL url : Collections.list(MetadataDao.class.getClassLoader().getResources("metadata/forms.json"))) {
                try (InputStream in = url.openStream()) {
                    JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                            .forEach(form -> saveDesignerMetadata((Map<String, Object>) form));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (forms != null) {
            forms.forEach(form -> saveDesignerMetadata((Map<String, Object>) form));
        }
    }

    /**
     * Stores the designer metadata under its "id", replacing an earlier version.
     */
    public static void saveDesignerMetadata(Map<String, Object> designerMeta) {
        String id = (String) designerMeta.get("id");
        DESIGNER_METAS.put(id, JSON.toJSONString(designerMeta));
        Object masterId = designerMeta.get("masterId");
        DB.execute(DBRoute.meta, "create table if not exists T_META_FORMDESIGN (FID varchar(36) primary key,"
                + " FNUMBER varchar(100), FMASTERID varchar(36), FBIZAPPID varchar(36))");
        DB.execute(DBRoute.meta, "delete from T_META_FORMDESIGN where FID = ?", id);
        DB.execute(DBRoute.meta, "insert into T_META_FORMDESIGN (FID, FNUMBER, FMASTERID, FBIZAPPID) values (?, ?, ?, ?)",
                id, getNumberById(id), masterId == null ? id : masterId, designerMeta.get("bizappid"));
    }

    /**
     * A fresh copy of the stored designer metadata, or null for an unknown id.
     */
    public static Map<String, Object> loadDesignerMetadata(String id) {
        String json = id == null ? null : DESIGNER_METAS.get(id);
        return json == null ? null : JSON.parseObject(json);
    }

    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        return loadDesignerMetadata(id);
    }

    /**
     * The ids of the stored forms, in the order they were first stored (a view of the store).
     */
    public static Set<String> getFormIds() {
        return DESIGNER_METAS.keySet();
    }

    /**
     * The id of the form whose number (formmeta Key) is the given one, or null.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        for (String id : DESIGNER_METAS.keySet()) {
            if (number != null && number.equals(getNumberById(id))) {
                return id;
            }
        }
        return null;
    }

    public static String getNumberById(String id) {
        Map<String, Object> meta = loadDesignerMetadata(id);
        return meta == null ? null : (String) ((Map<String, Object>) meta.get("formmeta")).get("Key");
    }

    /**
     * The stored metadata of a form bound to its classes: a FormMetadata (with its entity
     * metadata) or an EntityMetadata; null for an unknown id.
     */
    public static AbstractElement readMeta(String id, MetaCategory category) {
        Map<String, Object> meta = loadDesignerMetadata(id);
        return meta == null ? null : readMeta(meta, category);
    }

    /**
     * A designer map bound to the metadata classes; the objects are views over the map.
     */
    public static AbstractElement readMeta(Map<String, Object> meta, MetaCategory category) {
        EntityMetadata entityMetadata = new EntityMetadata();
        entityMetadata.setAttributes((Map<String, Object>) meta.get("entitymeta"));
        entityMetadata.setBizappId((String) meta.get("bizappid"));
        if (category == MetaCategory.Entity) {
            return entityMetadata;
        }
        FormMetadata formMetadata = new FormMetadata();
        formMetadata.setAttributes((Map<String, Object>) meta.get("formmeta"));
        formMetadata.setBizappId((String) meta.get("bizappid"));
        formMetadata.setModelType((String) meta.get("modelType"));
        formMetadata.setEntityMetadata(entityMetadata);
        return formMetadata;
    }
}
