package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.ExtEntityItemTypes;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.RestApiWrap;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 无代码实体类型工具类
 */
public class NcEntityTypeUtil {

    private static final String BOS_USER = "bos_user";
    private static final String BOS_ADMINORG = "bos_adminorg";

    private static final Map<String, String> DATA_TYPE_CAPTIONS = new HashMap<>();

    static {
        DATA_TYPE_CAPTIONS.put("text", ResManager.loadKDString("文本", "NcEntityTypeUtil_0", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("number", ResManager.loadKDString("数字", "NcEntityTypeUtil_1", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("date", ResManager.loadKDString("日期", "NcEntityTypeUtil_2", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("time", ResManager.loadKDString("时间", "NcEntityTypeUtil_3", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("daterange", ResManager.loadKDString("日期范围", "NcEntityTypeUtil_4", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("bool", ResManager.loadKDString("逻辑", "NcEntityTypeUtil_5", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("combo", ResManager.loadKDString("选项", "NcEntityTypeUtil_6", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("user", ResManager.loadKDString("人员", "NcEntityTypeUtil_7", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("org", ResManager.loadKDString("组织", "NcEntityTypeUtil_8", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("refbill", ResManager.loadKDString("关联表单", "NcEntityTypeUtil_9", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("pk", ResManager.loadKDString("内码", "NcEntityTypeUtil_10", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("attachment", ResManager.loadKDString("附件", "NcEntityTypeUtil_11", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("image", ResManager.loadKDString("图片", "NcEntityTypeUtil_12", "bos-nocode-formplugin"));
        DATA_TYPE_CAPTIONS.put("group", ResManager.loadKDString("分组", "NcEntityTypeUtil_13", "bos-nocode-formplugin"));
    }

    private NcEntityTypeUtil() {
        throw new IllegalStateException("NcEntityTypeUtil class");
    }

    /**
     * 根据表单编码取表单id
     */
    public static String getRealBillEntityIdByNumber(String entityNumber) {
        return MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
    }

    /**
     * 表单id或编码对应的表单id，表单不存在时返回传入的id
     */
    public static String getRealBillEntityId(String formId) {
        String realId = findBillEntityId(formId);
        return realId == null ? formId : realId;
    }

    private static String findBillEntityId(String formId) {
        if (StringUtils.isBlank(formId)) {
            return null;
        }
        if (MetadataDao.loadDesignerMetadata(formId) != null) {
            return formId;
        }
        return getRealBillEntityIdByNumber(formId);
    }

    /**
     * 表单id或编码对应的表单编码
     */
    public static String getRealBillEntityNumber(String formId) {
        return MetadataDao.getNumberById(getRealBillEntityId(formId));
    }

    public static boolean isFormExist(String formId) {
        return findBillEntityId(formId) != null;
    }

    /**
     * 无代码表单：主实体是无代码扩展的实体
     */
    public static boolean isNoCodeBill(String entityNumber) {
        String formId = findBillEntityId(entityNumber);
        if (formId == null) {
            return false;
        }
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
        return meta.getRootEntity().getType().startsWith("NoCode");
    }

    /**
     * 表单的运行时类型，表单不存在时返回null
     */
    public static BillEntityType getMainEntityType(String formId) {
        String realId = findBillEntityId(formId);
        return realId == null ? null : (BillEntityType) EntityMetadataCache.getDataEntityTypeById(realId);
    }

    public static IDataEntityProperty findProperty(MainEntityType dt, String fieldName) {
        return dt.getProperty(fieldName);
    }

    public static boolean existProperty(MainEntityType dt, String fieldName) {
        return findProperty(dt, fieldName) != null;
    }

    public static String getFormCaption(String formId) {
        BillEntityType dt = getMainEntityType(formId);
        return dt == null || dt.getDisplayName() == null ? "" : dt.getDisplayName().toString();
    }

    public static boolean isRefBillOfUser(String formId) {
        return BOS_USER.equalsIgnoreCase(getRealBillEntityNumber(formId));
    }

    public static boolean isRefBillOfOrg(String formId) {
        return BOS_ADMINORG.equalsIgnoreCase(getRealBillEntityNumber(formId));
    }

    /**
     * 属性的数据类型；关联人员、组织的为 user、org
     */
    public static String getDataType(IDataEntityProperty property) {
        if (property instanceof INoCodeRefBillProp) {
            String billEntityNumber = ((INoCodeRefBillProp) property).getBillEntityNumber();
            if (BOS_USER.equalsIgnoreCase(billEntityNumber)) {
                return "user";
            }
            if (BOS_ADMINORG.equalsIgnoreCase(billEntityNumber)) {
                return "org";
            }
        }
        String dataType = ExtEntityItemTypes.getDataType((String) property.getCustomProperty("_Type_"));
        return dataType.isEmpty() ? "text" : dataType;
    }

    public static String getDataType(Field<?> field) {
        String dataType = ExtEntityItemTypes.getFieldType(field);
        return dataType.isEmpty() ? "text" : dataType;
    }

    public static String getDataTypeCaption(Field<?> field) {
        return getDataTypeCaption(getDataType(field), new HashMap<>());
    }

    /**
     * 数据类型的标题，如 "[文本]"；关联表单带上表单名称，如 "[关联表单:客户]"
     */
    public static String getDataTypeCaption(String dataType, Map<String, Object> option) {
        String caption = DATA_TYPE_CAPTIONS.getOrDefault(dataType, dataType == null ? "" : dataType);
        Object billEntityId = option == null ? null : option.get("billEntityId");
        if ("refbill".equalsIgnoreCase(dataType) && billEntityId != null && isFormExist(billEntityId.toString())) {
            caption = caption + ":" + getFormCaption(billEntityId.toString());
        }
        return "[" + caption + "]";
    }

    public static String getDataTitle(String dataTypeCaption, String title) {
        return String.format("%s%s", dataTypeCaption, title);
    }

    /**
     * 附件、图片列的子属性（文件名、大小、地址）移到列之后作为同级列，用于不再嵌套的表格列
     */
    public static void addAttachmentSubProps(List<ShowColumnInfo> columns, ShowColumnInfo column) {
        if (column == null || !("attachment".equals(column.getType()) || "image".equals(column.getType()))) {
            return;
        }
        Object subProps = column.getOption().remove("children");
        if (subProps instanceof List) {
            columns.addAll((List<ShowColumnInfo>) subProps);
        }
    }

    /**
     * 表单的显示属性：内码和表头的前四个字段
     */
    public static String getDisplayProperties(String formId) {
        List<ShowColumnInfo> columns = new FieldTreeBuilder(formId).withoutFieldTypes(FieldTreeBuilder.FieldType.EntryField).build();
        return "id" + columns.stream().limit(4).map(c -> "," + c.getId()).collect(Collectors.joining());
    }

    /**
     * 表单中是否存在该内码的记录
     */
    public static boolean isFormRecExist(String formId, String pk) {
        String number = getRealBillEntityNumber(formId);
        return number != null && !QueryServiceHelper.query(number, "id", new QFilter[]{new QFilter("id", "=", pk)}).isEmpty();
    }

    public static String getDataTypeTextCap() {
        return getDataTypeCaption("text", null);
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
            return BOS_USER;
        }
        if ("org".equalsIgnoreCase(dataType)) {
            return BOS_ADMINORG;
        }
        return option == null ? null : (String) option.get("billEntityId");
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

    /**
     * The caption of the text type, without brackets: "文本".
     */
    public static String getText() {
        return DATA_TYPE_CAPTIONS.get("text");
    }

    /**
     * <pre>
     * The forms a field of the app may refer to, as a tree: a root that cannot be chosen (valued
     * "0") holding the forms of the platform (those of no app; only the
     * user and org forms when ignoreCosmicForm is "true"), then a node per app that cannot be
     * chosen, that of the designer first, with its forms. The parent id of an app gives its node,
     * empty for an app that has no forms.
     * </pre>
     */
    public static NoCodeTreeNode buildRefBillTreeData(String bizappId, String parentId, String ignoreCosmicForm) {
        String rootValue = "0";
        NoCodeTreeNode root = new NoCodeTreeNode(ResManager.loadKDString("表单", "NcEntityTypeUtil_14", "bos-nocode-formplugin"), rootValue, null, new ArrayList<>());
        root.setSelectable(false);
        Map<String, NoCodeTreeNode> appNodes = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(bizappId)) {
            appNodes.put(bizappId, newAppNode(bizappId, rootValue));
        }
        if (StringUtils.isNotBlank(parentId) && AppMetaServiceHelper.loadAppMetadataById(parentId) != null) {
            appNodes.putIfAbsent(parentId, newAppNode(parentId, rootValue));
        }
        for (String formId : MetadataDao.getFormIds()) {
            Map<String, Object> meta = MetadataDao.loadDesignerMetadata(formId);
            String appId = (String) meta.get("bizappid");
            if (StringUtils.isNotBlank(appId)) {
                NoCodeTreeNode appNode = appNodes.computeIfAbsent(appId, k -> newAppNode(k, rootValue));
                appNode.getChildren().add(new NoCodeTreeNode((String) meta.get("caption"), formId, appId, new ArrayList<>()));
            } else if (!Boolean.parseBoolean(ignoreCosmicForm) || BOS_USER.equals(formId) || BOS_ADMINORG.equals(formId)) {
                root.getChildren().add(new NoCodeTreeNode((String) meta.get("caption"), formId, rootValue, new ArrayList<>()));
            }
        }
        root.getChildren().addAll(appNodes.values());
        return parentId != null && appNodes.containsKey(parentId) ? appNodes.get(parentId) : root;
    }

    private static NoCodeTreeNode newAppNode(String appId, String parentValue) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId);
        NoCodeTreeNode appNode = new NoCodeTreeNode(app == null ? appId : app.getName(), appId, parentValue, new ArrayList<>());
        appNode.setSelectable(false);
        return appNode;
    }

    /**
     * A page of the forms a field of the app may refer to, the user and org forms and those of the
     * app: rows of id, number and name, by the param's page_no, page_size and search (in number
     * and name), as a RestApiQueryResult.
     */
    public static JSONObject buildRefBillData(Map<String, Object> param, String bizappId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String formId : MetadataDao.getFormIds()) {
            Map<String, Object> meta = MetadataDao.loadDesignerMetadata(formId);
            if (BOS_USER.equals(formId) || BOS_ADMINORG.equals(formId) || (bizappId != null && bizappId.equals(meta.get("bizappid")))) {
                Map<String, Object> row = new LinkedHashMap<>(4);
                row.put("id", formId);
                row.put("number", MetadataDao.getNumberById(formId));
                row.put("name", meta.get("caption"));
                rows.add(row);
            }
        }
        return (JSONObject) JSON.toJSON(RestApiWrap.toPage(rows, param, "number", "name"));
    }
}
