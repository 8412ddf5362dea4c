/*
 * Builds workflow variables from the output macro of a query-data node and checks that node's
 * settings for errors. genVars starts from the base class's variables, then adds one variable per
 * non-empty macro item, with the item's option map taken from the matching output parameter.
 * Depending on the query mode, it expands the item's children from a form or an API. genErrors
 * first requires a name, then checks by query mode: filter, API or related field. Each check
 * resolves form ids, fields and variables through NcEntityTypeUtil, OpenApiUtil and VariableHelper
 * against the designer context and metadata held by the base class.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.util.DataRangeCompareUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.OpenApiUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * 查询单据生成变量、校验节点合法性
 */
public class WfModelQueryDataSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeQueryData> {

    /**
     * Keeps no state of its own; the context, sync event and both metadata versions go to the base
     * class, which the variable and error checks below read.
     */
    public WfModelQueryDataSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData,
        NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genVars(NoCodeWfNodeQueryData node, JSONArray fieldVars) {
        // The base class adds its variables first, then this method appends the macro-based ones
        // to the same array. If getMacroByNode finds no macro, only the base variables remain.
        super.genVars(node, fieldVars);
        NodeMacro macro = getMacroByNode(node);
        if (macro != null) {
            // In API mode only the QueryDataSet item gets child expansion, built from the node's
            // API id rather than a form's fields.
            if (WfConsts.QueryModeEnum.byapi == node.getQueryModel()) {
                for (MacroItem item : macro.getItems()) {
                    if (isEmptyMacroItem(item)) {
                        continue;
                    }
                    // The option map comes from the first output parameter whose number matches
                    // the item number, ignoring case; with no match a new empty map is used. When
                    // a match exists, the puts below write into the map that the output parameter
                    // returned.
                    Map<String, Object> option = node.getOutParams().stream()
                        .filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber())).map(p -> p.getOption())
                        .findFirst().orElseGet(HashMap::new);
                    // 扩展成 查询结果
                    if (isQueryResultMacro(item)) {
                        option.put("valueItems", WfConsts.QueryResultEnum.getItems());
                        option.put("isResult", true);
                    }
                    // The reference expression joins macro number and item number; for example,
                    // macro "m1" with item "QueryDataSet" gives "${proc.m1.QueryDataSet}".
                    String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
                    if ("QueryDataSet".equalsIgnoreCase(item.getNumber())) {
                        // getFormId resolves the form from the API id in this mode, so the
                        // expansion knows which form's fields the API returns.
                        String formId = getFormId(node);
                        expendChildrenToMultiByApi(option, node.getApiId(), formId, value, false);
                    }
                    // The caption depends on both the data type and the option map, so it must be
                    // computed after the option has been filled in above.
                    String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
                    addVar(NcEntityTypeUtil.getDataTitle(dataTypeCaption, item.getName()), value, item.getDataType(),
                        option,
                        fieldVars, node);
                }
            } else {
                // Filter mode and related-field mode share this branch. Besides QueryDataSet,
                // items typed as single or multi-value related forms are also expanded.
                for (MacroItem item : macro.getItems()) {
                    if (isEmptyMacroItem(item)) {
                        continue;
                    }
                    Map<String, Object> option = node.getOutParams().stream()
                        .filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber())).map(p -> p.getOption())
                        .findFirst().orElseGet(HashMap::new);
                    // 扩展成 查询结果
                    if (isQueryResultMacro(item)) {
                        option.put("valueItems", WfConsts.QueryResultEnum.getItems());
                        option.put("isResult", true);
                    }
                    String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
                    // QueryDataSet is checked first, so a QueryDataSet item is never expanded as a
                    // related form even if its type would match.
                    if ("QueryDataSet".equalsIgnoreCase(item.getNumber())) {
                        String formId = getFormId(node);
                        expendChildrenToMultiRefBill(option, formId, value, false);
                    } else if (NcEntityTypeUtil.isMultiRefBill(item.getDataType(), option)) { // 多值关联表单
                        // The target form comes from the option's billEntityId. Child paths are
                        // built on the value with an id appended by WfUtils.appendId, while the
                        // item's own variable at the end of the loop keeps the plain value.
                        String formId = (String)option.get("billEntityId");
                        String newValue = WfUtils.appendId(value);
                        // 关联表单的本身变量需要id
                        expendChildrenToMultiRefBill(option, formId, newValue, true);
                    } else if (NcEntityTypeUtil.isRefBill(item.getDataType())) { // 关联表单
                        String formId = (String)option.get("billEntityId");
                        String newValue = WfUtils.appendId(value);
                        expendChildrenToSimpleRefBill(option, formId, newValue, false);
                    }
                    String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
                    addVar(NcEntityTypeUtil.getDataTitle(dataTypeCaption, item.getName()), value, item.getDataType(),
                        option,
                        fieldVars, node);
                }
            }
        }
    }

    private static boolean isQueryResultMacro(MacroItem item) {
        return "QueryResult".equalsIgnoreCase(item.getNumber());
    }

    /**
     * Node-level errors are collected in order, with no early return: a blank name, then the
     * checks for the node's query mode. Any mode other than byfilter or byapi, including a null
     * mode, is checked as a related-field query.
     */
    @Override
    protected void genErrors(NoCodeWfNodeQueryData node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", ResManager.loadKDString("名称", "WfModelQueryDataSync_0", "bos-nocode-formplugin"),
                errors);
        }
        if (WfConsts.QueryModeEnum.byfilter == node.getQueryModel()) { // 按筛选条件查询
            genErrorByFilter(node, errors);
        } else if (WfConsts.QueryModeEnum.byapi == node.getQueryModel()) { // 按API查询
            genErrorByApi(node, errors);
        } else { // 按关联字段查询
            genErrorByRela(node, errors);
        }
    }

    private void genErrorByFilter(NoCodeWfNodeQueryData node, JSONArray errors) {
        String formId = node.getFormId();
        if (StringUtils.isBlank(formId)) {
            addRequiredErr("formId",
                ResManager.loadKDString("查找表单", "WfModelQueryDataSync_1", "bos-nocode-formplugin"), errors);
        }
        // The existence check runs only for a non-blank form id. The else-if means the cross-app
        // authorization check runs only when that existence error was not added, which includes
        // the blank-id case.
        if (StringUtils.isNotBlank(formId) && !NcEntityTypeUtil.isFormExist(node.getFormId())) {
            addErr("error",
                ResManager.loadKDString("关联表单不存在", "WfModelQueryDataSync_2", "bos-nocode-formplugin"), "formId",
                errors);
        } else if (!NoCodePermHelper.checkPublishEnt(ctx.getAppId(), node.getFormId())) {
            addErr("error",
                ResManager.loadKDString("跨应用表单未授权", "WfModelQueryDataSync_3", "bos-nocode-formplugin"), "formId",
                errors);
        }
        // The filter is validated even when the form errors above were added, so one pass can
        // report both a form error and a filter error.
        String filterValid = isFilterValid(node);
        if (StringUtils.isNotBlank(filterValid)) {
            addErr("error", filterValid, "filter", errors);
        }
    }

    /**
     * The API id is required under the same caption resource as the form field. The existence
     * check runs only for a non-blank id.
     */
    private void genErrorByApi(NoCodeWfNodeQueryData node, JSONArray errors) {
        String apiId = node.getApiId();
        if (StringUtils.isBlank(apiId)) {
            addRequiredErr("apiId",
                ResManager.loadKDString("查找表单", "WfModelQueryDataSync_1", "bos-nocode-formplugin"), errors);
        }
        if (StringUtils.isNotBlank(apiId) && !OpenApiUtil.isApiExist(apiId)) {
            addErr("error",
                ResManager.loadKDString("关联Api不存在", "WfModelQueryDataSync_4", "bos-nocode-formplugin"), "apiId",
                errors);
        }
        String filterValid = isFilterValidForApi(node);
        if (StringUtils.isNotBlank(filterValid)) {
            addErr("error", filterValid, "apiFilter", errors);
        }
    }

    /**
     * The else-if chain adds at most one error for refbillField: blank, then not resolvable as a
     * variable for this node, then an assignee variable.
     */
    private void genErrorByRela(NoCodeWfNodeQueryData node, JSONArray errors) {
        String refbillField = node.getRefbillField();
        if (StringUtils.isBlank(refbillField)) {
            addRequiredErr("refbillField",
                ResManager.loadKDString("选择关联表单", "WfModelQueryDataSync_5", "bos-nocode-formplugin"), errors);
        } else if (VariableHelper.findVariable(node.getId(), refbillField, variables, ncMetaData, ctx) == null) {
            addErr("error",
                ResManager.loadKDString("关联表单引用失效", "WfModelQueryDataSync_6", "bos-nocode-formplugin"),
                "refbillField", errors);
        } else if (VariableHelper.isAssigneeVar(refbillField)) {
            addErr("error",
                ResManager.loadKDString("关联表单引用非法", "WfModelQueryDataSync_7", "bos-nocode-formplugin"),
                "refbillField", errors);
        }
        // The related form id is checked separately, so a stale related form adds a second error
        // on refbillField even when the field reference itself resolves.
        if (StringUtils.isNotBlank(node.getRefBillFormId())) {
            String relaFormId = node.getRefBillFormId();
            if (StringUtils.isBlank(relaFormId) || !NcEntityTypeUtil.isFormExist(relaFormId)) {
                addErr("error",
                    ResManager.loadKDString("关联表单不存在", "WfModelQueryDataSync_2", "bos-nocode-formplugin"),
                    "refbillField", errors);
            }
        }
    }

    /**
     * Returns the message of the first failing filter item, or null when every item passes; a null
     * or empty filter list counts as valid.
     */
    private String isFilterValid(NoCodeWfNodeQueryData node) {
        List<FilterItem> filters = node.getFilter();
        logger.debug("流程模型filters: {}", SerializationUtils.toJsonString(filters));
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        for (FilterItem filter : filters) {
            if (StringUtils.isBlank(filter.getCompareType()) || StringUtils.isBlank(filter.getFieldName())) {
                return ResManager.loadKDString("筛选条件不完整", "WfModelQueryDataSync_8", "bos-nocode-formplugin");
            }
            String filterValueValid = isFilterValueValid(filter, node);
            if (StringUtils.isNotBlank(filterValueValid)) {
                return filterValueValid;
            }
        }
        return null;
    }

    /**
     * The left side is the filter field on the main entity type of the node's form. If that type
     * cannot be loaded, the left type becomes "unknown", the field lookup is skipped and no
     * related-form type check applies.
     */
    private String isFilterValueValid(FilterItem filter, NoCodeWfNodeQueryData node) {
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(node.getFormId());
        String leftDataType;
        String leftCaption = null;
        Map<String, Object> leftDatacOption = new HashMap<>(1);
        if (Objects.isNull(dt)) {
            leftDataType = "unknown";
        } else {
            IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, filter.getFieldName());
            if (Objects.isNull(property)) {
                return ResManager.loadKDString("字段引用失效", "WfModelQueryDataSync_9", "bos-nocode-formplugin");
            }
            leftDataType = NcEntityTypeUtil.getDataType(property);
            leftCaption = property.getDisplayName().toString();
            // For a related-form field, its target form id goes into the left option so the
            // comparison check can match it against the right-hand variable's option.
            if (property instanceof INoCodeRefBillProp) {
                leftDatacOption.put("billEntityId", ((INoCodeRefBillProp)property).getBillEntityId());
            }
        }
        // Compare types that need no operand, such as empty or current user, stop here before any
        // value check. A value of "[]" counts as blank, like an empty selection.
        if (!mustHasValue(filter)) {
            return null; // 比较符判断为不为空时,不用校验值
        } else if (StringUtils.isBlank(filter.getValue()) || "[]".equalsIgnoreCase(filter.getValue())) {
            return ResManager.loadKDString("筛选条件不完整", "WfModelQueryDataSync_8", "bos-nocode-formplugin");
        }
        String sError = null;
        // Every variable reference that varPattern finds in the value must resolve for this node;
        // the first that resolves to null or an empty object ends the check.
        Matcher m = WfConsts.varPattern.matcher(filter.getValue());
        while (m.find()) {
            String varStr = m.group();
            JSONObject variable = VariableHelper.findVariable(node.getId(), varStr, ctx.getVariables(), ncMetaData, ctx);
            if (variable == null || variable.isEmpty()) {
                return ResManager.loadKDString("字段值引用失效", "WfModelQueryDataSync_10", "bos-nocode-formplugin");
            }
            String rightDataType = VariableHelper.getVarType(variable);
            Map<String, Object> rightDatacOption = (Map<String, Object>)variable.get("option");
            // Right-hand types are compared only when the left field is a related form; for other
            // left types, any resolved variable is accepted.
            if (NcEntityTypeUtil.isRefBill(leftDataType)
                && !NcEntityTypeUtil.isTypeCanCompare2RefBill(rightDataType, leftDataType, rightDatacOption,
                    leftDatacOption)) {
                return ResManager.loadKDString("左右两边数据类型不匹配", "WfModelQueryDataSync_11", "bos-nocode-formplugin");
            }
        }
        // Once all variables resolve, the date-range check gives the final result: null or its
        // message.
        sError = DataRangeCompareUtil.isFilterValueValid2DateRange(filter,
            ResManager.loadKDString("筛选条件", "WfModelQueryDataSync_12", "bos-nocode-formplugin"));
        return sError;
    }

    /**
     * True for every compare type except the six that need no operand: empty, not empty, and the
     * current-user and current-user-organization checks with their negations.
     */
    private boolean mustHasValue(FilterItem filter) {
        return !CompareTypeEnum.EMPTY.getId().equalsIgnoreCase(filter.getCompareType())
            && !CompareTypeEnum.NOT_EMPTY.getId().equalsIgnoreCase(filter.getCompareType())
            && !CompareTypeEnum.CUR_USER.getId().equalsIgnoreCase(filter.getCompareType())
            && !CompareTypeEnum.NOT_CUR_USER.getId().equalsIgnoreCase(filter.getCompareType())
            && !CompareTypeEnum.CUR_USER_ORG.getId().equalsIgnoreCase(filter.getCompareType())
            && !CompareTypeEnum.NOT_CUR_USER_ORG.getId().equalsIgnoreCase(filter.getCompareType());
    }

    /**
     * Required API input parameters are checked before the null check on the filter list, so a
     * required parameter is reported even when no filter exists.
     */
    private String isFilterValidForApi(NoCodeWfNodeQueryData node) {
        List<FilterItem> filters = node.getApiFilter();
        List<ShowColumnInfo> openApiInParams = OpenApiUtil.getOpenApiInParams(node.getApiId(), false);
        String filterMustInputForApi = isFilterMustInputForApi(filters, node, openApiInParams);
        if (StringUtils.isNotBlank(filterMustInputForApi)) {
            return filterMustInputForApi;
        }
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        for (FilterItem filter : filters) {
            if (StringUtils.isBlank(filter.getCompareType()) || StringUtils.isBlank(filter.getFieldName())) {
                return ResManager.loadKDString("筛选条件不完整", "WfModelQueryDataSync_8", "bos-nocode-formplugin");
            }
            String filterValueValid = isFilterValueValidForApi(filter, node);
            if (StringUtils.isNotBlank(filterValueValid)) {
                return filterValueValid;
            }
        }
        return null;
    }

    /**
     * Same flow as the form filter check, but only blank values and unresolved variable references
     * are rejected, and no date-range check follows, so a passing filter returns null.
     */
    private String isFilterValueValidForApi(FilterItem filter, NoCodeWfNodeQueryData node) {
        if (!mustHasValue(filter)) {
            return null; // 比较符判断为不为空时,不用校验值
        } else if (StringUtils.isBlank(filter.getValue()) || "[]".equalsIgnoreCase(filter.getValue())) {
            return ResManager.loadKDString("筛选条件不完整", "WfModelQueryDataSync_8", "bos-nocode-formplugin");
        }
        String sError = null;
        Matcher m = WfConsts.varPattern.matcher(filter.getValue());
        while (m.find()) {
            String varStr = m.group();
            JSONObject variable = VariableHelper.findVariable(node.getId(), varStr, ctx.getVariables(), ncMetaData, ctx);
            if (variable == null || variable.isEmpty()) {
                return ResManager.loadKDString("字段值引用失效", "WfModelQueryDataSync_10", "bos-nocode-formplugin");
            }
            // apiFilter 不校验左右数据类型
        }
        return sError;
    }

    /**
     * A parameter counts as required when its mustInput option parses as true, ignoring case. It
     * is satisfied by any filter whose field name equals the parameter id, ignoring case, and
     * whose value is non-null; an empty string still satisfies it. The message for the first
     * unsatisfied parameter is returned, with its caption filled in.
     */
    private String isFilterMustInputForApi(List<FilterItem> filters, NoCodeWfNodeQueryData node,
        List<ShowColumnInfo> openApiInParams) {
        if (openApiInParams == null || openApiInParams.isEmpty()) {
            return null;
        }
        for (ShowColumnInfo openApiInParam : openApiInParams) {
            Object mustInputObj = openApiInParam.getOption().get("mustInput");
            if (mustInputObj == null || !Boolean.parseBoolean(mustInputObj.toString())) {
                continue;
            }
            boolean exist = filters != null && !filters.isEmpty() && filters.stream().anyMatch(
                f -> f.getFieldName() != null && f.getFieldName().equalsIgnoreCase(openApiInParam.getId())
                    && f.getValue() != null);
            if (!exist) {
                return ResManager.loadKDString("[%s]是必录的参数，请选择参数", "WfModelQueryDataSync_13",
                    "bos-nocode-formplugin", openApiInParam.getCaption());
            }
        }
        return null;
    }

    /**
     * Chooses the form by query mode: the node's form id for filter mode, the API's form for API
     * mode, otherwise the form of the variable named by refbillField, looked up among the context
     * variables.
     */
    private String getFormId(NoCodeWfNodeQueryData node) {
        if (WfConsts.QueryModeEnum.byfilter == node.getQueryModel()) {
            return node.getFormId();
        } else if (WfConsts.QueryModeEnum.byapi == node.getQueryModel()) {
            return OpenApiUtil.getFormIdByApiId(node.getApiId());
        } else {
            return VariableHelper.getFormIdFromRefbillVariable(node.getId(), node.getRefbillField(), ctx.getVariables(),
                ncMetaData, ctx);
        }
    }
}
