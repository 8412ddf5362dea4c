/*
 * Describes a notify node that holds who receives the notice and what it says.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;

/**
 * 通知节点
 */
public class NoCodeWfNodeNotify extends NoCodeWfNode {

    /**
     * Neither field has a default, so both are null until their setters run.
     */
    private ParticipantInfo receiver;
    private String content;

    public ParticipantInfo getReceiver() {
        return receiver;
    }

    public void setReceiver(ParticipantInfo receiver) {
        this.receiver = receiver;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
