/*
 * Maps no-code field type names to data type strings through a fixed static table. getFieldType
 * first special-cases reference fields that point to bos_user or bos_adminorg, then falls back to
 * the table lookup on the field's type.
 */
package kd.bos.nocode.ext;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.metadata.INoCodeRefBillField;

/**
 * 无代码扩展的字段类型及其数据类型
 */
public class ExtEntityItemTypes {

    /**
     * Filled once in the static block and never changed afterwards; both reference field types map
     * to refbill.
     */
    private static final Map<String, String> DATA_TYPES = new HashMap<>();

    static {
        DATA_TYPES.put("NoCodeTextField", "text");
        DATA_TYPES.put("NoCodeRichTextField", "text");
        DATA_TYPES.put("NoCodeGraphicDisplayField", "text");
        DATA_TYPES.put("NoCodeBillNoField", "text");
        DATA_TYPES.put("NoCodeDecimalField", "number");
        DATA_TYPES.put("NoCodeDateField", "date");
        DATA_TYPES.put("NoCodeTimeField", "time");
        DATA_TYPES.put("NoCodeDateRangeField", "daterange");
        DATA_TYPES.put("NoCodeCheckBoxField", "bool");
        DATA_TYPES.put("NoCodeComboField", "combo");
        DATA_TYPES.put("NoCodeAttachmentUploadField", "attachment");
        DATA_TYPES.put("NoCodeImageUploadField", "image");
        DATA_TYPES.put("NoCodeRefBillField", "refbill");
        DATA_TYPES.put("NoCodeMulRefBillField", "refbill");
    }

    private ExtEntityItemTypes() {
        // Throwing makes the class impossible to instantiate, even through reflection.
        throw new IllegalStateException("ExtEntityItemTypes class");
    }

    /**
     * 字段类型（_Type_）的数据类型，非无代码扩展类型返回空串
     */
    public static String getDataType(String itemType) {
        // A null or unknown type gives an empty string. Example: NoCodeMulRefBillField gives
        // refbill.
        return itemType == null ? "" : DATA_TYPES.getOrDefault(itemType, "");
    }

    /**
     * 字段的数据类型；关联人员、组织的字段为 user、org
     */
    public static String getFieldType(Field<?> field) {
        // A reference field whose bill entity is bos_user gives user even though its type would
        // map to refbill; other bill entities fall through to the table lookup.
        if (field instanceof INoCodeRefBillField) {
            String billEntityId = ((INoCodeRefBillField) field).getBillEntityId();
            if ("bos_user".equals(billEntityId)) {
                return "user";
            }
            if ("bos_adminorg".equals(billEntityId)) {
                return "org";
            }
        }
        return getDataType(field.getType());
    }
}
