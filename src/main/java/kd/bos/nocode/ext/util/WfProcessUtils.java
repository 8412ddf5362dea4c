package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.utils.NcEntityTypeUtil;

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

    /**
     * The ids of the nodes before the target node: the nodes listed before it (the designer lists
     * them in the order of the process) that lie in the process itself or in a container (parentId)
     * holding the target, not in another branch of a gateway.
     *
     * @param targetNodeId the node
     * @param rootId       the id of the process, the container of the nodes without parentId
     * @param nodes        the nodes of the process
     */
    public static List<String> getParentNodes(String targetNodeId, String rootId, List<NoCodeWfNode> nodes) {
        Map<String, String> parentIds = new HashMap<>();
        nodes.forEach(n -> parentIds.put(n.getId(), StringUtils.isBlank(n.getParentId()) ? rootId : n.getParentId()));
        Set<String> containers = new HashSet<>();
        String containerId = parentIds.get(targetNodeId);
        while (containerId != null && containers.add(containerId)) {
            containerId = parentIds.get(containerId);
        }
        List<String> parentNodes = new ArrayList<>();
        for (NoCodeWfNode node : nodes) {
            if (node.getId().equals(targetNodeId)) {
                break;
            }
            if (containers.contains(parentIds.get(node.getId()))) {
                parentNodes.add(node.getId());
            }
        }
        return parentNodes;
    }

    /**
     * The value without the display part the designer appends after "@@", e.g.
     * "${model.name}@@[文本]名称" gives "${model.name}".
     */
    public static String removeVarSuffix(String value) {
        return NcEntityTypeUtil.getRuntimeExpression(value);
    }

    /**
     * A response body that is not the expected JSON, as the one field "body".
     */
    public static Map<String, Object> buildErrorBodyMap(String responseBody) {
        Map<String, Object> bodyMap = new HashMap<>(2);
        bodyMap.put("body", responseBody);
        return bodyMap;
    }

    /**
     * Whether the node is a user-input node: the designer names a node after its type, e.g.
     * "userInput1".
     */
    public static boolean isUserInputNode(String nodeId) {
        return nodeId != null && nodeId.toLowerCase().startsWith("userinput");
    }
}
