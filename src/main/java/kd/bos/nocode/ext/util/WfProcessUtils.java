package kd.bos.nocode.ext.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;

/**
 * 流程工具类
 */
public class WfProcessUtils {

    private WfProcessUtils() {
        throw new IllegalStateException("WfProcessUtils class");
    }

    /**
     * 待办任务的类型描述：UserTask 是录入任务，其他是审批任务
     */
    public static String getToHandleTaskTypeDesc(String category) {
        if ("UserTask".equalsIgnoreCase(category)) {
            return ResManager.loadKDString("录入任务", "WfProcessUtils_0", "bos-nocode-formplugin");
        }
        return ResManager.loadKDString("审批任务", "WfProcessUtils_1", "bos-nocode-formplugin");
    }

    /**
     * An API node that gets a basic-authentication credential rather than calling an API.
     */
    public static boolean isBasicAuthNode(NoCodeWfNodeApiInvoke node) {
        return "auth".equalsIgnoreCase(node.getApiMode()) && "basic".equalsIgnoreCase(node.getAuthMode());
    }

    /**
     * An API node that gets an OAuth2 access token from its access-token URL.
     */
    public static boolean isOAuth2Node(NoCodeWfNodeApiInvoke node) {
        return "auth".equalsIgnoreCase(node.getApiMode()) && "oauth2".equalsIgnoreCase(node.getAuthMode());
    }
}
