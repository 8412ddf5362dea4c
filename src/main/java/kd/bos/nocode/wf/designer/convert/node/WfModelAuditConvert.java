/*
 * Converts approval nodes in the workflow designer. It copies the participant into the display
 * node. It decides a new version is needed when the subject, the approver notice, the participants
 * or the decision options differ from the old node. Before saving, it normalizes each decision
 * option's audit type and channel, ensures a reject option exists, and rewrites assignee variables
 * in the subject, notice and option messages to names before the base save step runs.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.message.api.MessageChannels;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.MsgItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.restapi.api.model.DecisionOption;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.pojo.WfAuditTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class WfModelAuditConvert extends AbstractWfModelNodeConvert<NoCodeWfNodeAudit> {
	
	public WfModelAuditConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData)
	{
		super(ctx, ncMetaData);
	}
	
	@Override
	protected NoCodeWfNodeAudit convertTo_CreateNode()
	{
		return new NoCodeWfNodeAudit();
	}
	
	@Override
	protected boolean convertTo_disp(NoCodeWfNodeAudit node, NoCodeWfNodeAudit disp)
	{
		// The participant is the only setting shown on the display node.
		disp.setParticipant(node.getParticipant());
		return true;
	}
	
	
	@Override
	protected boolean isNeedPublishNewVersion(NoCodeWfNodeAudit node, NoCodeWfNodeAudit oldNode)
	{
		
		// A missing node on either side counts as changed. After that the checks run in order and
		// stop at the first difference found.
		if(oldNode==null||node==null)
		{
		    return true;
		}
		
		if(!StringUtils.equals(node.getTaskSubject(),oldNode.getTaskSubject()))
		{
			return true;
		}
		if(this.isDiffMsgItem(node.getNotifyApproverMsg(), oldNode.getNotifyApproverMsg()))
		{
			
			return true;
		}
		// Participant comparison is delegated with both nodes, the designer context and the
		// metadata, not just the two participant values.
		if(ParticipantHelper.isDiff(node, node.getParticipant(), oldNode, oldNode.getParticipant(), ctx, ncMetaData))
		{
			return true;
		}
		
		if(this.isDiffDecisionOptions(node.getDecisionOptions(), oldNode.getDecisionOptions()))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public void onBeforeSave(NoCodeWfNodeAudit node, NoCodeWfNodeAudit oldNode)
	{
	    //老数据有选项没有审批类型则默认为审批
	    List<DecisionOption> decisionOptions = node.getDecisionOptions();
	    if(CollectionUtils.isNotEmpty(decisionOptions)) {
	        decisionOptions.forEach(e -> {
	            // Trace of the rules below: an empty type becomes APPROVE. If terminateFlow is
	            // set, the type becomes TERMINATE whatever it was. A TERMINATE type without the
	            // flag falls back to APPROVE. After this loop, the TERMINATE type and the
	            // terminateFlow flag always agree.
	            if(StringUtils.isEmpty(e.getAuditType()))
	            {
	                e.setAuditType(WfAuditTypeEnum.APPROVE.toString());
	            }
                if (e.isTerminateFlow()) {
                    e.setAuditType(WfAuditTypeEnum.TERMINATE.toString());
                }else if (WfAuditTypeEnum.TERMINATE.toString().equals(e.getAuditType()))
                {
                    e.setAuditType(WfAuditTypeEnum.APPROVE.toString());
                }
                // Every option's notify type is overwritten with the MC channel number, whatever
                // was chosen before.
                e.setNotifyType(MessageChannels.MC.getNumber());
                e.setMessage(VariableHelper.replaceAssigneeVar2Name(e.getMessage()));

            });
	    }
	    // Both the new node and the old node get the reject option appended unless they have it
	    // (the saved node does). A null node or a null option list is left untouched.
	    addDefaultRejectDecisionOption(node);
	    addDefaultRejectDecisionOption(oldNode);
	    // Blank subjects are left as they are, and a null approver notice is skipped.
	    if(StringUtils.isNotBlank(node.getTaskSubject())) {
	        node.setTaskSubject(VariableHelper.replaceAssigneeVar2Name(node.getTaskSubject()));
	    }
	    if( node.getNotifyApproverMsg() != null ) {
	        node.getNotifyApproverMsg().setContent(VariableHelper.replaceAssigneeVar2Name(node.getNotifyApproverMsg().getContent()));
	    }


	    // The base save step runs last, so it sees the normalized options and the rewritten texts.
	    super.onBeforeSave(node, oldNode);
	}

	private void addDefaultRejectDecisionOption(NoCodeWfNodeAudit node) {
	    // The chain stops on a null node, a null option list, or a list that already holds an
	    // option numbered Reject. Only then is one reject option appended. It is added after the
	    // normalizing loop, so its audit type and channel are set here directly.
	    Optional.ofNullable(node).map(NoCodeWfNodeAudit::getDecisionOptions)
	            .filter(options -> options.stream().noneMatch(e -> WfTaskActionEnum.Reject.toString().equals(e.getNumber())))
	            .ifPresent(decisionOptions -> {
            DecisionOption rejectOption = new DecisionOption();
            rejectOption.setNumber(WfTaskActionEnum.Reject.toString());
            rejectOption.setName(ResManager.loadKDString("驳回", "WfModelAuditConvert_0", "bos-nocode-formplugin"));
            rejectOption.setAuditType(WfAuditTypeEnum.REJECT.toString());
            rejectOption.setDefaultDecision(false);
            rejectOption.setAuditMessageMustInput(false);
            rejectOption.setTerminateFlow(false);
            rejectOption.setSendMessage(false);
            rejectOption.setMessage("");
            rejectOption.setNotifyType(MessageChannels.MC.getNumber());
            decisionOptions.add(rejectOption);
        });
	}
	
	/**
	 * Two null items count as equal and a single null counts as different. Otherwise only the
	 * check flag and the content are compared.
	 */
	private boolean isDiffMsgItem(MsgItem newItem,MsgItem oldItem)
	{
		if(newItem==null&&oldItem==null)return false;
		if(newItem==null||oldItem==null)
		{
			return true;
		}
		if(newItem.isCheck()!=oldItem.isCheck())
		{
			return true;
		}else if(!StringUtils.equals(newItem.getContent(), oldItem.getContent()))
		{
			return true;
		}
		
		
		return false;
	}
	
	private boolean isDiffDecisionOptions(List<DecisionOption> decisionOptions, List<DecisionOption> oldDecisionOptions)
    {
        // The lists are compared with List equality, so a change in order or in DecisionOption
        // equals counts as a difference.
        return !Objects.equals(decisionOptions, oldDecisionOptions);
    }
	
	

}
