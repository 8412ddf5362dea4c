/*
 * Runs a form, event or message plug-in once from a JSON input and collects what it sends to the
 * client. `run` first installs a request context and seeds each platform helper from the "seed"
 * section. It then delivers exactly one of "event", "message" or "form", checked in that order, so
 * only the first present key is used. A form goes through its lifecycle and then its requests,
 * each as a separate step. Each step clears the request cache and turns an exception into an
 * "error" action instead of stopping the run. The static `WebSocketService.SENT` list is cleared
 * before delivery and appended to the result afterwards.
 */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.message.api.IMsgEventListener;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowMessageServiceHelper;
import kd.bos.websocket.WebSocketService;

/**
 * A short program that plays the platform: it reads one JSON input file, fills the stand-ins with
 * its "seed" data, then delivers an "event", a "message" or a "form" with its client requests to
 * the plug-in, and prints each client-bound action as one JSON line.
 * <p>
 * Usage: {@code mvn -q compile exec:java -Dexec.args=example/<input>.json}
 */
public class ExampleHost {

    /**
     * The input path is required: with no argument, `args[0]` throws before anything runs.
     */
    public static void main(String[] args) throws Exception {
        // The file is decoded as UTF-8, so input files must be saved in that encoding.
        String input = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        run(JSON.parseObject(input));
    }

    /**
     * Runs one input and returns the actions it printed: those of the form page, then the pushed
     * notices.
     */
    public static List<Map<String, Object>> run(JSONObject input) throws Exception {
        // A missing "seed" becomes an empty object, so `seed` still runs and every helper gets a
        // null section instead of keeping data from a previous run.
        seed(input.getJSONObject("seed") == null ? new JSONObject() : input.getJSONObject("seed"));
        // Cleared after seeding and before delivery, so the returned notices are only those pushed
        // while this input's plug-in ran.
        WebSocketService.SENT.clear();
        List<Map<String, Object>> actions = new ArrayList<>();
        // Event and message plug-ins are called directly, not through `step`, so their exceptions
        // leave `run` instead of becoming "error" actions.
        if (input.containsKey("event")) {
            JSONObject event = input.getJSONObject("event");
            // The class is loaded by name and cast; a class that does not implement the interface
            // fails here with a ClassCastException.
            IEventServicePlugin plugin = (IEventServicePlugin) newPlugin(event.getString("plugin"));
            plugin.handleEvent(new KDBizEvent(event.getLong("eventId"), event.getString("source")));
        } else if (input.containsKey("message")) {
            JSONObject message = input.getJSONObject("message");
            IMsgEventListener listener = (IMsgEventListener) newPlugin(message.getString("plugin"));
            listener.subFailMsgInfo(message.getLong("msgId"), message.getJSONObject("data"));
        } else if (input.containsKey("form")) {
            // Form actions go into the list first and pushed notices after them, which is the
            // order `run` documents.
            actions.addAll(runForm(input.getJSONObject("form")));
        }
        actions.addAll(WebSocketService.SENT);
        return actions;
    }

    /**
     * Fills the current request context and every seeded helper from one "seed" object. An absent
     * section reaches its helper as null, and an absent "deploying" as false. The user defaults to
     * id 0, org 0, language "zh_CN" and an empty tenant code.
     */
    public static void seed(JSONObject seed) {
        JSONObject user = seed.getJSONObject("user") == null ? new JSONObject() : seed.getJSONObject("user");
        RequestContext context = new RequestContext();
        context.setCurrUserId(user.getLongValue("id"));
        context.setOrgId(user.getLongValue("orgId"));
        context.setLang(Lang.valueOf(user.getString("lang") == null ? "zh_CN" : user.getString("lang")));
        context.setTenantCode(user.getString("tenantCode") == null ? "" : user.getString("tenantCode"));
        // The context is installed before the helpers are seeded, so any helper that reads the
        // current user while seeding sees this one.
        RequestContext.set(context);
        DB.seed(seed.getJSONArray("sql"));
        MetadataDao.seed(seed.getJSONArray("forms"));
        NoCodeWorkflowServiceHelper.seed(seed.getJSONObject("workflow"));
        WorkflowMessageServiceHelper.seed(seed.getJSONArray("messages"));
        QueryServiceHelper.seed(seed.getJSONObject("records"));
        NoCodePermissionServiceHelper.seed(seed.getJSONObject("permission"));
        UserServiceHelper.seed(seed.getJSONArray("users"), seed.getJSONArray("themes"));
        FunctionTypes.seed(seed.getJSONObject("functions"));
        EnvTypeHelper.seed(seed.getBooleanValue("deploying"));
        AppMetaServiceHelper.seed(seed.getJSONArray("apps"));
    }

