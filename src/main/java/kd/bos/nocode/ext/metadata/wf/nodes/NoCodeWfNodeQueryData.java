/*
 * Describes a query node: an automatic micro-service node that finds records in one of three ways
 * chosen by queryModel. It can query by a filter on formId, by an API whose form is looked up from
 * apiId, or through a relation field whose form is refBillFormId. When the target form is worked
 * out, only the field of the chosen mode is read and the others are ignored. The caption is then
 * looked up by that target id.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.OpenApiUtil;

/**
 * 查询记录节点：按筛选条件、按API或按关联字段查询
 */
public class NoCodeWfNodeQueryData extends NoCodeWfNodeAutoMicroSrv implements IHasFormId {

    /**
     * Null, or any value other than byfilter and byapi, falls to the relation-field branch of
     * getTargetFormId.
     */
    private WfConsts.QueryModeEnum queryModel;
    private String formId;
    private String apiId;
    private String refbillField;
    private String refBillFormId;
    /**
     * Both filter lists start empty rather than null.
     */
    private List<FilterItem> filter = new ArrayList<>();
    private List<FilterItem> apiFilter = new ArrayList<>();

    public WfConsts.QueryModeEnum getQueryModel() {
        return queryModel;
    }

    public void setQueryModel(WfConsts.QueryModeEnum queryModel) {
        this.queryModel = queryModel;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getRefbillField() {
        return refbillField;
    }

    public void setRefbillField(String refbillField) {
        this.refbillField = refbillField;
    }

    public String getRefBillFormId() {
        return refBillFormId;
    }

    public void setRefBillFormId(String refBillFormId) {
        this.refBillFormId = refBillFormId;
    }

    public List<FilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<FilterItem> filter) {
        this.filter = filter;
    }

    public List<FilterItem> getApiFilter() {
        return apiFilter;
    }

    public void setApiFilter(List<FilterItem> apiFilter) {
        this.apiFilter = apiFilter;
    }

    /**
     * The form queried: the form of the filter, the form of the API, or the form the relation field
     * refers to; "" when not set.
     */
    @JSONField(serialize = false)
    @Override
    public String getTargetFormId() {
        String targetFormId;
        if (queryModel == WfConsts.QueryModeEnum.byfilter) {
            targetFormId = formId;
        } else if (queryModel == WfConsts.QueryModeEnum.byapi) {
            // Asks the open-API metadata for the form of apiId on every call, so the result
            // follows the API's current form.
            targetFormId = OpenApiUtil.getFormIdByApiId(apiId);
        } else {
            targetFormId = refBillFormId;
        }
        // A null from any branch becomes "", so a byfilter node with no formId, or a
        // relation-field node with no refBillFormId, yields "" and never null.
        return targetFormId == null ? "" : targetFormId;
    }

    @JSONField(serialize = false)
    @Override
    public String getTargetFormCaption() {
        // Uses the derived id, so an unset form passes "" to the caption lookup.
        return NcEntityTypeUtil.getFormCaption(getTargetFormId());
    }

}
