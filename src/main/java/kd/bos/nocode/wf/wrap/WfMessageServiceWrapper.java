/*
 * Forwards message lookup by a list of ids to WorkflowMessageServiceHelper unchanged. create()
 * returns a fresh stateless instance, so a subclass can take its place.
 */
package kd.bos.nocode.wf.wrap;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.WorkflowMessageServiceHelper;

/**
 * 工作流消息服务的包装，便于替换
 */
public class WfMessageServiceWrapper {

    public static WfMessageServiceWrapper create() {
        return new WfMessageServiceWrapper();
    }

    /**
     * 返回 {"messageInfos": 消息列表}
     */
    public Map<String, Object> getMessageById(List<Long> msgIds) {
        return WorkflowMessageServiceHelper.getMessageById(msgIds);
    }
}
