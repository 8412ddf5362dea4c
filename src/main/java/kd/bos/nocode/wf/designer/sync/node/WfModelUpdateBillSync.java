/*
 * Produces the variables and validation errors for a node that updates form records. genVars adds
 * the base variables plus one ${proc.<macro>.<item>} variable per non-empty item of the node's
 * macro, taking each item's option from the matching out-param and expanding the fields of
 * referenced forms. genErrors checks the name, the referenced record node, the triggered processes
 * and the assignment settings. getAssignmentFieldInfo resolves the field info of each update
 * setting through AssignmentHelper.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.info.UpdateSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUpdateBill;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.AssignmentHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * 更新表单记录
 */
public class WfModelUpdateBillSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeUpdateBill> {
	public static final String ERROR = "error";

	public WfModelUpdateBillSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData,
                                 NoCodeWfMetaData oldNcMetaData) {
		super(ctx, syncArgs, ncMetaData, oldNcMetaData);
	}

	@Override
	protected void genVars(NoCodeWfNodeUpdateBill node, JSONArray fieldVars) {
		super.genVars(node, fieldVars);
		// Without a macro, only the variables from the superclass are produced.
		NodeMacro macro = getMacroByNode(node);
		if (macro != null) {
			for (MacroItem item : macro.getItems()) {
				if (isEmptyMacroItem(item)) {
					continue; // 忽略无效的变量
				}
				// 从结构化配置中取option
				Map<String, Object> option = node.getOutParams().stream()
						.filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber())).map(p -> p.getOption())
						.findFirst().orElseGet(HashMap::new);
				// The option above comes from the first out-param whose number matches
				// case-insensitively, or else a new empty map. Example: macro M with item Q gives
				// ${proc.M.Q}.
				String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
				// 查询条件能过滤出来多行数据
				if ("QueryDataSet".equalsIgnoreCase(item.getNumber())) {
					// QueryDataSet is tested first, so it is always expanded as multiple rows of
					// the node's own form, using the value without the appended id.
					String formId = node.getFormId();
					expendChildrenToMultiRefBill(option, formId, value, false);
				} else if (NcEntityTypeUtil.isMultiRefBill(item.getDataType(), option)) { // 多关联表单
					String formId = (String) option.get("billEntityId");
					String newValue = WfUtils.appendId(value);
					expendChildrenToMultiRefBill(option, formId, newValue, true);
				} else if (NcEntityTypeUtil.isRefBill(item.getDataType())) { // 关联表单
					String formId = (String) option.get("billEntityId");
					String newValue = WfUtils.appendId(value);
					expendChildrenToSimpleRefBill(option, formId, newValue, false);
				}
				// The variable itself is added after any child expansion, for every item that is
				// not empty.
				String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
				addVar(NcEntityTypeUtil.getDataTitle(dataTypeCaption, item.getName()), value, item.getDataType(), option,
						fieldVars, node);
			}
		}
	}

	@Override
	protected void genErrors(NoCodeWfNodeUpdateBill node, JSONArray errors) {
		if (StringUtils.isBlank(node.getName())) {
			addRequiredErr("name", ResManager.loadKDString("名称", "WfModelUpdateBillSync_0", "bos-nocode-formplugin"),
					errors);
		}
		// A set reference must still resolve to the form pk variable of that node; otherwise it is
		// reported as invalid.
		if (StringUtils.isBlank(node.getRefNodeId())) {
			addRequiredErr("refNodeId", ResManager.loadKDString("选择表单记录", "WfModelUpdateBillSync_1", "bos-nocode-formplugin"),
					errors);
		} else {
			// 是否能找到
			if (VariableHelper.getVarOfNodeFormPkId(node.getId(), node.getRefNodeId(), ncMetaData, ctx.getVariables(), ctx) == null) {
				addErr(ERROR, ResManager.loadKDString("关联的表单记录失效", "WfModelUpdateBillSync_2", "bos-nocode-formplugin"),
						"refNodeId", errors);
			}
		}
		genErrors_TriggerProcess(node, errors);
		// 赋值设置
		List<UpdateSettingItem> setting = node.getSetting();
		// Returning here keeps genError2Settings from running on a missing or empty list.
		if (setting == null || setting.isEmpty()) {
			addRequiredErr("setting", ResManager.loadKDString("赋值设置", "WfModelUpdateBillSync_3", "bos-nocode-formplugin"),
					errors);
			return;
		}
		genError2Settings(setting, errors, node);
	}

	@Override
	protected <S extends SettingItem> AssignmentInfo getAssignmentFieldInfo(S setting, NoCodeWfNodeUpdateBill node) {
		// The cast requires every setting passed in to be an UpdateSettingItem.
		return AssignmentHelper.getAssignmentFieldInfoByUpdateBill((UpdateSettingItem) setting, ncMetaData);
	}
}
