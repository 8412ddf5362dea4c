/*
 * Describes an update-record node: an automatic micro-service node that names the form being
 * changed, the node (refNodeId) whose record it changes, a triggerProcess setting and the field
 * settings. Its target form is formId as given, with no prefix stripping like the start node does.
 * The caption is looked up by that id.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.info.UpdateSettingItem;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 修改记录节点：修改所引用节点的表单记录
 */
public class NoCodeWfNodeUpdateBill extends NoCodeWfNodeAutoMicroSrv implements IHasFormId, IHasTriggerProcess {

    private String formId;
    private String refNodeId;
    private String triggerProcess;
    private List<UpdateSettingItem> setting = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getRefNodeId() {
        return refNodeId;
    }

    public void setRefNodeId(String refNodeId) {
        this.refNodeId = refNodeId;
    }

    public String getTriggerProcess() {
        return triggerProcess;
    }

    public void setTriggerProcess(String triggerProcess) {
        this.triggerProcess = triggerProcess;
    }

    public List<UpdateSettingItem> getSetting() {
        return setting;
    }

    public void setSetting(List<UpdateSettingItem> setting) {
        this.setting = setting;
    }

    /**
     * Kept out of the JSON because it only repeats formId.
     */
    @JSONField(serialize = false)
    @Override
    public String getTargetFormId() {
        return formId;
    }

    @JSONField(serialize = false)
    @Override
    public String getTargetFormCaption() {
        // Looks the caption up on every call; formId may be null if it was never set.
        return NcEntityTypeUtil.getFormCaption(getTargetFormId());
    }

}
