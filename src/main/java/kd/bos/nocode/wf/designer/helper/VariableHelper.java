package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfEdge;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * <pre>
 * 流程变量。同步得出的变量按节点id存放：{nodeId: [{title, value, type, option}]}，
 * value 如 ${model.amount}、${proc.Proc1.QueryDataSet}，多条记录的字段在 option.children 中。
 * 一个节点只能引用它自身及其前面(沿连线可到达它)的节点的变量；分支中的节点的变量只有同一分支中的节点可以引用
 * </pre>
 */
public class VariableHelper {

    private static final String KEY_OPTION = "option";
    private static final String TYPE_NODE_NAME = "NodeName";
    private static final String TYPE_ASSIGNEE = "Assignee";

    private VariableHelper() {
        throw new IllegalStateException("VariableHelper class");
    }

    /**
     * The variable of the text visible from the node, or null. The text is a variable or a display
     * function of one, e.g. disp(${model.customer}); without variables the context's are used.
     */
    public static JSONObject findVariable(String currentNodeId, String varStr, JSONObject variables, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        if (StringUtils.isBlank(varStr)) {
            return null;
        }
        Matcher matcher = WfConsts.varPattern.matcher(varStr);
        if (!matcher.find()) {
            return null;
        }
        String value = matcher.group();
        JSONObject theVariables = variables == null ? ctx.getVariables() : variables;
        Set<String> visibleNodeIds = getVisibleNodeIds(currentNodeId, ncMetaData, ctx);
        for (String nodeId : theVariables.keySet()) {
            if (visibleNodeIds.contains(nodeId.toLowerCase())) {
                JSONObject variable = findIn(theVariables.getJSONArray(nodeId), value);
                if (variable != null) {
                    return variable;
                }
            }
        }
        return null;
    }

