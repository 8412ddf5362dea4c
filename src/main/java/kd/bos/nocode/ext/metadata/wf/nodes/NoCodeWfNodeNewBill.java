/*
 * Describes an add-record node: an automatic micro-service node that names the form to add to, how
 * records are added, a value to loop by, a triggerProcess setting and the field settings. As an
 * IHasFormId it reports formId unchanged as its target form. Its caption is looked up from the
 * form metadata by that id.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.info.NewSettingItem;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 新增记录节点；输出参数是所新增表单的字段
 */
public class NoCodeWfNodeNewBill extends NoCodeWfNodeAutoMicroSrv implements IHasFormId, IHasTriggerProcess {

    private String formId;
    private WfConsts.NewModeEnum newMode;
    private String loopby;
    private String triggerProcess;
    private List<NewSettingItem> setting = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public WfConsts.NewModeEnum getNewMode() {
        return newMode;
    }

    public void setNewMode(WfConsts.NewModeEnum newMode) {
        this.newMode = newMode;
    }

    public String getLoopby() {
        return loopby;
    }

    public void setLoopby(String loopby) {
        this.loopby = loopby;
    }

    public String getTriggerProcess() {
        return triggerProcess;
    }

    public void setTriggerProcess(String triggerProcess) {
        this.triggerProcess = triggerProcess;
    }

    public List<NewSettingItem> getSetting() {
        return setting;
    }

    public void setSetting(List<NewSettingItem> setting) {
        this.setting = setting;
    }

    /**
     * Derived from formId, so it is kept out of the JSON; fastjson would otherwise write this
     * getter as a property of its own.
     */
    @JSONField(serialize = false)
    @Override
    public String getTargetFormId() {
        return formId;
    }

    /**
     * Looks the caption up on every call through the form id, which may be null if formId was
     * never set.
     */
    @JSONField(serialize = false)
    @Override
    public String getTargetFormCaption() {
        return NcEntityTypeUtil.getFormCaption(getTargetFormId());
    }

}
