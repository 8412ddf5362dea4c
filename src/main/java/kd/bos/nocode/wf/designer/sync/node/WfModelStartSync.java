/*
 * Builds the variables and validation errors for a workflow start node, which fires either on a
 * form record or on a schedule. hasVar reports variables only when a form id is set. genVars turns
 * each shown column of the trigger form into a ${model.<id>} variable, adding hidden id variables
 * and child expansions for reference fields. genErrors checks the name and then branches on
 * trigger mode: bill mode validates the form and its cross-app grant, and every other mode
 * validates the query form, the schedule fields and the filter items.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.nocode.constant.LoopTypeEnum;
import kd.bos.nocode.constant.TriggerModeEnum;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.info.TriggerTime;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

import org.apache.commons.collections4.CollectionUtils;

public class WfModelStartSync extends AbstractWfModelSync<NoCodeWfNodeStart> {

    public WfModelStartSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    @Override
    protected boolean hasVar(NoCodeWfNodeStart node) {
        // Only the form id is tested here, even though time-triggered nodes read the entity number
        // in genVars.
        return StringUtils.isNotBlank(node.getFormIdWithoutAppId());
    }

    @Override
    protected void genVars(NoCodeWfNodeStart node, JSONArray fieldVars) {
        String formId ;
        // Time-triggered nodes take their columns from the entity number; any other mode uses the
        // form id, both without the app id.
        if (Objects.equals(node.getTriggerMode(), TriggerModeEnum.TIME.getCode())){
            formId = node.getEntityNumberWithoutAppId();
        }else{
            formId = node.getFormIdWithoutAppId();
        }
        // An unknown form yields no variables rather than an error; missing forms are reported by
        // genErrors instead.
        if (NcEntityTypeUtil.isFormExist(formId)) {
            List<ShowColumnInfo> showColumns = VariableHelper.getShowColumnsIncludePk(formId);
            if (showColumns == null || showColumns.isEmpty()) {
                return;
            }
            for (ShowColumnInfo showColumn : showColumns) {
                // Example: a column with id f1 becomes ${model.f1}.
                String value = String.format("${model.%s}", showColumn.getId());
                boolean multiRefBill = NcEntityTypeUtil.isMultiRefBill(showColumn.getType(), showColumn.getOption());
                // For a multi-reference column, the referenced form's fields are expanded as
                // children of the id-appended value before the column's own variable is added.
                if (multiRefBill) { // 多关联表单
                    String refFormId = (String) showColumn.getOption().get("billEntityId");
                    String newValue = WfUtils.appendId(value);
                    expendChildrenToMultiRefBill(showColumn.getOption(), refFormId, newValue, true);
                }
                addVar(NcEntityTypeUtil.getDataTitle(showColumn.getTypeCaption(), showColumn.getCaption()),
                        value, showColumn.getType(), showColumn.getOption(), fieldVars, node);
                // Reference columns other than the pk column also get a hidden pk-typed variable;
                // column f1 yields ${model.f1.id}.
                if (NcEntityTypeUtil.isRefBill(showColumn.getType()) && !"pk".equalsIgnoreCase(showColumn.getType())) {
                    // 同时添加关联表单的id变量
                    value = String.format("${model.%s}", showColumn.getId() + ".id");
                    // Copying into a new map keeps the visible and multiPk flags out of the
                    // column's own option map.
                    Map<String, Object> newOption = new HashMap<>();
                    newOption.putAll(showColumn.getOption());
                    newOption.put("visible", false);
                    newOption.put("multiPk", multiRefBill);
                    addVar("visible", value, "pk", newOption, fieldVars, node);

                    // Only single references expand children here, under the .id value; multi
                    // references were already expanded above.
                    if (!multiRefBill) {
                        String refFormId = (String) showColumn.getOption().get("billEntityId");
                        expendChildrenToSimpleRefBill(showColumn.getOption(), refFormId, value, false);
                    }
                }
            }
        }
    }

    @Override
    protected void genErrors(NoCodeWfNodeStart node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name",
                    ResManager.loadKDString("名称",
                            "WfModelStartSync_0", "bos-nocode-formplugin"), errors);
        }
        String formId = node.getFormIdWithoutAppId();
        // The bill-mode checks are chained, so only the first failure is reported: blank id, then
        // missing form, then the cross-app grant. The grant check uses the full form id rather
        // than the one without the app id.
        if (Objects.equals(node.getTriggerMode(), TriggerModeEnum.BILL.getCode())){
            if (StringUtils.isBlank(formId)) {
                addRequiredErr("formId",
                        WfConsts.getFireFormName(), errors);
            } else if (!NcEntityTypeUtil.isFormExist(formId)) {
                addErr("error",
                        ResManager.loadKDString("关联表单不存在",
                                "WfModelStartSync_1", "bos-nocode-formplugin"),
                        "formId", errors);
            } else if (!NoCodePermHelper.checkPublishEnt(ctx.getAppId(), node.getFormId())) {
                addErr("error", ResManager.loadKDString("跨应用表单未授权",
                                "WfModelStartSync_2", "bos-nocode-formplugin"),
                        "formId", errors);
            }
        }else{
            String queryFormId = node.getQueryFormId();
            if (StringUtils.isBlank(queryFormId)) {
                addRequiredErr("queryFormId",
                        WfConsts.getNodeStartQueryFormName(), errors);
            } else if (!NcEntityTypeUtil.isFormExist(queryFormId)) {
                addErr("error",
                        ResManager.loadKDString("关联表单不存在",
                                "WfModelStartSync_1", "bos-nocode-formplugin"),
                        "queryFormId", errors);
            }
            if (StringUtils.isEmpty(node.getStartTime())){
                addRequiredErr("startTime",
                        WfConsts.getNodeStartStartTimeName(), errors);
            }
            if (StringUtils.isEmpty(node.getEndTime())) {
                addRequiredErr("endTime",
                        WfConsts.getNodeStartEndTimeName(), errors);
            }
            if (StringUtils.isEmpty(node.getLoopType())){
                addRequiredErr("loopType",
                        WfConsts.getNodeStartLoopTypeName(), errors);
            }
            // A blank loop type falls through to isTriggerTimeEmpty with that same value.
            if (isTriggerTimeEmpty(node.getLoopType(),node.getTriggerTime())){
                addRequiredErr("triggerTime",
                        WfConsts.getNodeStartTriggerTimeName(), errors);
            }
            // At most one filter error is added, carrying the message of the first invalid item.
            String filterValid = isFilterValid(node);
            if (StringUtils.isNotBlank(filterValid)) {
                addErr("error", filterValid, "filter", errors);
            }
        }
    }

    /**
     * Returns null when there are no filters or all pass; otherwise it returns the first error
     * message found. For example, if the first item is complete and the second lacks a compare
     * type, the incomplete-filter message is returned.
     */
    private String isFilterValid(NoCodeWfNodeStart node) {
        List<FilterItem> filters = node.getFilter();
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        for (FilterItem filter : filters) {
            if (StringUtils.isBlank(filter.getCompareType()) || StringUtils.isBlank(filter.getFieldName())) {
                return ResManager.loadKDString("筛选条件不完整",
                        "WfModelStartSync_3", "bos-nocode-formplugin");
            }

            String filterValueValid = isFilterValueValid(filter, node);
            if (StringUtils.isNotBlank(filterValueValid)) {
                return filterValueValid;
            }
        }
        return null;
    }

    private String isFilterValueValid(FilterItem filter, NoCodeWfNodeStart node) {
        // Fields are looked up on the main entity of the node's form id, not the query form id; if
        // that entity type cannot be found, the value check is skipped and the item passes.
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(node.getFormId());
        if (Objects.isNull(dt)) {
            return null;
        }
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, filter.getFieldName());
        if (Objects.isNull(property)) {
            return ResManager.loadKDString("字段引用失效",
                    "WfModelStartSync_4", "bos-nocode-formplugin");
        }
        // Compare types that need no operand pass once the field is known to exist.
        if (!mustHasValue(filter)) {
            return null;
        }
        // An empty JSON array string counts as missing, just like a blank value.
        if (StringUtils.isBlank(filter.getValue()) || "[]".equalsIgnoreCase(filter.getValue())) {
            return ResManager.loadKDString("筛选条件不完整",
                    "WfModelStartSync_3", "bos-nocode-formplugin");
        }
        return null;
    }

    /**
     * False for the empty, not-empty, current-user and current-user-org comparisons and their
     * negations, matched case-insensitively; every other compare type requires a value.
     */
    private boolean mustHasValue(FilterItem filter) {
        return !CompareTypeEnum.EMPTY.getId().equalsIgnoreCase(filter.getCompareType()) &&
                !CompareTypeEnum.NOT_EMPTY.getId().equalsIgnoreCase(filter.getCompareType())
                && !CompareTypeEnum.CUR_USER.getId().equalsIgnoreCase(filter.getCompareType())
                && !CompareTypeEnum.NOT_CUR_USER.getId().equalsIgnoreCase(filter.getCompareType())
                && !CompareTypeEnum.CUR_USER_ORG.getId().equalsIgnoreCase(filter.getCompareType())
                && !CompareTypeEnum.NOT_CUR_USER_ORG.getId().equalsIgnoreCase(filter.getCompareType());
    }

    /**
     * triggerTime is read without a null check. When both date and time are empty, the result is
     * true for every loop type; otherwise DAY needs only a time, and WEEK, MONTH and YEAR need
     * both. For example, WEEK with time 09:00 and no dates gives true. Any other loop type is
     * never reported as empty.
     */
    private boolean isTriggerTimeEmpty(String loopType, TriggerTime triggerTime){
        List<String> date = triggerTime.getDate();
        String time = triggerTime.getTime();
        if (CollectionUtils.isEmpty(date) && StringUtils.isEmpty(time)) {
            return true;
        }
        LoopTypeEnum code = LoopTypeEnum.getByCode(loopType);
        switch (code) {
            case DAY:
                return StringUtils.isEmpty(time);
            case WEEK:
            case MONTH:
            case YEAR:
                return CollectionUtils.isEmpty(date) || StringUtils.isEmpty(time);
            default:
                return false;
        }
    }
}
