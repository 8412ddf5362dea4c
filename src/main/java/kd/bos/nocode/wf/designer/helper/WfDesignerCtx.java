package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * 流程设计器的上下文：应用、节点的流程变量定义(宏)、最近一次同步的变量，以及遍历时节点所属的网关分支。
 * 由 {@link WfDesignerCtxManager} 在页面缓存中保存，跨请求使用
 */
public class WfDesignerCtx {

    private String appId;
    private List<NodeMacro> macros = new ArrayList<>();
    private List<NodeMacro> nodeNameMacros = new ArrayList<>();
    private List<NodeMacro> assigneeMacros = new ArrayList<>();
    private JSONObject variables = new JSONObject();
    private Map<String, List<Tuple<String, String>>> belongToGatewayNode = new HashMap<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The execution-result variables of the nodes.
     */
    public List<NodeMacro> getMacros() {
        return macros;
    }

    public void setMacros(List<NodeMacro> macros) {
        this.macros = macros;
    }

    /**
     * The execution-result variable of the node, or null.
     */
    public NodeMacro getMacroByNode(NoCodeWfNode node) {
        return findMacro(macros, node.getId());
    }

    static NodeMacro findMacro(List<NodeMacro> macros, String nodeId) {
        return macros.stream().filter(m -> m.getNodeId() != null && m.getNodeId().equalsIgnoreCase(nodeId)).findFirst().orElse(null);
    }

    public List<NodeMacro> getNodeNameMacros() {
        return nodeNameMacros;
    }

    public void setNodeNameMacros(List<NodeMacro> nodeNameMacros) {
        this.nodeNameMacros = nodeNameMacros;
    }

    public List<NodeMacro> getAssigneeMacros() {
        return assigneeMacros;
    }

    public void setAssigneeMacros(List<NodeMacro> assigneeMacros) {
        this.assigneeMacros = assigneeMacros;
    }

    /**
     * The variables of the last sync, by node id.
     */
    public JSONObject getVariables() {
        return variables;
    }

    public void setVariables(JSONObject variables) {
        this.variables = variables;
    }

    /**
     * By node id, the (gateway id, branch edge id) of the branches the node lies in; rebuilt on each
     * walk of the process.
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<String, List<Tuple<String, String>>> getBelongToGatewayNode() {
        return belongToGatewayNode;
    }

    public void addBelongToGatewayNode(String nodeId, String gatewayId, String switchId) {
        belongToGatewayNode.computeIfAbsent(nodeId, k -> new ArrayList<>()).add(new Tuple<>(gatewayId, switchId));
    }
}
