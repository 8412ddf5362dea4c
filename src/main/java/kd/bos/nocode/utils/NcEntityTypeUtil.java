package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 无代码实体类型工具类
 */
public class NcEntityTypeUtil {

    private NcEntityTypeUtil() {
        throw new IllegalStateException("NcEntityTypeUtil class");
    }

    /**
     * 根据表单编码取表单id
     */
    public static String getRealBillEntityIdByNumber(String entityNumber) {
        return MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
    }

    private static final String KEY_BILL_ENTITY_ID = "billEntityId";
    private static final Map<String, String> DATA_TYPE_CAPTIONS = new HashMap<>();

    static {
        DATA_TYPE_CAPTIONS.put("text", ResManager.loadKDString("文本", "NcEntityTypeUtil_0", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("number", ResManager.loadKDString("数字", "NcEntityTypeUtil_1", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("date", ResManager.loadKDString("日期", "NcEntityTypeUtil_2", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("bool", ResManager.loadKDString("逻辑", "NcEntityTypeUtil_3", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("combo", ResManager.loadKDString("选项", "NcEntityTypeUtil_4", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("user", ResManager.loadKDString("人员", "NcEntityTypeUtil_5", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("org", ResManager.loadKDString("组织", "NcEntityTypeUtil_6", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("refbill", ResManager.loadKDString("关联表单", "NcEntityTypeUtil_7", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("pk", ResManager.loadKDString("记录", "NcEntityTypeUtil_8", "bos-nocode-formplugin"));
    }

    /**
     * The caption of a variable's data type, e.g. "[数字]"; a multi-select reference is marked, e.g.
     * "[关联表单(多选)]"; "" for a type without one.
     */
    public static String getDataTypeCaption(String dataType, Map<String, Object> option) {
        String caption = dataType == null ? null : DATA_TYPE_CAPTIONS.get(dataType.startsWith("combo") ? "combo" : dataType.toLowerCase());
        if (caption == null) {
            return "";
        }
        if (isMultiRefBill(dataType, option)) {
            caption += ResManager.loadKDString("(多选)", "NcEntityTypeUtil_9", "bos-nocode-formplugin");
        }
        return String.format("[%s]", caption);
    }

    public static String getDataTypeTextCap() {
        return getDataTypeCaption("text", null);
    }

    /**
     * The title of a variable: the type caption, in brackets, then the title, e.g. "[数字]金额".
     */
    public static String getDataTitle(String dataTypeCaption, String title) {
        if (StringUtils.isBlank(dataTypeCaption)) {
            return title;
        }
        return (dataTypeCaption.startsWith("[") ? dataTypeCaption : String.format("[%s]", dataTypeCaption)) + title;
    }

    /**
     * The items a combo type gives by itself: none, a combo's items come with its field.
     */
    public static List<ValueMapItem> getSelectItems(String dataType) {
        return new ArrayList<>();
    }

    /**
     * Whether values of the type are records: a reference, a user, an org, or a record key.
     */
    public static boolean isRefBill(String dataType) {
        return "refbill".equalsIgnoreCase(dataType) || "user".equalsIgnoreCase(dataType)
                || "org".equalsIgnoreCase(dataType) || "pk".equalsIgnoreCase(dataType);
    }

    public static boolean isMultiRefBill(String dataType, Map<String, Object> option) {
        return isRefBill(dataType) && option != null && Boolean.parseBoolean(String.valueOf(option.get("isMulti")));
    }

    /**
     * Whether the expression is the key of a record, e.g. "1024".
     */
    public static boolean isRecPk(String expression) {
        return expression != null && expression.trim().matches("\\d+");
    }

    /**
     * The form the values of a record type belong to, null when unknown.
     */
    private static String getRefFormId(String dataType, Map<String, Object> option) {
        if ("user".equalsIgnoreCase(dataType)) {
            return "bos_user";
        }
        if ("org".equalsIgnoreCase(dataType)) {
            return "bos_adminorg";
        }
        return option == null ? null : (String) option.get(KEY_BILL_ENTITY_ID);
    }

    /**
     * Whether a value of the source type can be compared with a record of the target type: it is a
     * record of the same form (or of a form not known).
     */
    public static boolean isTypeCanCompare2RefBill(String srcType, String targetType, Map<String, Object> srcOption, Map<String, Object> targetOption) {
        if (!isRefBill(srcType) || !isRefBill(targetType)) {
            return false;
        }
        String srcFormId = getRefFormId(srcType, srcOption);
        String targetFormId = getRefFormId(targetType, targetOption);
        return srcFormId == null || targetFormId == null || srcFormId.equalsIgnoreCase(targetFormId);
    }

    /**
     * Whether a value of the source type can be assigned to the target: anything to text, records of
     * the same form (several only to a multi-select one), combos to combos, else the same type.
     */
    public static boolean isTypeCanAssign(String srcType, String targetType, Map srcOption, Map<String, Object> targetOption) {
        if ("text".equalsIgnoreCase(targetType)) {
            return true;
        }
        if (isRefBill(targetType)) {
            return isTypeCanCompare2RefBill(srcType, targetType, srcOption, targetOption)
                    && (!isMultiRefBill(srcType, srcOption) || isMultiRefBill(targetType, targetOption));
        }
        if (srcType.startsWith("combo") && targetType.startsWith("combo")) {
            return true;
        }
        return srcType.equalsIgnoreCase(targetType);
    }

    /**
     * The expression the runtime evaluates: the part before "@@" (after it the designer keeps how
     * the expression is shown).
     */
    public static String getRuntimeExpression(String expression) {
        return expression == null ? null : expression.split("@@")[0].trim();
    }

    /**
     * A value of the variable's type, as an expression literal, to check an expression with.
     */
    public static Object getMockDataByType(JSONObject variable) {
        String dataType = variable.getString("type");
        if ("number".equalsIgnoreCase(dataType) || isRefBill(dataType)) {
            return 1;
        }
        if ("bool".equalsIgnoreCase(dataType)) {
            return true;
        }
        if ("date".equalsIgnoreCase(dataType)) {
            return "\"" + DateTimeUtils.formatDateTime(new Date()) + "\"";
        }
        return "\"1\"";
    }
}
