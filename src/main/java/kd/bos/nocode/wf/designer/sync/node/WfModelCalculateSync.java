/*
 * Builds the designer variables and validation errors for a calculation node that assigns values.
 * genVars adds to the base variables one variable per non-empty macro item, taking each item's
 * option from the node's matching out param. Reference-bill items first get their child fields
 * expanded. genErrors requires a name and a non-empty settings list, then hands the settings to
 * the base per-setting checks. The overrides below plug into those checks: they flag duplicate
 * assignment targets, require an object name outside update mode, and limit number-type custom
 * variables to at most two decimals.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.CalcSettingItem;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCalculate;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.AssignmentHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * @Description 节点数据赋值节点
 */
public class WfModelCalculateSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeCalculate> {

    /**
     * Type string passed to addErr for every error this class adds through addErr.
     */
    public static final String ERROR = "error";

    public WfModelCalculateSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genVars(NoCodeWfNodeCalculate node, JSONArray fieldVars) {
        super.genVars(node, fieldVars);

        // With no macro for the node, only the variables from the base call are added.
        NodeMacro macro = getMacroByNode(node);
        if (macro != null) {
            for (MacroItem item : macro.getItems()) {
                if (isEmptyMacroItem(item)) {
                    continue;
                }

                // Out params are matched to the item by number, ignoring case, and the first match
                // with an option wins. With no such match, this gives an empty map, so later calls
                // never receive a null option.
                Map<String, Object> option = node.getOutParams().stream()
                    .filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber()))
                    .map(p -> p.getOption())
                    .filter(Objects::nonNull)
                    .findFirst().orElseGet(HashMap::new);
                String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
                // For macro number M1 and item number amount, this gives ${proc.M1.amount}.
                String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());

