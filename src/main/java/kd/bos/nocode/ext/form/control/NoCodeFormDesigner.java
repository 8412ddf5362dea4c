/*
 * Server-side designer control that keeps the content the client last submitted and turns each
 * client request into calls on registered listeners. Seven listener lists, one per kind of
 * request, are filled through the add methods. Each dispatch method builds at most one event
 * object and passes that same instance to every listener in its list, in registration order. With
 * no listener registered, a request does nothing. The content is set and read on its own; no
 * dispatch method reads it.
 */
package kd.bos.nocode.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.DesignerCallListener;
import kd.bos.form.control.IDesigner;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.DesignerCallEvent;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.nocode.ext.defvalue.NoCodeFilterConfigEvent;
import kd.bos.nocode.ext.defvalue.NoCodeFilterConfigListener;
import kd.bos.nocode.ext.defvalue.RuleListener;
import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;

/**
 * 无代码表单设计器控件：保存客户端最近提交的设计内容，把客户端的每个请求做成事件交给注册的监听
 */
public class NoCodeFormDesigner extends Control implements IDesigner {

    /**
     * Null until setContent is called; the map is kept by reference, so later changes by the
     * caller show through.
     */
    private Map<String, Object> content;

    /**
     * Lists accept duplicates, so a listener added twice is called twice for each request.
     */
    private final List<CreateUIElemntListener> createUIElemntListeners = new ArrayList<>();
    private final List<DesignerBarListener> barListeners = new ArrayList<>();
    private final List<DesignerCallListener> callListeners = new ArrayList<>();
    private final List<ShortCutKeyListener> shortCutKeyListeners = new ArrayList<>();
    private final List<NoCodeFilterConfigListener> formDesignerListeners = new ArrayList<>();
    private final List<RuleListener> ruleListeners = new ArrayList<>();
    private final List<PropertyListener> propertyListeners = new ArrayList<>();

    /**
     * 设计器的当前内容（formmeta、entitymeta、modelType 等），客户端未提交时为null
     */
    public Map<String, Object> getContent() {
        return content;
    }

    /**
     * 客户端提交设计器的当前内容
     */
    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public void addCreateUIElemntListener(CreateUIElemntListener listener) {
        createUIElemntListeners.add(listener);
    }

    public void addBarListener(DesignerBarListener listener) {
        barListeners.add(listener);
    }

    public void addCallListener(DesignerCallListener listener) {
        callListeners.add(listener);
    }

    public void addShortCutKeyListener(ShortCutKeyListener listener) {
        shortCutKeyListeners.add(listener);
    }

    public void addFormDesignerListeners(NoCodeFilterConfigListener listener) {
        formDesignerListeners.add(listener);
    }

    public void addRuleListener(RuleListener listener) {
        ruleListeners.add(listener);
    }

    /**
     * Listeners registered here serve both propertyButtonClick and showPropertyEdit.
     */
    @Override
    public void addPropertyButtonClickListener(PropertyListener listener) {
        propertyListeners.add(listener);
    }

    /**
     * 客户端在设计器中新建了元素，交给监听补全
     */
    public void createUIElemnt(Map<String, Object> element) {
        // The element map itself is passed, so a listener's changes are seen by the listeners
        // after it and by the caller.
        createUIElemntListeners.forEach(l -> l.createUIElemnt(element));
    }

    /**
     * 点击设计器工具栏的按钮
     */
    public void designerBarClick(String barItemKey) {
        // Every toolbar click is reported with the Click action and the clicked item's key.
        DesignerBarEvent e = new DesignerBarEvent(this, DesignerBarAction.Click, barItemKey);
        barListeners.forEach(l -> l.designerBarClick(e));
    }

    /**
     * 客户端的调用：动作和参数
     */
    public void doCall(String actionId, Object param) {
        DesignerCallEvent e = new DesignerCallEvent(this, actionId, param);
        // The action id and parameter are wrapped unchanged; interpreting them is left to each
        // call listener.
        callListeners.forEach(l -> l.doCall(e));
    }

