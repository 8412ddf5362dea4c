/*
 * Forwards three lookups to the static NoCodeWorkflowServiceHelper calls with the same arguments
 * and results: a task by id, a process definition by id, and a business key by process instance
 * id. create() returns a new stateless instance each time, so callers hold an object whose methods
 * a subclass can override.
 */
package kd.bos.nocode.wf.wrap;

import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 工作流服务的包装，便于替换
 */
public class NoCodeWorkflowServiceHelperWrapper {

    public static NoCodeWorkflowServiceHelperWrapper create() {
        return new NoCodeWorkflowServiceHelperWrapper();
    }

    public TaskInfo findTaskById(long taskId) {
        return NoCodeWorkflowServiceHelper.findTaskById(taskId);
    }

    public ProcessDefinitionInfo getProcessDefinitionInfoById(Long processDefinitionId) {
        return NoCodeWorkflowServiceHelper.getProcessDefinitionInfoById(processDefinitionId);
    }

    public String getBusinessKeyByProcessInstanceId(Long processInstanceId) {
        return NoCodeWorkflowServiceHelper.getBusinessKeyByProcessInstanceId(processInstanceId);
    }
}