                // 多选基础资料
                if (NcEntityTypeUtil.isMultiRefBill(item.getDataType(), option)) {
                    // The form id comes from the option's billEntityId key; when no out param
                    // matched, the option is empty and this is null.
                    String formId = (String) option.get("billEntityId");
                    String newValue = WfUtils.appendId(value);
                    expendChildrenToMultiRefBill(option, formId, newValue, true);
                    // 单选基础资料
                } else if (NcEntityTypeUtil.isRefBill(item.getDataType())) {
                    String formId = (String) option.get("billEntityId");
                    String newValue = WfUtils.appendId(value);
                    expendChildrenToSimpleRefBill(option, formId, newValue, false);
                }
                // The variable is added for every non-empty item, including expanded reference
                // items, and uses the plain placeholder rather than the id-appended one.
                addVar(NcEntityTypeUtil.getDataTitle(dataTypeCaption, item.getName()),
                    String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber()), item.getDataType(), option, fieldVars, node);
            }
        }
    }

    @Override
    protected void genErrors(NoCodeWfNodeCalculate node, JSONArray errors) {
        //1.节点名称为必填属性
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", ResManager.loadKDString("名称", "WfModelCalculateSync_0", "bos-nocode-formplugin"), errors);
        }

        //2.进行setting的表达式校验
        List<CalcSettingItem> setting = node.getSetting();
        // A null and an empty settings list give the same required error; only a non-empty list
        // reaches the per-setting validation.
        if (setting == null || setting.isEmpty()) {
            addRequiredErr("setting", ResManager.loadKDString("运算设置", "WfModelCalculateSync_1", "bos-nocode-formplugin"), errors);
        } else {
            genError2Settings(setting, errors, node);
        }
    }

    @Override
    protected <S extends SettingItem> void checkSettingsRepeat(List<S> settings, JSONObject msg) {
        // Base repeat checks run first, and their results in msg may be overwritten below.
        super.checkSettingsRepeat(settings, msg);
        // 对同一个赋值对象进行重复性检查
        Set<String> repeatSet = settings.stream().filter(s -> {
            // Blank targets and the literal $assignment (any case) are left out of the count, so
            // they never count as duplicates.
            return StringUtils.isNotBlank(s.getAssignment()) && !"$assignment".equalsIgnoreCase(s.getAssignment());
        }).collect(Collectors.groupingBy(s -> s.getAssignment(), Collectors.counting()))
            .entrySet().stream()
            .filter(e -> e.getValue() > 1)
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());

        // For example, targets A, A and B count as A=2 and B=1, so the set is {A} and both A
        // settings get an error.
        if (repeatSet.size() > 0) {
            List<S> repeatSettings = settings.stream().filter(s -> repeatSet.contains(s.getAssignment()))
                .collect(Collectors.toList());
            for (S s : repeatSettings) {
                JSONArray errs = new JSONArray();
                addErr(ERROR, ResManager.loadKDString("存在重复的赋值对象", "WfModelCalculateSync_2", "bos-nocode-formplugin"), "assignment", errs);
                // put replaces any error array already stored under that calcId, so the duplicate
                // message becomes that setting's only entry.
                msg.put(s.getCalcId(), errs);
            }
        }
    }

    @Override
    protected <S extends SettingItem> void genError2Setting(S setting, JSONArray errs, NoCodeWfNodeCalculate node) {
        super.genError2Setting(setting, errs, node);
        // The cast holds for this node's settings, which genErrors reads as CalcSettingItem.
        CalcSettingItem calcSettingItem = (CalcSettingItem) setting;
        // 如果非变量模式，则对象名称必填
        if (!calcSettingItem.isUpdateModel()) {
            if (StringUtils.isBlank(calcSettingItem.getCustomVarName())) {
                addRequiredErr("customVarName", ResManager.loadKDString("对象名称", "WfModelCalculateSync_3", "bos-nocode-formplugin"), errs);
            }
        }
    }

    @Override
    protected <S extends SettingItem> AssignmentInfo getAssignmentFieldInfo(S setting, NoCodeWfNodeCalculate node) {
        // The target field is resolved from the calculation setting against the current model
        // metadata.
        return AssignmentHelper.getAssignmentFieldInfoByCalc((CalcSettingItem) setting, ncMetaData);
    }

    @Override
    protected <S extends SettingItem> boolean genExpressionErrors(S setting, JSONArray errors, NoCodeWfNodeCalculate node) {
        // A true result from the base check is returned unchanged; every other path in this
        // override returns false, whether or not it added an error.
        boolean r = super.genExpressionErrors(setting, errors, node);
        if (r) {
            return true;
        }

        // The literal-number check applies only to new custom variables (not update mode) whose
        // type code maps to NUMBER.
        if (!((CalcSettingItem) setting).isUpdateModel() && WfConsts.CustomVarTypeEnum.getByCode(((CalcSettingItem) setting).getCustomVarType()) == WfConsts.CustomVarTypeEnum.NUMBER) {
            // When isNeedCheckExpression returns true, the literal check below is skipped.
            if (isNeedCheckExpression(setting, node)) {
                return false;
            }

            String expression = setting.getExpression();
            try {
                BigDecimal convertValue = (BigDecimal) ObjectConverter.convert(expression, BigDecimal.class);
                // A null result is accepted. Scale counts the decimal places, so 12.5 (scale 1)
                // passes and 3.145 (scale 3) gets the two-decimals error.
                if (convertValue == null || convertValue.scale() <= 2) {
                    return false;
                } else {
                    addErr(ERROR, ResManager.loadKDString("只支持两位小数", "WfModelCalculateSync_4", "bos-nocode-formplugin"), "expression", errors);
                    return false;
                }
            } catch (NumberFormatException ne) {
                // Text that cannot be parsed as a number is reported as an invalid number on the
                // expression property.
                addErr(ERROR, ResManager.loadKDString("无效数字", "WfModelCalculateSync_5", "bos-nocode-formplugin"), "expression", errors);
                return false;
            }

        }

        return false;
    }
}
