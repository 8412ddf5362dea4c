/*
 * Describes a record-input node: a participant, inputUser, fills in the record of the node named
 * by refNodeId, and triggerProcess is stored beside it. refFormId is a working value for the
 * designer and is never saved.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;

/**
 * 记录录入节点：录入人填写所引用节点的表单记录
 */
public class NoCodeWfNodeUserInput extends NoCodeWfNode implements IHasTriggerProcess {

    private String refNodeId;
    private ParticipantInfo inputUser;
    private String triggerProcess;
    /**
     * No default, so it is null until something that resolves refNodeId sets it.
     */
    private String refFormId;

    public String getRefNodeId() {
        return refNodeId;
    }

    public void setRefNodeId(String refNodeId) {
        this.refNodeId = refNodeId;
    }

    public ParticipantInfo getInputUser() {
        return inputUser;
    }

    public void setInputUser(ParticipantInfo inputUser) {
        this.inputUser = inputUser;
    }

    public String getTriggerProcess() {
        return triggerProcess;
    }

    public void setTriggerProcess(String triggerProcess) {
        this.triggerProcess = triggerProcess;
    }

    /**
     * The form of the node that refNodeId names, as the participant menu resolved it; not saved.
     */
    @JSONField(serialize = false, deserialize = false)
    public String getRefFormId() {
        return refFormId;
    }

    /**
     * Excluded in both directions, so loading a saved node from JSON never fills refFormId; it has
     * to be set again after each load.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setRefFormId(String refFormId) {
        this.refFormId = refFormId;
    }
}
