package kd.bos.nocode.constant;

/**
 * 流程任务的处理动作
 */
public enum WfTaskActionEnum {
    /**
     * 驳回
     */
    Reject
}
