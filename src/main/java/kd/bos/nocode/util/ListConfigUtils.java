/*
 * Builds list configuration for pickers: text columns for choosing users, organizations or roles
 * as workflow approvers, audit fields added as display properties of a referenced no-code form,
 * and a form's main-entity fields keyed by name. All three approver builders go through
 * buildColumns, which turns alternating id and caption arguments into JSON column objects of type
 * text.
 */
package kd.bos.nocode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.ext.metadata.entity.helper.DispProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 列表配置工具类
 */
public class ListConfigUtils {

    /**
     * Resource project of every localized caption in this class.
     */
    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";

    private ListConfigUtils() {
        throw new IllegalStateException("ListConfigUtils class");
    }

    /**
     * 关联无代码表单时，可选的显示属性再加上记录的创建人、创建时间、修改人、修改时间
     */
    public static void addExtraFieldsForRefBill(String billEntityId, JSONArray data) {
        // Forms that are not no-code forms get nothing added, and data is left as it was.
        if (!NcEntityTypeUtil.isNoCodeBill(billEntityId)) {
            return;
        }
        // Each row is a property key and its localized caption; they are appended in this order
        // after whatever data already holds.
        String[][] extraFields = {
                {"creator", ResManager.loadKDString("创建人", "ListConfigUtils_6", BOS_NOCODE_FORMPLUGIN)},
                {"createtime", ResManager.loadKDString("创建时间", "ListConfigUtils_7", BOS_NOCODE_FORMPLUGIN)},
                {"modifier", ResManager.loadKDString("修改人", "ListConfigUtils_8", BOS_NOCODE_FORMPLUGIN)},
                {"modifytime", ResManager.loadKDString("修改时间", "ListConfigUtils_9", BOS_NOCODE_FORMPLUGIN)}};
        for (String[] extraField : extraFields) {
            DispProp dispProp = new DispProp();
            dispProp.setProperyKey(extraField[0]);
            dispProp.setPropertyCaption(extraField[1]);
            data.add(dispProp);
        }
    }

    /**
     * 流程指定人员时选择人员的列表列
     */
    public static JSONArray getWfUserApproverListConfig() {
        // Gives
        // [{"id":"name","caption":"姓名","type":"text"},{"id":"number","caption":"工号","type":"text"}].
        return buildColumns("name", ResManager.loadKDString("姓名", "ListConfigUtils_0", BOS_NOCODE_FORMPLUGIN),
                "number", ResManager.loadKDString("工号", "ListConfigUtils_1", BOS_NOCODE_FORMPLUGIN));
    }

    /**
     * 流程指定组织（负责人）时选择组织的列表列
     */
    public static JSONArray getWfOrgApproverListConfig() {
        return buildColumns("name", ResManager.loadKDString("组织名称", "ListConfigUtils_2", BOS_NOCODE_FORMPLUGIN),
                "number", ResManager.loadKDString("组织编码", "ListConfigUtils_3", BOS_NOCODE_FORMPLUGIN));
    }

    /**
     * 流程指定角色时选择角色的列表列
     */
    public static JSONArray getWfAppRoleApproverListConfig() {
        return buildColumns("roleName", ResManager.loadKDString("角色名称", "ListConfigUtils_4", BOS_NOCODE_FORMPLUGIN),
                "roleDesc", ResManager.loadKDString("角色描述", "ListConfigUtils_5", BOS_NOCODE_FORMPLUGIN));
    }

    /**
     * 表单主实体上的字段（不含分录里的字段），按字段标识保持表单中的顺序，表单不存在时为空
     *
     * @param formNumber 表单编码或表单id
     * @return 字段标识 -> 字段属性
     */
    public static Map<String, IDataEntityProperty> getDirectFields(String formNumber) {
        // LinkedHashMap keeps the metadata's property order; the map stays empty when the form is
        // not found.
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        MainEntityType dt = NcEntityTypeUtil.getMainEntityType(formNumber);
        if (dt != null) {
            // Identity check on the parent keeps only properties declared directly on the main
            // entity and drops those whose parent is another entity, such as an entry.
            dt.getProperties().stream()
                    .filter(p -> p.getParent() == dt)
                    .forEach(p -> fields.put(p.getName(), p));
        }
        return fields;
    }

    /**
     * 文本列，参数依次为列标识和列标题
     */
    private static JSONArray buildColumns(String... idAndCaptions) {
        JSONArray columns = new JSONArray();
        // Arguments must come in id/caption pairs, because an odd count makes idAndCaptions[i + 1]
        // go out of range; four arguments give two columns, at i = 0 and i = 2.
        for (int i = 0; i < idAndCaptions.length; i += 2) {
            JSONObject column = new JSONObject();
            column.put("id", idAndCaptions[i]);
            column.put("caption", idAndCaptions[i + 1]);
            column.put("type", "text");
            columns.add(column);
        }
        return columns;
    }
}
