/*
 * Receives each kind of client request from the process designer through its own method. Most
 * requests carry their data in an event object. participantMenu takes only a target node id,
 * testApi takes the API node to try, and getNoCodeIpList takes nothing. getTriggerProcess is the
 * only method with a default body, and that body does nothing.
 */
package kd.bos.nocode.ext.wf.control;

import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.wf.control.events.WfDesignerApproverEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerBarEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;

/**
 * 流程设计器的监听：设计器把客户端的每个请求交给它
 */
public interface NoCodeWfDesignerListener {

    void designerBarClick(WfDesignerBarEvent e);

    void query(WfDesignerCommonEvent arg);

    void getFilterItemLook(WfDesignerCommonEvent arg);

    void participantMenu(String targetNodeId);

    void queryParticipantData(WfDesignerApproverEvent arg);

    void listconfig(WfDesignerCommonEvent arg);

    void listTreeConfig(WfDesignerCommonEvent arg);

    /**
     * 表单触发的流程；不提供的监听忽略该请求
     */
    default void getTriggerProcess(WfDesignerCommonEvent arg) {
    }

    void addNewRef(WfDesignerCommonEvent arg);

    void testApi(NoCodeWfNodeApiInvoke apiNodeInfo);

    void getNoCodeIpList();
}