    private static JSONObject findIn(List<?> fieldVars, String value) {
        if (fieldVars == null) {
            return null;
        }
        for (Object fieldVar : fieldVars) {
            JSONObject variable = fieldVar instanceof JSONObject ? (JSONObject) fieldVar : new JSONObject((Map<String, Object>) fieldVar);
            if (value.equalsIgnoreCase(variable.getString("value"))) {
                return variable;
            }
            Map<String, Object> option = (Map<String, Object>) variable.get(KEY_OPTION);
            JSONObject child = option == null ? null : findIn((List<?>) option.get("children"), value);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * The ids, lower case, of the node and of the nodes before it, less those in a gateway branch
     * (as the last walk of the process found) the node is not in.
     */
    private static Set<String> getVisibleNodeIds(String nodeId, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        Set<String> nodeIds = new HashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        if (nodeId != null) {
            todo.add(nodeId.toLowerCase());
        }
        while (!todo.isEmpty()) {
            String id = todo.poll();
            if (nodeIds.add(id)) {
                for (NoCodeWfEdge edge : ncMetaData.getEdges()) {
                    if (id.equalsIgnoreCase(edge.getTarget()) && edge.getSource() != null) {
                        todo.add(edge.getSource().toLowerCase());
                    }
                }
            }
        }
        Map<String, Set<String>> branches = new HashMap<>();
        ctx.getBelongToGatewayNode().forEach((id, tuples) -> branches.put(id.toLowerCase(),
                tuples.stream().map(t -> t.item1 + ">" + t.item2).collect(Collectors.toSet())));
        Set<String> ownBranches = nodeId == null ? new HashSet<>() : branches.getOrDefault(nodeId.toLowerCase(), new HashSet<>());
        nodeIds.removeIf(id -> !ownBranches.containsAll(branches.getOrDefault(id, new HashSet<>())));
        return nodeIds;
    }

    /**
     * The process variable holding the node's name, e.g. "Proc1_nodeName"; null when the engine
     * gives the node none.
     */
    public static String getNodeNameVar(String nodeId, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        return getNodeVar(ctx.getNodeNameMacros(), TYPE_NODE_NAME, nodeId, ncMetaData);
    }

    /**
     * The process variable holding the node's handler, e.g. "Proc1_assignee"; null when the engine
     * gives the node none.
     */
    public static String getNodeAssigneeVar(String nodeId, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        return getNodeVar(ctx.getAssigneeMacros(), TYPE_ASSIGNEE, nodeId, ncMetaData);
    }

    /**
     * From the saved model's variables kept in the context, else, for a node not saved yet, from
     * the variables the engine gives the process as it is now.
     */
    private static String getNodeVar(List<NodeMacro> macros, String type, String nodeId, NoCodeWfMetaData ncMetaData) {
        NodeMacro macro = WfDesignerCtx.findMacro(macros, nodeId);
        if (macro == null && ncMetaData != null) {
            List<NodeMacro> current = NoCodeWorkflowServiceHelper.getNodeMacros(NoCodeWfMetaHelper.serializeToString(ncMetaData), type);
            macro = WfDesignerCtx.findMacro(current, nodeId);
        }
        return macro == null ? null : macro.getNumber();
    }

    /**
     * The fields of the form that can be variables, its primary key first; none for an unknown form.
     */
    public static List<ShowColumnInfo> getShowColumnsIncludePk(String formId) {
        List<ShowColumnInfo> columns = new ArrayList<>();
        if (StringUtils.isBlank(formId) || !NcEntityTypeUtil.isFormExist(formId)) {
            return columns;
        }
        ShowColumnInfo pk = new ShowColumnInfo();
        pk.setId("id");
        pk.setCaption(ResManager.loadKDString("内码", "VariableHelper_0", "bos-nocode-formplugin"));
        pk.setType("pk");
        pk.setTypeCaption(NcEntityTypeUtil.getDataTypeCaption("pk", pk.getOption()));
        columns.add(pk);
        columns.addAll(new FieldTreeBuilder(formId).withFeature(FieldTreeBuilder.Feature.UseRealType).withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeRichTextField,
                FieldTreeBuilder.FieldType.NoCodeGraphicDisplayField, FieldTreeBuilder.FieldType.EntryField).build());
        return columns;
    }

    public static String getVarTitle(JSONObject variable) {
        return variable.getString("title");
    }

    public static String getVarType(JSONObject variable) {
        return variable.getString("type");
    }

    public static boolean isAssigneeVar(String var) {
        return var != null && WfConsts.varProcPattern_ASSIGNEE.matcher(var).matches();
    }

    /**
     * Shows each handler variable in the text by the handler's name: ${proc.Proc1_assignee} becomes
     * ${proc.Proc1_assignee.name}.
     */
    public static String replaceAssigneeVar2Name(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        Matcher matcher = WfConsts.varProcPattern_ASSIGNEE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String var = matcher.group();
            String name = matcher.group(1) == null ? var.substring(0, var.length() - 1) + ".name}" : var;
            matcher.appendReplacement(sb, Matcher.quoteReplacement(name));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * The node of the id when it is visible from the node, else null.
     */
    public static NoCodeWfNode getRefNode(String nodeId, String refNodeId, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        if (StringUtils.isBlank(refNodeId) || !getVisibleNodeIds(nodeId, ncMetaData, ctx).contains(refNodeId.toLowerCase())) {
            return null;
        }
        return ncMetaData.getNodes().stream().filter(n -> refNodeId.equalsIgnoreCase(n.getId())).findFirst().orElse(null);
    }

    /**
     * The variable of the primary key of the record(s) the referenced node works on, when that node
     * is visible from the node; else null.
     */
    public static JSONObject getVarOfNodeFormPkId(String nodeId, String refNodeId, NoCodeWfMetaData ncMetaData, JSONObject variables, WfDesignerCtx ctx) {
        if (getRefNode(nodeId, refNodeId, ncMetaData, ctx) == null) {
            return null;
        }
        JSONObject theVariables = variables == null ? ctx.getVariables() : variables;
        for (String id : theVariables.keySet()) {
            if (!id.equalsIgnoreCase(refNodeId)) {
                continue;
            }
            for (Object fieldVar : theVariables.getJSONArray(id)) {
                JSONObject variable = (JSONObject) fieldVar;
                JSONObject option = variable.getJSONObject(KEY_OPTION);
                if ("pk".equalsIgnoreCase(getVarType(variable)) && option != null
                        && (option.getBooleanValue("isRec") || option.getBooleanValue("multiPk"))) {
                    return variable;
                }
            }
        }
        return null;
    }

    /**
     * The form the reference variable refers to, or null.
     */
    public static String getFormIdFromRefbillVariable(String nodeId, String refbillField, JSONObject variables, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        JSONObject variable = findVariable(nodeId, refbillField, variables, ncMetaData, ctx);
        JSONObject option = variable == null ? null : variable.getJSONObject(KEY_OPTION);
        return option == null ? null : option.getString("billEntityId");
    }
}
