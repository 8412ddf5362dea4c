/*
 * Stores links between reference fields of two forms in bos_nocode_association, one row per link
 * from a source field to a target field. Reads find a field's link from either side.
 * updateAssociation removes any link either field already has before saving the new row, so those
 * two fields end up in that row only. Deletion works by form and field key and clears both sides.
 */
package kd.bos.nocode.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 关联表单字段之间的关联（bos_nocode_association）：两个表单中互相关联的字段，一个字段最多参与一个关联
 */
public class AssociationServiceHelper {

    private static final String ENTITY = "bos_nocode_association";
    /**
     * Every query reads all these columns, whichever ones the caller then uses.
     */
    private static final String FIELDS = "id,sourceformid,sourcefieldkey,targetformid,targetfieldkey";
    private static final String SOURCE_FORM_ID = "sourceformid";
    private static final String SOURCE_FIELD_KEY = "sourcefieldkey";
    private static final String TARGET_FORM_ID = "targetformid";
    private static final String TARGET_FIELD_KEY = "targetfieldkey";

    /**
     * Throws so this static-only helper cannot be instantiated.
     */
    private AssociationServiceHelper() {
        throw new IllegalStateException("AssociationServiceHelper class");
    }

    /**
     * 表单中作为目标的字段：目标字段标识 -> 源字段标识
     */
    public static Map<String, String> getAssociatedFields(String targetFormId) {
        Map<String, String> fields = new HashMap<>();
        // Keyed by target field key; if several rows share one key, the last row read wins.
        for (DynamicObject obj : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter(TARGET_FORM_ID, "=", targetFormId)})) {
            fields.put(obj.getString(TARGET_FIELD_KEY), obj.getString(SOURCE_FIELD_KEY));
        }
        return fields;
    }

    /**
     * 字段（作为源或目标）是否已有关联，有关联时带出另一端的字段标识
     */
    public static Tuple<Boolean, String> existAssociation(String formId, String fieldKey) {
        // The source side is checked first, so a field found on both sides returns the key of its
        // target.
        DynamicObjectCollection asSource = QueryServiceHelper.query(ENTITY, FIELDS, side(SOURCE_FORM_ID, formId, SOURCE_FIELD_KEY, fieldKey));
        if (!asSource.isEmpty()) {
            return new Tuple<>(true, asSource.get(0).getString(TARGET_FIELD_KEY));
        }
        DynamicObjectCollection asTarget = QueryServiceHelper.query(ENTITY, FIELDS, side(TARGET_FORM_ID, formId, TARGET_FIELD_KEY, fieldKey));
        if (!asTarget.isEmpty()) {
            return new Tuple<>(true, asTarget.get(0).getString(SOURCE_FIELD_KEY));
        }
        // When no link exists, the result is false with a null key.
        return new Tuple<>(false, null);
    }

    /**
     * 关联源字段与目标字段，两个字段原有的关联被取代；目标表单中已有该字段的数据时拒绝（"targetFieldKey has data"）
     */
    public static void updateAssociation(String sourceFormId, String sourceFieldKey, String targetFormId, String targetFieldKey) {
        String targetNumber = NcEntityTypeUtil.getRealBillEntityNumber(targetFormId);
        // Reads the target field across every record of the target form, and any non-blank value
        // rejects the link. If the target form's number cannot be resolved, the check is skipped.
        if (targetNumber != null && QueryServiceHelper.query(targetNumber, targetFieldKey, null).stream()
                .anyMatch(r -> StringUtils.isNotBlank(r.get(targetFieldKey)))) {
            throw new KDBizException("targetFieldKey has data");
        }
        // Both fields' old links are deleted before saving. For example, linking source a to a new
        // target c drops a's earlier link to b, and any link c already had.
        deleteAssociation(sourceFormId, sourceFieldKey);
        deleteAssociation(targetFormId, targetFieldKey);
        DynamicObject obj = new DynamicObject(ENTITY);
        obj.set(SOURCE_FORM_ID, sourceFormId);
        obj.set(SOURCE_FIELD_KEY, sourceFieldKey);
        obj.set(TARGET_FORM_ID, targetFormId);
        obj.set(TARGET_FIELD_KEY, targetFieldKey);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * 删除字段（作为源或目标）的关联
     */
    public static void deleteAssociation(String formId, String fieldKey) {
        // Two deletes cover the field as source and as target; a field with no link deletes
        // nothing.
        DeleteServiceHelper.delete(ENTITY, side(SOURCE_FORM_ID, formId, SOURCE_FIELD_KEY, fieldKey));
        DeleteServiceHelper.delete(ENTITY, side(TARGET_FORM_ID, formId, TARGET_FIELD_KEY, fieldKey));
    }

    public static void deleteAssociations(String formId, List<String> fieldKeys) {
        // Each field costs two delete calls; an empty list does nothing.
        fieldKeys.forEach(fieldKey -> deleteAssociation(formId, fieldKey));
    }

    /**
     * Builds the filter pair for one side, for example sourceformid = formId together with
     * sourcefieldkey = fieldKey.
     */
    private static QFilter[] side(String formIdProperty, String formId, String fieldKeyProperty, String fieldKey) {
        return new QFilter[]{new QFilter(formIdProperty, "=", formId), new QFilter(fieldKeyProperty, "=", fieldKey)};
    }
}