    /**
     * 在设计器中按下快捷键
     */
    public void keyDown(int keyCode, boolean ctrlKey) {
        KeyPressArgs e = new KeyPressArgs(this, keyCode, ctrlKey);
        shortCutKeyListeners.forEach(l -> l.keyDown(e));
    }

    /**
     * 点击属性面板中属性的按钮
     */
    public void propertyButtonClick(String propertyName, String metaType, Map<String, Object> param) {
        PropertyEvent e = new PropertyEvent(this, propertyName, metaType, param);
        // Both property requests go to the same listeners, but this one calls click and
        // showPropertyEdit below calls showPropertyEdit.
        propertyListeners.forEach(l -> l.click(e));
    }

    /**
     * 打开属性的编辑界面
     */
    public void showPropertyEdit(String propertyName, String metaType, Map<String, Object> param) {
        PropertyEvent e = new PropertyEvent(this, propertyName, metaType, param);
        propertyListeners.forEach(l -> l.showPropertyEdit(e));
    }

    public void getFilterItemLook(String formId, Map<String, Object> param) {
        // The three filter and list-config requests build a NoCodeFilterConfigEvent, while query
        // builds the base WfDesignerCommonEvent, matching the listener's parameter types.
        NoCodeFilterConfigEvent e = new NoCodeFilterConfigEvent(this, formId, param);
        formDesignerListeners.forEach(l -> l.getFilterItemLook(e));
    }

    public void listconfig(String formId, Map<String, Object> param) {
        NoCodeFilterConfigEvent e = new NoCodeFilterConfigEvent(this, formId, param);
        formDesignerListeners.forEach(l -> l.listconfig(e));
    }

    public void listTreeConfig(String formId, Map<String, Object> param) {
        NoCodeFilterConfigEvent e = new NoCodeFilterConfigEvent(this, formId, param);
        formDesignerListeners.forEach(l -> l.listTreeConfig(e));
    }

    public void query(String formId, Map<String, Object> param) {
        WfDesignerCommonEvent e = new WfDesignerCommonEvent(this, formId, param);
        formDesignerListeners.forEach(l -> l.query(e));
    }

    public void getSvgLine() {
        // Carries no arguments, so each listener must produce its own output.
        formDesignerListeners.forEach(NoCodeFilterConfigListener::getSvgLine);
    }

    public void getAvailableAssociationFields(String sourceFormId, String sourceFieldKey, String targetFormId) {
        // The association requests pass their form ids and field keys straight through without
        // building an event.
        formDesignerListeners.forEach(l -> l.getAvailableAssociationFields(sourceFormId, sourceFieldKey, targetFormId));
    }

    public void updateAssociation(String sourceFormId, String sourceFieldKey, String targetFormId, String targetFieldKey) {
        formDesignerListeners.forEach(l -> l.updateAssociation(sourceFormId, sourceFieldKey, targetFormId, targetFieldKey));
    }

    public void getDesignerMetadata(String formId) {
        formDesignerListeners.forEach(l -> l.getDesignerMetadata(formId));
    }

    public void getBizRule(Map<String, Object> data) {
        // Each rule request passes the same data map to every rule listener, so a change made by
        // one listener is seen by the next.
        ruleListeners.forEach(l -> l.getBizRule(data));
    }

    public void getBizRules(Map<String, Object> data) {
        ruleListeners.forEach(l -> l.getBizRules(data));
    }

    public void getFormRules(Map<String, Object> data) {
        ruleListeners.forEach(l -> l.getFormRules(data));
    }

    public void saveBizRule(Map<String, Object> data) {
        ruleListeners.forEach(l -> l.saveBizRule(data));
    }

    public void saveFormRule(Map<String, Object> data) {
        ruleListeners.forEach(l -> l.saveFormRule(data));
    }

    public void deleteFormRule(Long ruleId) {
        // The rule id is forwarded as given, null included.
        ruleListeners.forEach(l -> l.deleteFormRule(ruleId));
    }

    public void deleteBizRule(Map<String, Object> data) {
        ruleListeners.forEach(l -> l.deleteBizRule(data));
    }
}
