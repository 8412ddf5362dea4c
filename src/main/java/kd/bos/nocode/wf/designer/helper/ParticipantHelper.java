package kd.bos.nocode.wf.designer.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantItem;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 处理人(审批人、通知对象、录入人)的校验、比较和选择菜单
 */
public class ParticipantHelper {

    private static final String BOS_USER = "bos_user";
    private static final String BOS_ADMINORG = "bos_adminorg";
    private static final String NODE_FIELD_PROPERTIES = "id,fieldName,fieldType,name";
    /**
     * The suffix of a node field naming the user's superior, the org, or the org's manager, e.g.
     * ${model.creator$superior}.
     */
    private static final Pattern HANDLER_SUFFIX = Pattern.compile("\\$(superior|org|org_manager)\\}$");

    private ParticipantHelper() {
        throw new IllegalStateException("ParticipantHelper class");
    }

    /**
     * The participants with each marked valid or not: a user or org that exists, a node field whose
     * variable is visible from the node; an empty setting for none.
     */
    public static ParticipantInfo getParticipantInfo(NoCodeWfNode node, ParticipantInfo participant, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        ParticipantInfo info = participant == null ? new ParticipantInfo() : participant;
        for (ParticipantItem item : info.getSourceData()) {
            item.setValid(isValid(node, item, ctx, ncMetaData));
        }
        return info;
    }

    private static boolean isValid(NoCodeWfNode node, ParticipantItem item, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        String value = item.getValue();
        if (StringUtils.isBlank(value)) {
            return false;
        }
        switch (String.valueOf(item.getType())) {
            case "user":
                return NcEntityTypeUtil.isFormRecExist(BOS_USER, value);
            case "org":
            case "org_manager":
                return NcEntityTypeUtil.isFormRecExist(BOS_ADMINORG, value);
            case "node":
                String var = HANDLER_SUFFIX.matcher(value).replaceFirst("}");
                return VariableHelper.findVariable(node.getId(), var, ctx.getVariables(), ncMetaData, ctx) != null;
            default:
                return true;
        }
    }

    /**
     * Whether the two settings choose different participants, whatever their order.
     */
    public static boolean isDiff(NoCodeWfNode node, ParticipantInfo participant, NoCodeWfNode oldNode, ParticipantInfo oldParticipant,
                                 WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        return !getKeys(participant).equals(getKeys(oldParticipant));
    }

    private static Set<String> getKeys(ParticipantInfo participant) {
        if (participant == null) {
            return new TreeSet<>();
        }
        return participant.getSourceData().stream().map(e -> e.getType() + ":" + e.getValue()).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * The nodes of the filter whose handlers or form fields can be chosen: audit nodes, nodes
     * working on a form, and user-input nodes, each given the form of the node it refers to.
     */
    public static List<NoCodeWfNode> getMenuNodes(List<NoCodeWfNode> nodes, Predicate<NoCodeWfNode> filter) {
        for (NoCodeWfNode node : nodes) {
            if (node instanceof NoCodeWfNodeUserInput) {
                NoCodeWfNodeUserInput inputNode = (NoCodeWfNodeUserInput) node;
                nodes.stream().filter(n -> n.getId().equalsIgnoreCase(inputNode.getRefNodeId()) && n instanceof IHasFormId).findFirst()
                        .ifPresent(n -> inputNode.setRefFormId(((IHasFormId) n).getTargetFormId()));
            }
        }
        return nodes.stream().filter(n -> n instanceof NoCodeWfNodeAudit || n instanceof IHasFormId || n instanceof NoCodeWfNodeUserInput)
                .filter(filter).collect(Collectors.toList());
    }

    /**
     * The menu item of the node: its handler for an audit node ("auditNode"), else the user and org
     * fields of its form (of the referred node's form for a user-input node); null for a node
     * without an existing form.
     */
    public static Map<String, Object> wrapNode2MenuItem(NoCodeWfNode node) {
        String formNumber;
        if (node instanceof NoCodeWfNodeAudit) {
            formNumber = "auditNode";
        } else {
            String formId = node instanceof NoCodeWfNodeUserInput ? ((NoCodeWfNodeUserInput) node).getRefFormId()
                    : ((IHasFormId) node).getTargetFormId();
            if (StringUtils.isBlank(formId) || !NcEntityTypeUtil.isFormExist(formId)) {
                return null;
            }
            formNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        }
        return buildMenuItem(node.getId(), node.getName(), "node", formNumber, NODE_FIELD_PROPERTIES, null);
    }

    public static Map<String, Object> buildMenuItem(String id, String name, String type, String formNumber, String selectProperties, Object listConfig) {
        Map<String, Object> item = new HashMap<>(8);
        item.put("id", id);
        item.put("name", name);
        item.put("type", type);
        item.put("formNumber", formNumber);
        item.put("selectProperties", selectProperties);
        item.put("listConfig", listConfig);
        return item;
    }
}
