package kd.bos.nocode.ext.wf.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * 设计器请求同步流程变量和错误的事件。param 中以 "variables"、"errors" 为键存放同步的结果
 */
public class WfDesignerMetaSyncEvent extends EventObject {

    private final List<String> types;
    private final List<String> nodeIds;
    private final Map<String, Object> param;
    private final boolean init;

    /**
     * @param source  the sender
     * @param types   what to sync, "variables" and/or "errors"; empty for all
     * @param nodeIds the nodes whose results to return; empty for all
     * @param param   the request's parameters, also holding the results
     * @param init    whether the process is being opened
     */
    public WfDesignerMetaSyncEvent(Object source, List<String> types, List<String> nodeIds, Map<String, Object> param, boolean init) {
        super(source);
        this.types = types;
        this.nodeIds = nodeIds;
        this.param = param;
        this.init = init;
    }

    public List<String> getTypes() {
        return types;
    }

    public List<String> getNodeIds() {
        return nodeIds;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public boolean isInit() {
        return init;
    }
}
