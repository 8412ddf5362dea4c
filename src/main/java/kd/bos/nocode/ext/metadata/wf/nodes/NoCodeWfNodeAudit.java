/*
 * Holds the settings of an approval node in a no-code process as a plain bean. These are the
 * subject of the task, the message sent to the approver, the participants, and the decisions the
 * approver may choose from. Each property is read and written only through its getter and setter,
 * and none of them is checked.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.MsgItem;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.restapi.api.model.DecisionOption;

/**
 * 审批节点
 */
public class NoCodeWfNodeAudit extends NoCodeWfNode {

    private String taskSubject;
    private MsgItem notifyApproverMsg;
    private ParticipantInfo participant;
    /**
     * Starts as an empty list, so a node built without calling the setter returns an empty list
     * rather than null. The setter can still replace it with null.
     */
    private List<DecisionOption> decisionOptions = new ArrayList<>();

    public String getTaskSubject() {
        return taskSubject;
    }

    public void setTaskSubject(String taskSubject) {
        this.taskSubject = taskSubject;
    }

    public MsgItem getNotifyApproverMsg() {
        return notifyApproverMsg;
    }

    public void setNotifyApproverMsg(MsgItem notifyApproverMsg) {
        this.notifyApproverMsg = notifyApproverMsg;
    }

    public ParticipantInfo getParticipant() {
        return participant;
    }

    public void setParticipant(ParticipantInfo participant) {
        this.participant = participant;
    }

    public List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(List<DecisionOption> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }
}
