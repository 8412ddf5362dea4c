/*
 * Reads design-time form metadata. getMetadataById loads the raw metadata of a form in the
 * language of the current request. getTableMetas turns that raw map into the list of tables behind
 * the form. It takes the map the loader returns, so callers load once and pass the result on.
 */
package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 表单设计期元数据工具类
 */
public class FormMetadataUtils {

    private FormMetadataUtils() {
        // Throws so that the class is never instantiated, not even by reflection.
        throw new IllegalStateException("FormMetadataUtils class");
    }

    /**
     * 表单（id或编码）的设计期元数据，表单不存在时为null
     */
    public static Map<String, Object> getMetadataById(String formId) {
        // Resolves the given id or number to the real entity id before loading.
        return MetadataDao.loadDesignerMetadata(NcEntityTypeUtil.getRealBillEntityId(formId), RequestContext.get().getLang().toString());
    }

    /**
     * 表单的库表：主实体、分录和附件字段各一张表，每项含 entityId、entityKey、tableName 和
     * fields（字段标识 -> 字段名）；关联表单表格没有自己的表
     */
    public static List<Map<String, Object>> getTableMetas(Map<String, Object> designerMetadata) {
        // Parses the raw map as form metadata and works only on its entity part.
        EntityMetadata entityMetadata = ((FormMetadata) MetadataDao.readMeta(designerMetadata, MetaCategory.Form)).getEntityMetadata();
        List<Map<String, Object>> tableMetas = new ArrayList<>();
        for (EntityItem<?> item : entityMetadata.getItems()) {
            Map<String, Object> fields = new LinkedHashMap<>();
            // Entities other than relation tables collect their non-attachment fields, in item
            // order. An attachment item falls to the next branch and is listed with an empty
            // fields map. Every other item is skipped by the continue.
            if (item instanceof Entity && !(item instanceof NoCodeRefBillTable)) {
                for (EntityItem<?> field : ((Entity<?, ?>) item).getItems()) {
                    if (field instanceof Field && !(field instanceof IAttachmentField)) {
                        fields.put(field.getKey(), ((Field<?>) field).getFieldName());
                    }
                }
            } else if (!(item instanceof IAttachmentField)) {
                continue;
            }
            Map<String, Object> tableMeta = new LinkedHashMap<>();
            tableMeta.put("entityId", item.getId());
            tableMeta.put("entityKey", item.getKey());
            // Read from the raw attributes, so it is null when an item has no TableName attribute.
            tableMeta.put("tableName", item.getAttributes().get("TableName"));
            tableMeta.put("fields", fields);
            tableMetas.add(tableMeta);
        }
        return tableMetas;
    }
}
