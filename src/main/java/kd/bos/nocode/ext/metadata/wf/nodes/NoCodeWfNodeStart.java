/*
 * Describes how a process starts: when triggerMode equals the TIME code it runs on a schedule, and
 * otherwise a record of formId triggers it. The schedule is built from start and end times, a loop
 * type, a trigger time and filter conditions. Form ids may carry an app prefix ending in a dot,
 * and the WithoutAppId getters strip it. getTargetFormId uses entityNumber for a timed start and
 * formId otherwise, both without prefix, and the caption is looked up from that result.
 * queryFormId is stored but plays no part in the target form.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.constant.TriggerModeEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.info.TriggerTime;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 开始节点：表单记录触发(formId)或定时触发(queryFormId、entityNumber，按周期和筛选条件)；表单标识可带应用前缀 "&lt;appId&gt;."
 */
public class NoCodeWfNodeStart extends NoCodeWfNode implements IHasFormId {

    private String triggerMode;
    private String formId;
    private String queryFormId;
    private String entityNumber;
    private String startTime;
    private String endTime;
    private String loopType;
    /**
     * A new TriggerTime and an empty list by default, so a fresh node never has a null schedule or
     * filter.
     */
    private TriggerTime triggerTime = new TriggerTime();
    private List<FilterItem> filter = new ArrayList<>();

    public String getTriggerMode() {
        return triggerMode;
    }

    public void setTriggerMode(String triggerMode) {
        this.triggerMode = triggerMode;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getQueryFormId() {
        return queryFormId;
    }

    public void setQueryFormId(String queryFormId) {
        this.queryFormId = queryFormId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getLoopType() {
        return loopType;
    }

    public void setLoopType(String loopType) {
        this.loopType = loopType;
    }

    public TriggerTime getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(TriggerTime triggerTime) {
        this.triggerTime = triggerTime;
    }

    public List<FilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<FilterItem> filter) {
        this.filter = filter;
    }

    /**
     * Kept out of the JSON because it is derived from formId.
     */
    @JSONField(serialize = false)
    public String getFormIdWithoutAppId() {
        return withoutAppId(formId);
    }

    @JSONField(serialize = false)
    public String getEntityNumberWithoutAppId() {
        return withoutAppId(entityNumber);
    }

    private static String withoutAppId(String id) {
        // Keeps the text after the last dot, so "app1.bill" gives "bill". An id with no dot comes
        // back whole, because lastIndexOf returns -1 and substring then starts at 0. Null stays
        // null.
        return id == null ? null : id.substring(id.lastIndexOf('.') + 1);
    }

    /**
     * The form whose record the process runs on: the queried form of a timed start, else the
     * triggering form.
     */
    @JSONField(serialize = false)
    @Override
    public String getTargetFormId() {
        // Calls equals on the enum's code, so a null triggerMode is simply not timed and falls
        // back to the stripped formId.
        return TriggerModeEnum.TIME.getCode().equals(triggerMode) ? getEntityNumberWithoutAppId() : getFormIdWithoutAppId();
    }

    @JSONField(serialize = false)
    @Override
    public String getTargetFormCaption() {
        return NcEntityTypeUtil.getFormCaption(getTargetFormId());
    }

}
