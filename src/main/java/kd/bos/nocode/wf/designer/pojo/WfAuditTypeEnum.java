package kd.bos.nocode.wf.designer.pojo;

/**
 * 审批决策项的类型
 */
public enum WfAuditTypeEnum {
    /**
     * 同意
     */
    APPROVE,
    /**
     * 驳回
     */
    REJECT,
    /**
     * 终止流程
     */
    TERMINATE
}
