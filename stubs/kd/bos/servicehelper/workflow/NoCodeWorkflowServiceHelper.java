// Stand-in for the host's workflow service. It keeps tasks, process definitions and process
// instances in memory, filled from the seed data of the start (or by a test), and answers from
// them.
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.engine.task.TaskInfo;

public class NoCodeWorkflowServiceHelper {

    private static final Map<Long, TaskInfo> TASKS = new HashMap<>();
    private static final Map<Long, ProcessDefinitionInfo> DEFINITIONS = new HashMap<>();
    private static final Map<Long, JSONObject> INSTANCES = new HashMap<>();
    private static final Map<Long, ProcessModel> MODELS = new LinkedHashMap<>();
    private static final List<JSONObject> APPROVAL_RECORDS = new ArrayList<>();

    /**
     * Fills the service from a seed object with the arrays "tasks", "processDefinitions" and
     * "processInstances" (id, processDefinitionId, businessKey), "processModels" (id, name, number,
     * appId, data: the designer's process map as JSON) and "approvalRecords" (procInstId, nodeId,
     * flowChartStatus; in the order they were made).
     */
    public static void seed(JSONObject workflow) {
        TASKS.clear();
        DEFINITIONS.clear();
        INSTANCES.clear();
        MODELS.clear();
        APPROVAL_RECORDS.clear();
        for (TaskInfo task : list(workflow, "tasks").toJavaList(TaskInfo.class)) {
            TASKS.put(task.getId(), task);
        }
        for (ProcessDefinitionInfo def : list(workflow, "processDefinitions").toJavaList(ProcessDefinitionInfo.class)) {
            DEFINITIONS.put(def.getId(), def);
        }
        for (Object instance : list(workflow, "processInstances")) {
            INSTANCES.put(((JSONObject) instance).getLong("id"), (JSONObject) instance);
        }
        for (ProcessModel model : list(workflow, "processModels").toJavaList(ProcessModel.class)) {
            MODELS.put(model.getId(), model);
        }
        APPROVAL_RECORDS.addAll(list(workflow, "approvalRecords").toJavaList(JSONObject.class));
    }

    private static JSONArray list(JSONObject workflow, String key) {
        JSONArray array = workflow == null ? null : workflow.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    public static TaskInfo findTaskById(long taskId) {
        return TASKS.get(taskId);
    }

    public static ProcessDefinitionInfo getProcessDefinitionInfoById(long procDefId) {
        return DEFINITIONS.get(procDefId);
    }

    public static ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(long procInstId) {
        JSONObject instance = INSTANCES.get(procInstId);
        return instance == null ? null : DEFINITIONS.get(instance.getLong("processDefinitionId"));
    }

    public static String getBusinessKeyByProcessInstanceId(long procInstId) {
        JSONObject instance = INSTANCES.get(procInstId);
        return instance == null ? null : instance.getString("businessKey");
    }

    /**
     * All process models, in the order they were stored.
     */
    public static List<ProcessModel> getProcesses() {
        return new ArrayList<>(MODELS.values());
    }

    /**
     * The approval records of the runs of the form's processes for the business record, each a
     * map of procInstId, nodeId and flowChartStatus.
     */
    public static List<Map<String, Object>> getApprovalRecords(String entityId, String businessKey) {
        return APPROVAL_RECORDS.stream().filter(record -> {
            JSONObject instance = INSTANCES.get(record.getLong("procInstId"));
            ProcessDefinitionInfo def = instance == null ? null : DEFINITIONS.get(instance.getLong("processDefinitionId"));
            return def != null && entityId != null && entityId.equals(def.getEntityId())
                    && businessKey != null && businessKey.equals(instance.getString("businessKey"));
        }).map(record -> (Map<String, Object>) new HashMap<>(record)).collect(Collectors.toList());
    }
}
