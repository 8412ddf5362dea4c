// Stand-in for the host's ORM query service. A no-code form's rows are those of its business table
// in the database (DB), its fields read from their columns by the form's metadata; the records of
// an entity that has no table are kept in memory, filled from the seed data ("records": {entity:
// [ {property: value} ]}) or by saves.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private static final Map<String, List<DynamicObject>> RECORDS = new LinkedHashMap<>();

    public static void seed(JSONObject records) {
        RECORDS.clear();
        if (records == null) {
            return;
        }
        records.forEach((entity, rows) -> {
            for (Object row : (List<?>) rows) {
                DynamicObject obj = new DynamicObject(entity);
                ((Map<String, Object>) row).forEach(obj::set);
                getRecords(entity).add(obj);
            }
        });
    }

    /**
     * The stored records of the entity, which saves and deletes change.
     */
    public static List<DynamicObject> getRecords(String entityName) {
        return RECORDS.computeIfAbsent(entityName, k -> new ArrayList<>());
    }

    /**
     * The rows of a no-code form's main table: the id (fid) and each field of the main entity that
     * has a column; null for an entity without a table.
     */
    private static List<DynamicObject> readTable(String entityName) {
        String formId = MetadataDao.getIdByNumber(entityName, MetaCategory.Form);
        EntityMetadata meta = formId == null ? null : (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
        Entity<?, ?> root = meta == null ? null : meta.getRootEntity();
        if (root == null || root.getTableName() == null || !root.getType().startsWith("NoCode")) {
            return null;
        }
        Map<String, String> keys = new HashMap<>();
        keys.put("fid", "id");
        for (EntityItem<?> item : root.getItems()) {
            if (item instanceof Field && ((Field<?>) item).getFieldName() != null) {
                keys.put(((Field<?>) item).getFieldName().toLowerCase(), item.getKey());
            }
        }
        return DB.query(new DBRoute(meta.getDBRouteKey()), "select * from " + root.getTableName(), null, rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            ResultSetMetaData columns = rs.getMetaData();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(entityName);
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    String key = keys.get(columns.getColumnName(i).toLowerCase());
                    if (key != null) {
                        row.set(key, rs.getObject(i));
                    }
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * Copies of the records passing all filters, with the selected properties only.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        List<DynamicObject> rows = readTable(entityName);
        for (DynamicObject record : rows == null ? getRecords(entityName) : rows) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass = pass && filter.test(record);
            }
            if (pass) {
                DynamicObject copy = new DynamicObject(entityName);
                for (String field : selectFields.split(",")) {
                    copy.set(field.trim(), record.get(field.trim()));
                }
                result.add(copy);
            }
        }
        return result;
    }
}
