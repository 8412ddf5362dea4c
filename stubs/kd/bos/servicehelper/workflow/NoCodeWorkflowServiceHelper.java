// Stand-in for the host's workflow service. It keeps tasks, process definitions and process
// instances in memory, filled from the seed data of the start (or by a test), and answers from
// them.
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.engine.task.TaskInfo;

public class NoCodeWorkflowServiceHelper {

    private static final Map<Long, TaskInfo> TASKS = new HashMap<>();
    private static final Map<Long, ProcessDefinitionInfo> DEFINITIONS = new HashMap<>();
    private static final Map<Long, JSONObject> INSTANCES = new HashMap<>();

    /**
     * Fills the service from a seed object with the arrays "tasks", "processDefinitions" and
     * "processInstances" (id, processDefinitionId, businessKey).
     */
    public static void seed(JSONObject workflow) {
        TASKS.clear();
        DEFINITIONS.clear();
        INSTANCES.clear();
        for (TaskInfo task : list(workflow, "tasks").toJavaList(TaskInfo.class)) {
            TASKS.put(task.getId(), task);
        }
        for (ProcessDefinitionInfo def : list(workflow, "processDefinitions").toJavaList(ProcessDefinitionInfo.class)) {
            DEFINITIONS.put(def.getId(), def);
        }
        for (Object instance : list(workflow, "processInstances")) {
            INSTANCES.put(((JSONObject) instance).getLong("id"), (JSONObject) instance);
        }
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
}
