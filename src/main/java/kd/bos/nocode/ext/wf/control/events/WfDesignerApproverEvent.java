/*
 * Immutable event for a participant-data query. It carries the participant type, the menu item's
 * form number, the target node and the query parameters, all set once in the constructor and read
 * through getters.
 */
package kd.bos.nocode.ext.wf.control.events;

import java.util.EventObject;
import java.util.Map;

/**
 * 查询处理人数据的事件：处理人类型（user、org、org_manager、node、appRole）、菜单项的表单编码、
 * 目标节点和查询参数（page_no、page_size、search）
 */
public class WfDesignerApproverEvent extends EventObject {

    private final String type;
    private final String formNumber;
    private final String nodeId;
    /**
     * The caller's map is kept as passed, not copied, so a change made through getParam is seen by
     * everyone holding this event.
     */
    private final Map<String, Object> param;

    public WfDesignerApproverEvent(Object source, String type, String formNumber, String nodeId, Map<String, Object> param) {
        super(source);
        this.type = type;
        this.formNumber = formNumber;
        this.nodeId = nodeId;
        this.param = param;
    }

    public String getType() {
        return type;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
