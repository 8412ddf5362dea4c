package kd.bos.nocode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * 列表配置工具类
 */
public class ListConfigUtils {

    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";

    private ListConfigUtils() {
        throw new IllegalStateException("ListConfigUtils class");
    }

    /**
     * 流程指定人员时选择人员的列表列
     */
    public static JSONArray getWfUserApproverListConfig() {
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
     * 文本列，参数依次为列标识和列标题
     */
    private static JSONArray buildColumns(String... idAndCaptions) {
        JSONArray columns = new JSONArray();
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
