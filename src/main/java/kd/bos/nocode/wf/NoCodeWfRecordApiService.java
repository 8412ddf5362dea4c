/*
 * Groups the approval records that the workflow service returns for one form record by process
 * instance id. A LinkedHashMap keeps the instances in the order they first appear, and each list
 * keeps the order of the records.
 */
package kd.bos.nocode.wf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

/**
 * 无代码流程审批记录服务
 */
public class NoCodeWfRecordApiService {

    /**
     * 查询表单记录的审批记录，按流程实例id分组，组内保持审批的先后顺序
     *
     * @param entityId 表单标识
     * @param pkId     记录id
     * @return 流程实例id -> 审批记录
     */
    public Map<Long, List<ApprovalRecord>> getApprovalRecords(String entityId, String pkId) {
        Map<Long, List<ApprovalRecord>> recordMap = new LinkedHashMap<>();
        for (Map<String, Object> item : NoCodeWorkflowServiceHelper.getApprovalRecords(entityId, pkId)) {
            ApprovalRecord record = new ApprovalRecord();
            record.setNodeId((String) item.get("nodeId"));
            record.setFlowChartStatus((String) item.get("flowChartStatus"));
            // The id is read through Number, so an Integer or a Long value both work. A missing id
            // throws a NullPointerException.
            Long procInstId = ((Number) item.get("procInstId")).longValue();
            // The list is created on an instance's first record, and later records of that
            // instance are appended to it.
            recordMap.computeIfAbsent(procInstId, k -> new ArrayList<>()).add(record);
        }
        return recordMap;
    }
}
