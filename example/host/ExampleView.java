/*
 * Acts as the form view, client proxy, page cache and data model of one page, all in a single
 * object. `getPageCache`, `getModel` and `getService` therefore hand back this same instance.
 * Controls are created by reflection on first request and kept per key. The page cache is a string
 * map that lives as long as the view, across steps and requests. Every client-facing method
 * funnels into `print`, which records an ordered map in `actions` and writes it to standard
 * output.
 */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

/**
 * The page of the example host: it gives a form plug-in its controls, show parameters and page
 * cache, and prints every client-bound action as one JSON line (and keeps it in {@link #actions}).
 */
public class ExampleView implements IFormView, IClientViewProxy, IPageCache, IDataModel {

    /**
     * Control key to class name; any key not listed here becomes a Button in `getControl`.
     */
    private static final Map<String, String> CONTROL_TYPES = new HashMap<>();

    static {
        CONTROL_TYPES.put("iframeap", "kd.bos.form.control.IFrame");
        CONTROL_TYPES.put("nocodewfdesigner", "kd.bos.nocode.ext.wf.control.NoCodeWfDesigner");
        CONTROL_TYPES.put("nocodeformdesigner", "kd.bos.nocode.ext.form.control.NoCodeFormDesigner");
    }

    /**
     * Leaves out the back references of events and controls.
     */
    private static final PropertyFilter NO_BACK_REFERENCES = (object, name, value) ->
            !(object instanceof EventObject && "source".equals(name)) && !(object instanceof Control && "view".equals(name));

    /**
     * Public so the host can return it after the form run; its order is the order of the `print`
     * calls.
     */
    public final List<Map<String, Object>> actions = new ArrayList<>();

    private final FormShowParameter showParameter;
    private final String pageId;
    /**
     * Unlike the request cache cleared per step, these entries persist for the whole form run.
     */
    private final Map<String, String> pageCache = new HashMap<>();
    /**
     * One control instance per key, so state set on it by one request is seen by the next.
     */
    private final Map<String, Control> controls = new HashMap<>();

    public ExampleView(FormShowParameter showParameter, String pageId) {
        this.showParameter = showParameter;
        this.pageId = pageId;
    }

    /**
     * Arguments alternate key and value, and keys must be Strings. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    void print(Object... keyValues) {
        // Insertion order keeps "action" as the first field of each line, e.g. `print("action",
        // "close")` prints `{"action":"close"}`.
        Map<String, Object> line = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            line.put((String) keyValues[i], keyValues[i + 1]);
        }
        actions.add(line);
        System.out.println(toJson(line));
    }

    /**
     * The JSON of an action as it is printed.
     */
    public static String toJson(Object action) {
        // With circular-reference detection disabled, an object appearing twice is written out in
        // full each time rather than as a fastjson "$ref". The filter therefore has to cut the
        // event-source and control-view back references, or serialisation would loop.
        return JSON.toJSONString(action, NO_BACK_REFERENCES, SerializerFeature.DisableCircularReferenceDetect);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // Created once per key; if reflection fails the IllegalStateException propagates and
        // nothing is stored. The unchecked cast means a caller expecting another control type gets
        // a ClassCastException at its own call site.
        return (T) controls.computeIfAbsent(key, k -> {
            try {
                String type = CONTROL_TYPES.getOrDefault(k, "kd.bos.form.control.Button");
                Control control = (Control) Class.forName(type).getDeclaredConstructor().newInstance();
                control.setKey(k);
                // The control gets a reference back to this view, which `NO_BACK_REFERENCES`
                // leaves out of printed JSON.
                control.setView(this);
                return control;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    public MainEntityType getDataEntityType() {
        // A new entity type is built on each call from the show parameter's form id and app id.
        return new MainEntityType(showParameter.getFormId(), showParameter.getAppId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        // Always returns this view, whatever class is asked for, so it works only for interfaces
        // this class implements, such as IClientViewProxy. Any other class fails with a
        // ClassCastException where the caller uses the result.
        return (T) this;
    }

    @Override
    public void close() {
        print("action", "close");
    }

    @Override
    public void showErrorNotification(String message) {
        print("action", "showErrorNotification", "message", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        print("action", "showSuccessNotification", "message", message);
    }

    @Override
    public void showTipNotification(String message) {
        print("action", "showTipNotification", "message", message);
    }

    @Override
    public void showMessage(String message) {
        print("action", "showMessage", "message", message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // The varargs keys are printed as a JSON array.
        print("action", "setVisible", "visible", visible, "keys", keys);
    }

    @Override
    public void setStatus(OperationStatus status) {
        print("action", "setStatus", "status", status);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        print("action", "executeClientCommand", "command", command, "args", args);
    }

    @Override
    public void openUrl(String url) {
        print("action", "openUrl", "url", url);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        print("action", "showForm", "formId", parameter.getFormId(), "caption", parameter.getCaption(),
                "status", parameter.getStatus(), "showType", parameter.getOpenStyle().getShowType(),
                "hasRight", parameter.isHasRight(), "customParams", parameter.getCustomParams());
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        // A null argument array is printed as an empty array, so "args" is always a JSON array.
        print("action", "invokeControlMethod", "key", key, "method", methodName,
                "args", args == null ? new Object[0] : Arrays.asList(args));
    }

    @Override
    public void addAction(String actionName, Object param) {
        print("action", "addAction", "name", actionName, "param", param);
    }

    @Override
    public void removeAction(String actionName) {
        print("action", "removeAction", "name", actionName);
    }

    @Override
    public String get(String key) {
        // Returns null for a key never put or already removed.
        return pageCache.get(key);
    }

    @Override
    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    @Override
    public void put(Map<String, String> values) {
        pageCache.putAll(values);
    }

    @Override
    public void remove(String key) {
        pageCache.remove(key);
    }
}
