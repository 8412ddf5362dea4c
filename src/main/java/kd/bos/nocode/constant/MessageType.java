package kd.bos.nocode.constant;

/**
 * 推送给前端的消息类型
 */
public enum MessageType {
    /**
     * 待处理的流程任务
     */
    WF_TO_HANDLED_TASK,
    /**
     * 流程通知节点的消息
     */
    WF_MESSAGE_NODE
}
