/*
 * A form control for the no-code process designer. The client pushes the current diagram through
 * setContent and calls the request methods. Each request method wraps its arguments in an event
 * whose source is this control and passes it to every listener of one list, in the order they were
 * added. Designer listeners get toolbar clicks and most requests, property listeners get
 * property-button clicks, and sync listeners get sync requests. A request that arrives before its
 * listeners are added reaches no one and does nothing.
 */
package kd.bos.nocode.ext.wf.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.wf.control.events.WfDesignerApproverEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerBarEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;

/**
 * 无代码流程设计器控件：保存客户端最近提交的流程图，把客户端的每个请求做成事件交给注册的监听
 */
public class NoCodeWfDesigner extends Control {

    /**
     * Replaced whole by each setContent call; this class neither copies nor reads it.
     */
    private Map<String, Object> content;

    /**
     * The lists are final and only grow; adding the same listener twice makes it run twice for
     * each request.
     */
    private final List<NoCodeWfDesignerListener> wfDesignerListeners = new ArrayList<>();
    private final List<PropertyListener> propertyListeners = new ArrayList<>();
    private final List<WfDesignerSyncListener> syncListeners = new ArrayList<>();

    /**
     * 设计器的当前流程图（id、key、name、nodes、edges），客户端未提交时为null
     */
    public Map<String, Object> getContent() {
        return content;
    }

    /**
     * 客户端提交设计器的当前流程图
     */
    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public void addWfDesignerListeners(NoCodeWfDesignerListener listener) {
        wfDesignerListeners.add(listener);
    }

    public void addPropertyButtonClickListener(PropertyListener listener) {
        propertyListeners.add(listener);
    }

    public void addSyncListener(WfDesignerSyncListener listener) {
        syncListeners.add(listener);
    }

    /**
     * 点击设计器工具栏的按钮
     */
    public void designerBarClick(String barItemKey, Map<String, Object> param) {
        WfDesignerBarEvent e = new WfDesignerBarEvent(this, barItemKey, param);
        // All listeners receive the same event object, so a change one listener makes to it is
        // seen by the listeners after it.
        wfDesignerListeners.forEach(l -> l.designerBarClick(e));
    }

    /**
     * 点击属性面板中属性的按钮
     */
    public void propertyButtonClick(String propertyName, String metaType, Map<String, Object> param) {
        PropertyEvent e = new PropertyEvent(this, propertyName, metaType, param);
        // Goes only to the property listeners, never to the designer listeners.
        propertyListeners.forEach(l -> l.click(e));
    }

    /**
     * 请求同步流程变量和/或错误（types 为空时全部），nodeIds 为空时返回全部节点的
     */
    public void sync(List<String> types, List<String> nodeIds, Map<String, Object> param) {
        WfDesignerMetaSyncEvent e = new WfDesignerMetaSyncEvent(this, types, nodeIds, param, false);
        // Goes only to the sync listeners; designer listeners are not told.
        syncListeners.forEach(l -> l.sync(e));
    }

    public void query(String formId, Map<String, Object> param) {
        WfDesignerCommonEvent e = new WfDesignerCommonEvent(this, formId, param);
        wfDesignerListeners.forEach(l -> l.query(e));
    }

    public void getFilterItemLook(String formId, Map<String, Object> param) {
        WfDesignerCommonEvent e = new WfDesignerCommonEvent(this, formId, param);
        wfDesignerListeners.forEach(l -> l.getFilterItemLook(e));
    }

    public void participantMenu(String targetNodeId) {
        // Passes the bare node id with no event object and no source.
        wfDesignerListeners.forEach(l -> l.participantMenu(targetNodeId));
    }

    public void queryParticipantData(String type, String formNumber, String nodeId, Map<String, Object> param) {
        WfDesignerApproverEvent e = new WfDesignerApproverEvent(this, type, formNumber, nodeId, param);
        wfDesignerListeners.forEach(l -> l.queryParticipantData(e));
    }

    public void listconfig(String formId, Map<String, Object> param) {
        WfDesignerCommonEvent e = new WfDesignerCommonEvent(this, formId, param);
        wfDesignerListeners.forEach(l -> l.listconfig(e));
    }

    public void listTreeConfig(String formId, Map<String, Object> param) {
        WfDesignerCommonEvent e = new WfDesignerCommonEvent(this, formId, param);
        wfDesignerListeners.forEach(l -> l.listTreeConfig(e));
    }

    public void getTriggerProcess(String formId, Map<String, Object> param) {
        WfDesignerCommonEvent e = new WfDesignerCommonEvent(this, formId, param);
        wfDesignerListeners.forEach(l -> l.getTriggerProcess(e));
    }

    public void addNewRef(String formId, Map<String, Object> param) {
        WfDesignerCommonEvent e = new WfDesignerCommonEvent(this, formId, param);
        wfDesignerListeners.forEach(l -> l.addNewRef(e));
    }

    /**
     * 测试 API 节点：客户端传来节点当前的属性
     */
    public void testApi(NoCodeWfNodeApiInvoke apiNodeInfo) {
        // Hands the same node object to each listener in turn rather than a copy.
        wfDesignerListeners.forEach(l -> l.testApi(apiNodeInfo));
    }

    public void getNoCodeIpList() {
        // Calls each designer listener with no arguments.
        wfDesignerListeners.forEach(NoCodeWfDesignerListener::getNoCodeIpList);
    }
}
