// Stand-in for the host's workflow service. It keeps tasks, process definitions and process
// instances in memory, filled from the seed data of the start (or by a test), and answers from
// them.
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.workflow.api.model.MacroItem;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.api.model.ProcPublishResult;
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
     * The runs started since the seed, each a process instance (id, processDefinitionId,
     * businessKey, triggerType), in the order they were started.
     */
    public static final List<JSONObject> RUNS = new ArrayList<>();
    /**
     * The node types of a no-code process that become user tasks, so that their assignee is kept.
     */
    private static final List<String> USER_TASK_TYPES = Arrays.asList("audit", "userInput");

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
        RUNS.clear();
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

    /**
     * Stores a copy of the model, giving a new one the next free id, and returns its id.
     */
    public static Long saveProcess(ProcessModel model) {
        if (model.getId() == null || model.getId() == 0L) {
            model.setId(MODELS.keySet().stream().mapToLong(Long::longValue).max().orElse(0L) + 1);
        }
        MODELS.put(model.getId(), JSON.parseObject(JSON.toJSONString(model), ProcessModel.class));
        return model.getId();
    }

    public static ProcessModel getProcess(long modelId) {
        ProcessModel model = MODELS.get(modelId);
        return model == null ? null : JSON.parseObject(JSON.toJSONString(model), ProcessModel.class);
    }

    /**
     * The process variables of the saved model's nodes, see {@link #getNodeMacros(String, String)}.
     */
    public static List<NodeMacro> getNodeMacros(long modelId, String type) {
        ProcessModel model = getProcess(modelId);
        return model == null ? new ArrayList<>() : getNodeMacros(model.getData(), type);
    }

    /**
     * The process variables the engine gives the nodes of a process (its "nodes" with id, type, name
     * and outParams): "ExecuteResult" one per node with out params, named by the node id, an item
     * per out param; "NodeName" one per node, "&lt;id&gt;_nodeName"; "Assignee" one per user task,
     * "&lt;id&gt;_assignee".
     */
    public static List<NodeMacro> getNodeMacros(String processData, String type) {
        List<NodeMacro> macros = new ArrayList<>();
        JSONArray nodes = processData == null ? null : JSON.parseObject(processData).getJSONArray("nodes");
        for (JSONObject node : nodes == null ? new ArrayList<JSONObject>() : nodes.toJavaList(JSONObject.class)) {
            NodeMacro macro = new NodeMacro();
            macro.setNodeId(node.getString("id"));
            macro.setName(node.getString("name"));
            JSONArray outParams = node.getJSONArray("outParams");
            if ("ExecuteResult".equals(type) && outParams != null && !outParams.isEmpty()) {
                macro.setNumber(macro.getNodeId());
                for (JSONObject outParam : outParams.toJavaList(JSONObject.class)) {
                    MacroItem item = new MacroItem();
                    item.setNumber(outParam.getString("number"));
                    item.setName(outParam.getString("name"));
                    item.setDataType(outParam.getString("type"));
                    macro.getItems().add(item);
                }
            } else if ("NodeName".equals(type)) {
                macro.setNumber(macro.getNodeId() + "_nodeName");
            } else if ("Assignee".equals(type) && USER_TASK_TYPES.contains(node.getString("type"))) {
                macro.setNumber(macro.getNodeId() + "_assignee");
            } else {
                continue;
            }
            macros.add(macro);
        }
        return macros;
    }

    /**
     * Publishes the saved model as a new process definition with its data. The engine refuses a
     * process whose nodes are not all joined by edges: a node other than the start needs an edge
     * in, one other than the end an edge out; the result then gives the errors by node id.
     */
    public static ProcPublishResult publishProcess(Long modelId, Map<String, Object> config) {
        ProcessModel model = getProcess(modelId);
        if (model == null) {
            throw new KDBizException("process model " + modelId + " does not exist");
        }
        JSONObject process = JSON.parseObject(model.getData());
        Set<String> sources = new HashSet<>();
        Set<String> targets = new HashSet<>();
        for (JSONObject edge : list(process, "edges").toJavaList(JSONObject.class)) {
            sources.add(edge.getString("source"));
            targets.add(edge.getString("target"));
        }
        Map<String, List<String>> errors = new LinkedHashMap<>();
        for (JSONObject node : list(process, "nodes").toJavaList(JSONObject.class)) {
            String id = node.getString("id");
            if (!"start".equals(node.getString("type")) && !targets.contains(id)) {
                errors.computeIfAbsent(id, k -> new ArrayList<>()).add("节点“" + node.getString("name") + "”没有进入的连线");
            }
            if (!"end".equals(node.getString("type")) && !sources.contains(id)) {
                errors.computeIfAbsent(id, k -> new ArrayList<>()).add("节点“" + node.getString("name") + "”没有流出的连线");
            }
        }
        if (!errors.isEmpty()) {
            return new ProcPublishResult(false, errors);
        }
        ProcessDefinitionInfo def = new ProcessDefinitionInfo();
        def.setId(DEFINITIONS.keySet().stream().mapToLong(Long::longValue).max().orElse(0L) + 1);
        def.setModelId(modelId);
        def.setName(model.getName());
        def.setEntityId(model.getEntityId());
        def.setData(model.getData());
        DEFINITIONS.put(def.getId(), def);
        return new ProcPublishResult(true, new LinkedHashMap<>());
    }

    private static ProcessDefinitionInfo getLatestDefinition(long modelId) {
        return DEFINITIONS.values().stream().filter(d -> d.getModelId() != null && d.getModelId() == modelId)
                .max((a, b) -> Long.compare(a.getId(), b.getId()))
                .orElseThrow(() -> new KDBizException("process model " + modelId + " has no published version"));
    }

    /**
     * Gives the latest published version of the model the model's data as it is saved now.
     */
    public static void updateLatestProcessDefaultScheme(Long modelId) {
        getLatestDefinition(modelId).setData(getProcess(modelId).getData());
    }

    /**
     * Starts a run of the latest published version of the model for the business record (none for
     * a timer run), keeps it as a process instance and prints it as one JSON line.
     */
    public static void tryTriggerProcess(long modelId, String businessKey, String triggerType) {
        JSONObject run = new JSONObject(new LinkedHashMap<>());
        run.put("id", INSTANCES.keySet().stream().mapToLong(Long::longValue).max().orElse(0L) + 1);
        run.put("processDefinitionId", getLatestDefinition(modelId).getId());
        run.put("businessKey", businessKey);
        run.put("triggerType", triggerType);
        INSTANCES.put(run.getLong("id"), run);
        RUNS.add(run);
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("action", "processRun");
        line.put("run", run);
        System.out.println(JSON.toJSONString(line));
    }
}