    /**
     * Needs a no-argument constructor; any reflective failure propagates as a checked
     * ReflectiveOperationException.
     */
    private static Object newPlugin(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static List<Map<String, Object>> runForm(JSONObject form) throws Exception {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(form.getString("formId"));
        parameter.setAppId(form.getString("appId"));
        JSONObject params = form.getJSONObject("params");
        if (params != null) {
            // Each key of "params" becomes a custom show parameter, with the value as fastjson
            // parsed it, such as a JSONObject, JSONArray, Integer or String.
            params.forEach(parameter::setCustomParam);
        }
        // The page id defaults to "page1" when the input gives none.
        ExampleView view = new ExampleView(parameter, form.getString("pageId") == null ? "page1" : form.getString("pageId"));
        AbstractFormPlugin plugin = (AbstractFormPlugin) newPlugin(form.getString("plugin"));
        // The view is attached before the first lifecycle call, so `getView()` already works in
        // `registerListener`.
        plugin.setView(view);
        // One event, whose source is the view, is shared by the three lifecycle calls that take
        // one.
        EventObject e = new EventObject(view);
        // Each lifecycle call is its own step: if `initialize` throws, an error action is printed
        // and `afterCreateNewData` still runs.
        step(view, () -> plugin.registerListener(e));
        step(view, plugin::initialize);
        step(view, () -> plugin.afterCreateNewData(e));
        step(view, () -> plugin.afterBindData(e));
        // With no "requests" the form runs only its lifecycle.
        List<JSONObject> requests = form.getJSONArray("requests") == null ? new ArrayList<>()
                : form.getJSONArray("requests").toJavaList(JSONObject.class);
        for (JSONObject request : requests) {
            // Every request is a separate step, so the request cache is cleared between requests
            // while the view's page cache and controls persist.
            step(view, () -> deliver(plugin, view, request));
        }
        // These actions include the "error" lines from `step` and the "return" lines of plug-in
        // calls, in the order they were printed.
        return view.actions;
    }

    /**
     * Only the first matching key of a request is used, checked as customEvent, click, call,
     * pluginCall; a request with none of them does nothing.
     */
    private static void deliver(AbstractFormPlugin plugin, ExampleView view, JSONObject request) throws Exception {
        if (request.containsKey("customEvent")) {
            JSONObject event = request.getJSONObject("customEvent");
            plugin.customEvent(new CustomEventArgs(view, event.getString("key"), event.getString("eventName"),
                    event.getString("eventArgs")));
        } else if (request.containsKey("click")) {
            String key = request.getString("click");
            // A click on a key the plug-in did not register is dropped silently, as no event and
            // no action.
            if (Arrays.asList(plugin.getClickKeys()).contains(key)) {
                // The control is created on first use by `getControl`, so an unseen key still
                // yields a control to be the event source.
                plugin.click(new EventObject(view.getControl(key)));
            }
        } else if (request.containsKey("call")) {
            JSONObject call = request.getJSONObject("call");
            // The control method's return value is discarded; only actions it prints through the
            // view show up.
            invoke(view.getControl(call.getString("control")), call.getString("method"),
                    call.getJSONArray("args") == null ? new ArrayList<>() : call.getJSONArray("args"));
        } else if (request.containsKey("pluginCall")) {
            // the platform calls a public method of the plug-in itself and uses what it returns
            JSONObject call = request.getJSONObject("pluginCall");
            Object value = invoke(plugin, call.getString("method"),
                    call.getJSONArray("args") == null ? new ArrayList<>() : call.getJSONArray("args"));
            // Unlike "call", the result is recorded as a "return" action so the output shows what
            // the plug-in gave back.
            view.print("action", "return", "method", call.getString("method"), "value", value);
        }
    }

    /**
     * Calls the named public method of the control (or plug-in), converting each JSON argument to
     * the type of its parameter, and returns what it returns.
     */
    private static Object invoke(Object target, String methodName, List<Object> args) throws Exception {
        // `getMethods` sees only public methods, inherited ones included. The first method with
        // the same name and argument count is used. Java does not specify the order `getMethods`
        // returns, so overloads with equal arity are ambiguous.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size()) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Each argument is written back to JSON text and parsed to the declared
                    // generic type. For example, the number 5 becomes a `long` 5 for a `long`
                    // parameter, and `[1,2]` becomes a `List<Long>` for `List<Long>`.
                    values[i] = JSON.parseObject(JSON.toJSONString(args.get(i)), types[i]);
                }
                // An exception thrown inside the method arrives wrapped in
                // InvocationTargetException, which `step` unwraps for its message.
                return method.invoke(target, values);
            }
        }
        // No name and arity match: the step reports this message as an error action.
        throw new IllegalArgumentException("no method " + methodName + " on " + target.getClass().getSimpleName());
    }

    /**
     * A step may throw checked exceptions, which `Runnable` would not allow for the reflective
     * calls.
     */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Runs one step of the page as one request (its request cache starts empty); an exception is
     * shown as the platform shows it, as an error.
     */
    private static void step(ExampleView view, Step step) {
        try {
            // Cleared before the step, so each step starts with an empty request cache, as a new
            // request would.
            ThreadCache.clear();
            step.run();
        } catch (Exception ex) {
            // Only one level of InvocationTargetException is unwrapped. Errors that are not
            // Exceptions are not caught and end the run. A null message is printed as null.
            Throwable cause = ex instanceof java.lang.reflect.InvocationTargetException ? ex.getCause() : ex;
            view.print("action", "error", "message", cause.getMessage());
        }
    }
}
