/*
 * Checks and publishes variables for a workflow node that creates bill records, building on the
 * macro-aware sync base and its ctx and ncMetaData fields. genVars adds, for each non-empty item
 * of the node's macro, a variable whose value is a ${proc.macro.item} expression, after first
 * expanding dataset or bill-reference outputs into child variables. genErrors checks the name, the
 * form and its cross-app grant, the loop source for multi-record mode, trigger settings and each
 * assignment setting. The assignment hooks answer base-class questions about a setting by matching
 * its assignment to an output param number.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.NewSettingItem;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.AssignmentHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

public class WfModelNewBillSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeNewBill> {

    /**
     * Error level passed first to addErr for every non-required error this class reports, as
     * opposed to addRequiredErr for blank fields.
     */
    public static final String ERROR = "error";

    public WfModelNewBillSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genVars(NoCodeWfNodeNewBill node, JSONArray fieldVars) {
        super.genVars(node, fieldVars);

        // With no macro for the node only the base-class variables are added.
        NodeMacro macro = getMacroByNode(node);
        if (macro == null) {
            return;
        }
        for (MacroItem item : macro.getItems()) {
            if (isEmptyMacroItem(item)) {
                continue;
            }
            // The output param is matched to the macro item by number, ignoring case, and the
            // first match wins; with no match an empty map is used, so the option lookups below
            // yield null instead of failing.
            Map<String, Object> option = node.getOutParams().stream().filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber())).map(p -> p.getOption()).findFirst().orElseGet(HashMap::new);
            // For macro number m1 and item bill this gives ${proc.m1.bill}.
            String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());

            // The dataset case comes first and uses the node's own formId with the plain value.
            // The multi-reference test runs before the single-reference one, so an item that meets
            // both is expanded as multi-reference. Reference cases take the form from the
            // billEntityId option and pass the value through WfUtils.appendId.
            if ("QueryDataSet".equalsIgnoreCase(item.getNumber())) {
                String formId = node.getFormId();
                expendChildrenToMultiRefBill(option, formId, value, false);
            } else if (NcEntityTypeUtil.isMultiRefBill(item.getDataType(), option)) {
                String formId = (String) option.get("billEntityId");
                String newValue = WfUtils.appendId(value);
                expendChildrenToMultiRefBill(option, formId, newValue, true);
            } else if (NcEntityTypeUtil.isRefBill(item.getDataType())) {
                String formId = (String) option.get("billEntityId");
                String newValue = WfUtils.appendId(value);
                expendChildrenToSimpleRefBill(option, formId, newValue, false);
            }
            // The item's own variable is added after its children and keeps the plain value, not
            // the appendId form.
            String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
            String title = NcEntityTypeUtil.getDataTitle(dataTypeCaption, item.getName());
            addVar(title, value, item.getDataType(), option, fieldVars, node);
        }
    }

    @Override
    protected void genErrors(NoCodeWfNodeNewBill node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", ResManager.loadKDString("名称", "WfModelNewBillSync_0", "bos-nocode-formplugin"), errors);
        }
        String formId = node.getFormId();
        if (StringUtils.isBlank(formId)) {
            addRequiredErr("formId", ResManager.loadKDString("选择表单", "WfModelNewBillSync_1", "bos-nocode-formplugin"), errors);
        }
        // Because this is an else-if, the grant check runs when formId is blank or the form
        // exists. A blank formId therefore reaches checkPublishEnt as well as getting the required
        // error above.
        if (StringUtils.isNotBlank(formId) && !NcEntityTypeUtil.isFormExist(node.getFormId())) {
            addErr(ERROR, ResManager.loadKDString("关联表单不存在", "WfModelNewBillSync_2", "bos-nocode-formplugin"), "formId", errors);
        } else if (!NoCodePermHelper.checkPublishEnt(ctx.getAppId(), node.getFormId())) {
            addErr(ERROR, ResManager.loadKDString("跨应用表单未授权", "WfModelNewBillSync_3", "bos-nocode-formplugin"), "formId", errors);
        }
        //多条新增，校验
        if (node.getNewMode() == WfConsts.NewModeEnum.multi) {
            if (StringUtils.isBlank(node.getLoopby())) {
                addRequiredErr("loopby", ResManager.loadKDString("基于的多条记录", "WfModelNewBillSync_4", "bos-nocode-formplugin"), errors);
            } else {
                NoCodeWfNode refNode = VariableHelper.getRefNode(node.getId(), node.getLoopby(), ncMetaData, ctx);
                //通过接口调用，无法校验，不报警
                if (!(refNode instanceof NoCodeWfNodeApiInvoke) && VariableHelper.getVarOfNodeFormPkId(node.getId(), node.getLoopby(), ncMetaData, ctx.getVariables(), ctx) == null) {
                    addErr(ERROR, ResManager.loadKDString("关联的表单记录失效", "WfModelNewBillSync_5", "bos-nocode-formplugin"), "loopby", errors);
                } else if (!isMultiRefNode(node)) {
                    addErr(ERROR, ResManager.loadKDString("请选择有多条表单记录的节点", "WfModelNewBillSync_6", "bos-nocode-formplugin"), "loopby", errors);
                }
            }
        }

        genErrors_TriggerProcess(node, errors);

        List<NewSettingItem> setting = node.getSetting();
        // Assignment settings are checked only when some exist.
        if (setting != null && !setting.isEmpty())
            genError2Settings(setting, errors, node);
    }

    /**
     * Returning false reports no object-level assignment error for this node type.
     */
    @Override
    protected <S extends SettingItem> boolean genAssignmentErrors(S setting, JSONArray errors, NoCodeWfNodeNewBill node) {
        //新增节点没有对象级的赋值错误
        return false;
    }

    @Override
    protected <S extends SettingItem> boolean isExpressionMustInput(S setting, NoCodeWfNodeNewBill node) {
        // Unlike genVars, this match is exact and case-sensitive.
        Optional<OutParam> first = node.getOutParams().stream().filter(p -> Objects.equals(p.getNumber(), setting.getAssignment())).findFirst();
        if (!first.isPresent()) {
            return false;
        }
        OutParam outParam = first.get();
        // A param without a required option counts as optional.
        return (Boolean) outParam.getOption().getOrDefault("required", false);
    }

    @Override
    protected <S extends SettingItem> String getAssignmentTitle(S setting, NoCodeWfNodeNewBill node) {
        // Returns null when no output param matches the setting's assignment.
        Optional<OutParam> first = node.getOutParams().stream().filter(p -> Objects.equals(p.getNumber(), setting.getAssignment())).findFirst();
        if (!first.isPresent()) {
            return null;
        }
        OutParam outParam = first.get();
        return outParam.getName();
    }


    @Override
    protected <S extends SettingItem> AssignmentInfo getAssignmentFieldInfo(S setting, NoCodeWfNodeNewBill node) {
        // The setting is cast to NewSettingItem, so callers must pass settings of that type.
        return AssignmentHelper.getAssignmentFieldInfoByNewBill(node, (NewSettingItem) setting);
    }

    /**
     * True only when the loop-by node is an auto micro-service node with an output numbered
     * QueryDataSet, ignoring case.
     */
    private boolean isMultiRefNode(NoCodeWfNodeNewBill node) {
        NoCodeWfNode loopByRefNode = getLoopByRefNode(node);
        if (loopByRefNode == null || !(loopByRefNode instanceof NoCodeWfNodeAutoMicroSrv)) {
            return false;
        }
        List<OutParam> outParams = ((NoCodeWfNodeAutoMicroSrv) loopByRefNode).getOutParams();
        return outParams.stream().anyMatch(o -> "QueryDataSet".equalsIgnoreCase(o.getNumber()));
    }

    private NoCodeWfNode getLoopByRefNode(NoCodeWfNodeNewBill node) {
        String nodeId = node.getLoopby();
        if (StringUtils.isBlank(nodeId)) {
            return null;
        }
        // The node id is matched against every node in the current metadata, ignoring case, and
        // the first match wins.
        Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n -> nodeId.equalsIgnoreCase(n.getId())).findFirst();
        if (first.isPresent()) {
            return first.get();
        }
        return null;
    }

    /**
     * Returns the loop-by node's target form id when that node implements IHasFormId, otherwise
     * null.
     */
    private String getLoopByFormId(NoCodeWfNodeNewBill node) {
        NoCodeWfNode loopByRefNode = getLoopByRefNode(node);
        if (loopByRefNode != null && loopByRefNode instanceof IHasFormId) {
            return ((IHasFormId) loopByRefNode).getTargetFormId();
        }
        return null;
    }
}
