/*
 * Builds the variables and validation errors for a record-entry node. hasVar is always true, and
 * genVars adds only the node-name and assignee variables, so no form is needed. genErrors
 * validates the name, the entry form reference, the input users and the triggered processes. Along
 * the way it stores the resolved participant info back onto the node, so it changes the node as
 * well as reporting on it.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;
import kd.bos.orm.util.CollectionUtils;

/**
 * 记录录入
 */
public class WfModelUserInputSync extends AbstractWfModelSync<NoCodeWfNodeUserInput> {
	public static final String ERROR = "error";

	public WfModelUserInputSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
		super(ctx, syncArgs, ncMetaData);
	}

	@Override
	protected boolean hasVar(NoCodeWfNodeUserInput node) {
		return true;
	}

	@Override
	protected void genVars(NoCodeWfNodeUserInput node, JSONArray fieldVars) {
		// 节点实例属性
		addNodeNameVar(node, fieldVars);
		addAssigneeVar(ResManager.loadKDString("录入人", "WfModelUserInputSync_0", "bos-nocode-formplugin"), node, fieldVars);
	}

	@Override
	protected void genErrors(NoCodeWfNodeUserInput node, JSONArray errors) {
		if (StringUtils.isBlank(node.getName())) {
			addRequiredErr("name", ResManager.loadKDString("名称", "WfModelUserInputSync_1", "bos-nocode-formplugin"),
					errors);
		}
		if (StringUtils.isBlank(node.getRefNodeId())) {
			addRequiredErr("refNodeId", ResManager.loadKDString("录入表单", "WfModelUserInputSync_2", "bos-nocode-formplugin"),
					errors);
		} else {
			// 是否能找到
			if (VariableHelper.getVarOfNodeFormPkId(node.getId(), node.getRefNodeId(), ncMetaData, ctx.getVariables(), ctx) == null) {
				addErr(ERROR, ResManager.loadKDString("录入表单引用失效", "WfModelUserInputSync_3", "bos-nocode-formplugin"),
						"refNodeId", errors);
			} else if (isMultiQueryDataset(node.getRefNodeId())) {
				addErr(ERROR, ResManager.loadKDString("多条记录无法录入，请选择单条记录", "WfModelUserInputSync_4", "bos-nocode-formplugin"),
						"refNodeId", errors);
			}else if(isRefUserOrOrgBill(node.getRefNodeId())){//不能选择用户表、组织表的字段
				addErr(ERROR, ResManager.loadKDString("录入表单引用失效", "WfModelUserInputSync_3", "bos-nocode-formplugin"),
						"refNodeId", errors);
			}
		}
		// 录入人
		ParticipantInfo participantInfo = ParticipantHelper.getParticipantInfo(node, node.getInputUser(), ctx, ncMetaData);
		node.setInputUser(participantInfo);
		if(CollectionUtils.isEmpty(participantInfo.getSourceData())) {
			addRequiredErr("inputUser", ResManager.loadKDString("录入人", "WfModelUserInputSync_0", "bos-nocode-formplugin"), errors);
		}else{
			List<ParticipantItem> sourceData = participantInfo.getSourceData();
			// If any item is invalid, a single error is added and the variable-type check below is
			// skipped.
			if(sourceData.stream().anyMatch(e->!e.isValid())){
				addErr(ERROR, ResManager.loadKDString("存在失效的录入人", "WfModelUserInputSync_5", "bos-nocode-formplugin"),
						"inputUser", errors);
			}else{
				// Entries starting with ${ are variable references. Each one found whose type is
				// not user (case-insensitive) adds its own error, so several bad entries add
				// several errors, while references that cannot be found are skipped.
				String[] person = participantInfo.getPerson();
				Arrays.stream(person).forEach(userId -> {
					if(StringUtils.isNotBlank(userId) && userId.startsWith("${")) {
						JSONObject variable = VariableHelper.findVariable(node.getId(), userId, ctx.getVariables(), ncMetaData, ctx);
						if(variable != null) {
							String varType = VariableHelper.getVarType(variable);
							if(!"user".equalsIgnoreCase(varType)) {
								addErr(ERROR, ResManager.loadKDString("录入人只能关联人员类型", "WfModelUserInputSync_6", "bos-nocode-formplugin"),
										"inputUser", errors);
							}
						}
					}
				});
			}
		}
		genErrors_TriggerProcess(node, errors);
	}

	/**
	 * Takes the first node whose id matches case-insensitively. It is true only for a query-data
	 * node whose target form is bos_user or bos_adminorg, and false when no node matches or the
	 * node is of another type.
	 */
	private boolean isRefUserOrOrgBill(String nodeId){
		Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n -> n.getId().equalsIgnoreCase(nodeId))
				.findFirst();
		if (first.isPresent()) {
			NoCodeWfNode noCodeWfNode = first.get();
			if (noCodeWfNode instanceof NoCodeWfNodeQueryData) {
				NoCodeWfNodeQueryData queryNode = (NoCodeWfNodeQueryData) noCodeWfNode;
				return queryNode.getTargetFormId().equalsIgnoreCase("bos_user")||queryNode.getTargetFormId().equalsIgnoreCase("bos_adminorg");
			}
		}
		return false;
	}

}
