/*
 * Mutable bean for one decision choice of an approval node. It holds a number, name and audit
 * type, and flags for default choice, required comment, ending the flow and sending a message. It
 * also holds the message and its notify type. Equality and hash code are derived from the fastjson
 * text of the object, so they follow whichever properties fastjson writes.
 */
package kd.bos.nocode.restapi.api.model;

import com.alibaba.fastjson.JSON;

/**
 * 审批节点的决策项
 */
public class DecisionOption {

    private String number;
    private String name;
    private String auditType;
    private boolean defaultDecision;
    private boolean auditMessageMustInput;
    private boolean terminateFlow;
    private boolean sendMessage;
    private String message;
    private String notifyType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public boolean isDefaultDecision() {
        return defaultDecision;
    }

    public void setDefaultDecision(boolean defaultDecision) {
        this.defaultDecision = defaultDecision;
    }

    public boolean isAuditMessageMustInput() {
        return auditMessageMustInput;
    }

    public void setAuditMessageMustInput(boolean auditMessageMustInput) {
        this.auditMessageMustInput = auditMessageMustInput;
    }

    public boolean isTerminateFlow() {
        return terminateFlow;
    }

    public void setTerminateFlow(boolean terminateFlow) {
        this.terminateFlow = terminateFlow;
    }

    public boolean isSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(boolean sendMessage) {
        this.sendMessage = sendMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    /**
     * Two options are equal when all their settings are.
     */
    @Override
    public boolean equals(Object o) {
        // Two options are equal when their JSON texts match. Equal options therefore produce equal
        // text and the same hashCode below.
        return o instanceof DecisionOption && JSON.toJSONString(this).equals(JSON.toJSONString(o));
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares. Changing a setting after the option is put
        // into a hash-based set or map changes its hash.
        return JSON.toJSONString(this).hashCode();
    }
}
