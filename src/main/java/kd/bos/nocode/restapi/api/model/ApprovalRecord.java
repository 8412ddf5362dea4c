/*
 * Mutable bean pairing a process node's id with its status on the flow chart; both stay null until
 * set.
 */
package kd.bos.nocode.restapi.api.model;

/**
 * 流程审批记录：处理的节点及其在流程图上的状态
 */
public class ApprovalRecord {

    private String nodeId;

    private String flowChartStatus;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getFlowChartStatus() {
        return flowChartStatus;
    }

    public void setFlowChartStatus(String flowChartStatus) {
        this.flowChartStatus = flowChartStatus;
    }
}
