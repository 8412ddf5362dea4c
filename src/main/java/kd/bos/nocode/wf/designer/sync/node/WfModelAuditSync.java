/*
 * Supplies the designer's variables and validation errors for an approval node. genVars adds the
 * node name, the approver and a combo variable for the approval result, whose choices are the
 * decision options minus Reject. genErrors validates the name and resolves the participants,
 * writing them back onto the node. It then flags invalid approvers, approver variables whose type
 * is not user, notification text that is switched on but empty, and decision options.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.MsgItem;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.restapi.api.model.DecisionOption;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class WfModelAuditSync extends AbstractWfModelSync<NoCodeWfNodeAudit> {

    public WfModelAuditSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    @Override
    protected boolean hasVar(NoCodeWfNodeAudit node) {
        return true;
    }


    @Override
    protected void genVars(NoCodeWfNodeAudit node, JSONArray fieldVars) {
        addNodeNameVar(node, fieldVars);
        addAssigneeVar(ResManager.loadKDString("审批人", "WfModelAuditSync_0", "bos-nocode-formplugin", new Object[0]), node, fieldVars);
        // The combo option carries the selectable values and an isResult marker for the result
        // variable.
        Map<String, Object> option = new HashMap<>(1);
        option.put("valueItems", this.buildItemsFromDecisionOptions(node));
        option.put("isResult", true);
        // For node id "n1" the value is "${proc.n1AuditNumber}". The id and suffix are joined
        // without a dot.
        addVar("[选项]审批结果", String.format("${proc.%sAuditNumber}", node.getId()), "combo", option, fieldVars, node);
    }

    /**
     * Options whose number equals Reject's toString, ignoring case, are left out. A null or empty
     * list gives an empty list.
     */
    private List<ValueMapItem> buildItemsFromDecisionOptions(NoCodeWfNodeAudit node) {
        List<DecisionOption> decisionOptions = node.getDecisionOptions();
        if (CollectionUtils.isEmpty(decisionOptions)) {
            return Collections.emptyList();
        }
        return decisionOptions.stream()
                .filter(e -> !e.getNumber().equalsIgnoreCase(WfTaskActionEnum.Reject.toString()))
                .map(this::buildItem)
                .collect(Collectors.toList());
    }

    /**
     * The display name is wrapped in a LocaleString and the option number becomes the stored
     * value.
     */
    private ValueMapItem buildItem(DecisionOption option) {
        ValueMapItem item = new ValueMapItem();
        item.setName(new LocaleString(option.getName()));
        item.setValue(option.getNumber());
        return item;
    }

    @Override
    protected void genErrors(NoCodeWfNodeAudit node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", ResManager.loadKDString("名称", "WfModelAuditSync_1", "bos-nocode-formplugin", new Object[0]), errors);
        }

        // genErrors changes the node: the resolved participant info replaces the stored one, and
        // all later checks use the resolved data.
        ParticipantInfo participantInfo = ParticipantHelper.getParticipantInfo(node, node.getParticipant(), ctx, ncMetaData);
        node.setParticipant(participantInfo);
        if (CollectionUtils.isEmpty(participantInfo.getSourceData())) {
            addRequiredErr("participant", ResManager.loadKDString("审批人", "WfModelAuditSync_0", "bos-nocode-formplugin", new Object[0]), errors);
        } else {
            List<ParticipantItem> sourceData = participantInfo.getSourceData();
            // A single error covers all invalid approvers. The person-variable check runs only
            // when every approver is valid.
            boolean anyMatch = sourceData.stream().anyMatch(e -> !e.isValid());
            if (anyMatch) {
                addErr("error", ResManager.loadKDString("存在失效的审批人", "WfModelAuditSync_2", "bos-nocode-formplugin", new Object[0]), "participant", errors);
            }else{
                // 人员变量验证特殊处理
                String[] person = participantInfo.getPerson();
                // Entries starting with "${" are treated as variables and looked up. Unknown
                // variables are skipped. Each found variable whose type is not "user", ignoring
                // case, adds its own error, so the same message can appear more than once.
                Arrays.stream(person).forEach(userId -> {
                    if(StringUtils.isNotBlank(userId) && userId.startsWith("${")){
                        JSONObject variable = VariableHelper.findVariable(node.getId(), userId, ctx.getVariables(), ncMetaData, ctx);
                        if(variable != null){
                            // 人员变量类型不为人员类型，报错
                            String varType = VariableHelper.getVarType(variable);
                            if(!"user".equalsIgnoreCase(varType)){
                                addErr("error", ResManager.loadKDString("审批人只能关联人员类型", "WfModelAuditSync_3", "bos-nocode-formplugin", new Object[0]), "participant", errors);
                            }
                        }
                    }
                });

            }

        }

        MsgItem notifyApproverMsg = node.getNotifyApproverMsg();
        // Content is required only when the notification is switched on.
        if (notifyApproverMsg != null && notifyApproverMsg.isCheck() && StringUtils.isBlank(notifyApproverMsg.getContent())) {
            addRequiredErr("notifyApproverMsg", ResManager.loadKDString("待审批时通知内容", "WfModelAuditSync_4", "bos-nocode-formplugin", new Object[0]), errors);
        }

        List<DecisionOption> decisionOptions = node.getDecisionOptions();
        if (CollectionUtils.isEmpty(decisionOptions)) {
            addRequiredErr("decisionOptions", ResManager.loadKDString("决策项", "WfModelAuditSync_5", "bos-nocode-formplugin", new Object[0]), errors);
        } else {
            genError2DecisionOptions(decisionOptions, errors, node);
        }

    }

    private void genError2DecisionOptions(List<DecisionOption> decisionOptions, JSONArray errors, NoCodeWfNodeAudit node) {
        JSONObject msg = new JSONObject();
        // Counts options per non-null name so that every member of a duplicate group can be
        // flagged.
        Map<String, Long> name2CountMap = decisionOptions.stream().filter(e -> e.getName() != null).collect(Collectors.groupingBy(DecisionOption::getName, Collectors.counting()));

        for (DecisionOption decisionOption : decisionOptions) {
            JSONArray errs = new JSONArray();
            genErrors2DecisionOption(decisionOption, errs, node, name2CountMap);
            if (CollectionUtils.isNotEmpty(errs)) {
                // Per-option errors are keyed by decision number, so options sharing a number keep
                // only the later list.
                msg.put(decisionOption.getNumber(), errs);
            }
        }

        if (MapUtils.isEmpty(msg)) {
            return;
        }
        JSONObject settingErr = new JSONObject();
        settingErr.put("type", "error");
        settingErr.put("msg", msg);
        settingErr.put("prop", "decisionOptions");

        errors.add(settingErr);
    }

    private void genErrors2DecisionOption(DecisionOption decisionOption, JSONArray errs, NoCodeWfNodeAudit node, Map<String, Long> name2CountMap) {
        genNameErrors(decisionOption, errs, node, name2CountMap);
        genMessageErrors(decisionOption, errs, node);
    }

    private void genMessageErrors(DecisionOption decisionOption, JSONArray errs, NoCodeWfNodeAudit node) {
        // A message is required only for options that send one.
        if (decisionOption.isSendMessage()) {
            if (StringUtils.isBlank(decisionOption.getMessage())) {
                addRequiredErr("message", ResManager.loadKDString("消息内容", "WfModelAuditSync_6", "bos-nocode-formplugin", new Object[0]), errs);
            }
        }
    }

    private void genNameErrors(DecisionOption decisionOption, JSONArray errs, NoCodeWfNodeAudit node, Map<String, Long> name2CountMap) {
        if (StringUtils.isBlank(decisionOption.getName())) {
            addRequiredErr("name", ResManager.loadKDString("决策名称", "WfModelAuditSync_7", "bos-nocode-formplugin", new Object[0]), errs);
        } else {
            // The lookup cannot miss, because a non-blank name was counted. Two options named
            // "Agree" each get the duplicate error.
            if (name2CountMap.get(decisionOption.getName()) > 1) {
                JSONObject err = new JSONObject();
                err.put("type", "error");
                err.put("msg", ResManager.loadKDString("决策名称不能重复", "WfModelAuditSync_8", "bos-nocode-formplugin", new Object[0]));
                err.put("prop", "name");
                errs.add(err);
            }
        }
    }
}
