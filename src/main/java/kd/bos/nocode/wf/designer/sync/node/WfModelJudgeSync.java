/*
 * Validates a judge node's conditions and exposes only its node name as a variable. genErrors
 * reports a blank name and an empty filter list, plus at most one condition message from
 * isFilterValid. isFilterValid scans the filters in order and stops at the first failing item.
 * isFilterItemValid resolves the variable references on both sides against the context variables.
 * It then checks that the condition is complete, that audit-number values are allowed, that
 * reference-bill types are compatible, and that date ranges are valid.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.util.DataRangeCompareUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 判断流程节点
 */
public class WfModelJudgeSync extends AbstractWfModelSync<NoCodeWfNodeJudge> {

    public WfModelJudgeSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    @Override
    protected boolean hasVar(NoCodeWfNodeJudge node) {
        // Returns true whatever the node holds, so the node is always treated as having variables.
        return true;
    }

    @Override
    protected void genVars(NoCodeWfNodeJudge node, JSONArray fieldVars) {
        // Only the node name variable is published; conditions add none.
        addNodeNameVar(node, fieldVars);
    }

    /*
     * 1.节点名称为必填属性
     * 2.判断逻辑不能为空
     * 3.判断左右两边是否来源相同或可兼容的数据类型
     */

    @Override
    protected void genErrors(NoCodeWfNodeJudge node, JSONArray errors) {
        //1.节点名称为必填属性
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", ResManager.loadKDString("名称", "WfModelJudgeSync_0", "bos-nocode-formplugin"), errors);
        }
        //2.判断逻辑不能为空
        List<FilterItem> filter = node.getFilter();
        if (filter.isEmpty()) {
            addRequiredErr("filter", ResManager.loadKDString("判断", "WfModelJudgeSync_1", "bos-nocode-formplugin"), errors);
        }
        //3.判断左右两边是否来源相同的数据类型是否可兼容
        String filterValid = isFilterValid(node);
        if (StringUtils.isNotBlank(filterValid)) {
            addErr("error", filterValid, "filter", errors);
        }
    }

    /*
     * 判断条件的合法性
     */
    private String isFilterValid(NoCodeWfNodeJudge node) {
        List<FilterItem> filters = node.getFilter();
        logger.debug("流程模型filters: {}", SerializationUtils.toJsonString(filters));
        // Null or empty lists return no message here; genErrors reports the empty list separately.
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        String sError;
        for (FilterItem filter : filters) {
            // A condition without a compare type or a left field is incomplete, and the remaining
            // filters are not checked.
            if (StringUtils.isBlank(filter.getCompareType()) || StringUtils.isBlank(filter.getFieldName())) {
                return ResManager.loadKDString("判断条件不完整", "WfModelJudgeSync_2", "bos-nocode-formplugin");
            }
            sError = isFilterItemValid(filter, node);
            if (StringUtils.isNotBlank(sError)) {
                return sError;
            }
        }
        return null;
    }

    /*
     * 判断条件的合法性(左右有错误信息则返回错误信息，左右合法则返回空)
     */
    private String isFilterItemValid(FilterItem filter, NoCodeWfNodeJudge node) {
        //左字段的数据类型
        String leftDataType = null;
        //左字段的中文标题
        String leftCaption = null;
        //左字段的选项
        Map<String, Object> leftDatacOption = null;
        // The left field may hold several references; any unresolved one aborts, and the last
        // resolved one supplies the type and option.
        Matcher mField = WfConsts.varPattern.matcher(filter.getFieldName());
        //处理左字段变量的合法性
        while (mField.find()) {
            String varStr = mField.group();
            JSONObject variable = VariableHelper.findVariable(node.getId(), varStr, ctx.getVariables(), ncMetaData, ctx);
            if (variable == null || variable.isEmpty()) {
                logger.debug("nocode: 字段引用失效：{}", filter.getFieldName());
                return ResManager.loadKDString("字段引用失效", "WfModelJudgeSync_3", "bos-nocode-formplugin");
            }
            leftDataType = VariableHelper.getVarType(variable);
            leftCaption = VariableHelper.getVarTitle(variable);
            leftDatacOption = (Map<String, Object>) variable.get("option");
        }
        //只有必须要填值的操作符才进行合法性检查
        if (!mustHasValue(filter)) {
            return null;
        }
        JSONObject variable = null;
        //右变量值不能为空
        if (StringUtils.isBlank(filter.getValue())
                || "[]".equalsIgnoreCase(filter.getValue())) {
            return ResManager.loadKDString("判断条件不完整", "WfModelJudgeSync_2", "bos-nocode-formplugin");
        }
        //判断变量处理完整后才处理右变量的合法性与兼容性
        String rightDataType = null;
        //右字段的选项
        Map<String, Object> rightDatacOption = null;
        String rightCaption = null;

        // Audit-number fields must hold a JSON list whose first entry's fieldValue is one of the
        // values in the variable's option valueItems.
        if (filter.getFieldName().startsWith("${proc.Proc") && filter.getFieldName().endsWith("AuditNumber}")) {
            variable = VariableHelper.findVariable(node.getId(), filter.getFieldName(), ctx.getVariables(), ncMetaData, ctx);
            List<String> valueList = Optional.ofNullable(variable).map(e -> e.getJSONObject("option"))
                    .map(e -> e.getJSONArray("valueItems")).map(e ->  e.stream()
                            .map(JSONObject.class::cast).map(v -> v.getString("value"))
                            .collect(Collectors.toList())).orElseGet(ArrayList::new);
            List<Map<String, Object>> values = SerializationUtils.fromJsonStringToList(filter.getValue(), Map.class);
            if (CollectionUtils.isEmpty(values)) {
                return ResManager.loadKDString("判断条件不完整", "WfModelJudgeSync_2", "bos-nocode-formplugin");
            }
            String fieldValue = (String) values.get(0).get("fieldValue");
            // For example, with valueItems values 1 and 2, a value of [{"fieldValue":"3"}] is
            // incomplete; if the variable is not found, the list is empty and every value fails.
            if (!valueList.contains(fieldValue)) {
                return ResManager.loadKDString("判断条件不完整", "WfModelJudgeSync_2", "bos-nocode-formplugin");
            }
        }

        Matcher mValue = WfConsts.varPattern.matcher(filter.getValue());
        // Right-side references are resolved the same way as the left; a plain literal value
        // leaves rightDataType null.
        while (mValue.find()) {
            String varStr = mValue.group();
            variable = VariableHelper.findVariable(node.getId(), varStr, ctx.getVariables(), ncMetaData, ctx);
            if (variable == null || variable.isEmpty()) {
                return ResManager.loadKDString("字段值引用失效", "WfModelJudgeSync_4", "bos-nocode-formplugin");
            }
            rightDataType = VariableHelper.getVarType(variable);
            rightCaption = VariableHelper.getVarTitle(variable);
            rightDatacOption = (Map<String, Object>) variable.get("option");
        }
        //校验左右表达式不相同的兼容性
        if (leftDataType != null && rightDataType != null) {
            if (NcEntityTypeUtil.isRefBill(leftDataType)) {
                if (!NcEntityTypeUtil.isTypeCanCompare2RefBill(rightDataType,
                        leftDataType, rightDatacOption, leftDatacOption)) {
                    //左右两边数据类型不匹配
                    return ResManager.loadKDString("左右两边数据类型不匹配", "WfModelJudgeSync_5",
                            "bos-nocode-formplugin");
                }
            }
        }
        // The date-range check runs last, with the condition label as the caption for its message.
        String sError = DataRangeCompareUtil.isFilterValueValid2DateRange(filter, ResManager.loadKDString("判断条件", "WfModelJudgeSync_6", "bos-nocode-formplugin"));
        if (StringUtils.isNotBlank(sError)) {
            return sError;
        }
        return null;
    }

    /*
     * 操作符是否是必须要填值的操作符
     */
    private boolean mustHasValue(FilterItem filter) {
        // Six compare types need no value: empty, not empty, current user, current user's org, and
        // the negations of the last two.
        return !(CompareTypeEnum.EMPTY.getId().equalsIgnoreCase(filter.getCompareType())
                || CompareTypeEnum.NOT_EMPTY.getId().equalsIgnoreCase(filter.getCompareType())
                || CompareTypeEnum.CUR_USER.getId().equalsIgnoreCase(filter.getCompareType())
                || CompareTypeEnum.NOT_CUR_USER.getId().equalsIgnoreCase(filter.getCompareType())
                || CompareTypeEnum.CUR_USER_ORG.getId().equalsIgnoreCase(filter.getCompareType())
                || CompareTypeEnum.NOT_CUR_USER_ORG.getId().equalsIgnoreCase(filter.getCompareType()));
    }
}
