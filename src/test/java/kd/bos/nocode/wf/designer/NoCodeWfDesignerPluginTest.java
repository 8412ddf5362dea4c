/*
 * Drives the designer plug-in's client requests end to end. Each test starts from a fresh parse of
 * example/wf-designer.json, edits its seed user or the posted process content, and sends call
 * requests to the "nocodewfdesigner" control through ExampleHost.run. run() puts a setContent call
 * with the content ahead of the given requests, round-trips the host's output through
 * ExampleView.toJson, and drops the "open" lines. The helpers arg, messages and ids then pick a
 * method's first argument, the message texts, or one column of rows.
 */
package kd.bos.nocode.wf.designer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import host.ExampleHost;
import host.ExampleView;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the workflow designer, each through the example host on example/wf-designer.json
 * (a saved process of the order form) with its own client requests.
 */
class NoCodeWfDesignerPluginTest {

    /**
     * The parsed fixture, re-read before each test by setUp, which the tests then edit.
     */
    private JSONObject in;
    /**
     * The first argument of the fixture's first request, i.e. the process content. run() posts
     * this same object, so editing it here changes what the designer receives.
     */
    private JSONObject content;

    @BeforeEach
    void setUp() throws Exception {
        in = JSON.parseObject(Files.readString(Paths.get("example", "wf-designer.json")));
        // The content has to be captured here, because run() overwrites form.requests with its own
        // list.
        content = form().getJSONArray("requests").getJSONObject(0).getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    private JSONObject form() {
        return in.getJSONObject("form");
    }

    private static JSONObject call(String method, Object... args) {
        // Builds {"call":{"control","method","args"}}. The varargs become the args list in the
        // order given.
        return new JSONObject().fluentPut("call", new JSONObject().fluentPut("control", "nocodewfdesigner")
                .fluentPut("method", method).fluentPut("args", Arrays.asList(args)));
    }

    /**
     * Opens the page, posts the content, sends the requests; the actions after the opening.
     */
    private JSONArray run(JSONObject... requests) throws Exception {
        JSONArray all = new JSONArray();
        // setContent goes first so that every later request works on the posted content.
        all.add(call("setContent", content));
        all.addAll(Arrays.asList(requests));
        form().put("requests", all);
        // Parsing the serialized output gives plain JSONObjects that the helpers below can filter.
        JSONArray out = JSON.parseArray(ExampleView.toJson(ExampleHost.run(in)));
        // Dropping the page-opening line leaves only the replies to the given requests.
        // opensSavedNewAndPublishedProcesses calls the host directly so it can see that line.
        out.removeIf(l -> "open".equals(((JSONObject) l).getString("method")));
        return out;
    }

    private static JSONObject arg(JSONArray out, String method) {
        // Returns the first argument of the first line with that method, or null if no line has
        // it.
        return out.stream().map(JSONObject.class::cast).filter(l -> method.equals(l.getString("method")))
                .map(l -> l.getJSONArray("args").getJSONObject(0)).findFirst().orElse(null);
    }

    private static List<String> messages(JSONArray out) {
        // Lines without a "message" are skipped, so the list holds only the texts shown to the
        // user, in order.
        return out.stream().map(JSONObject.class::cast).map(l -> l.getString("message")).filter(m -> m != null).collect(Collectors.toList());
    }

    private static List<String> ids(JSONArray rows, String key) {
        return rows.stream().map(r -> ((JSONObject) r).getString(key)).collect(Collectors.toList());
    }

    @Test
    void opensSavedNewAndPublishedProcesses() throws Exception {
        // With no requests, the first output line is the open call. Its three arguments hold the
        // graph nodes, an object with an expression, and variables keyed by node id.
        form().put("requests", new JSONArray());
        JSONObject open = (JSONObject) JSON.toJSON(ExampleHost.run(in).get(0));
        assertEquals(Arrays.asList("start1", "ProcAudit1", "end1"), ids(open.getJSONArray("args").getJSONObject(0).getJSONArray("nodes"), "id"));
        assertTrue(open.getJSONArray("args").getJSONObject(1).containsKey("expression"));
        assertTrue(open.getJSONArray("args").getJSONObject(2).getJSONObject("variables").containsKey("start1"));

        // Id "2" opens a new process with default name and key.
        form().getJSONObject("params").put("id", "2");
        JSONObject created = ((JSONObject) JSON.toJSON(ExampleHost.run(in).get(0))).getJSONArray("args").getJSONObject(0);
        assertEquals(Arrays.asList("2", "新流程", "wf_new"), Arrays.asList(created.getString("id"), created.getString("name"), created.getString("key")));

        form().getJSONObject("params").put("id", "100-5001");
        JSONArray view = (JSONArray) JSON.toJSON(ExampleHost.run(in));
        assertEquals("VIEW", view.getJSONObject(1).getString("status"));
        JSONArray nodes = view.getJSONObject(2).getJSONArray("args").getJSONObject(0).getJSONArray("nodes");
        assertEquals(Arrays.asList("done", "doing", "todo"), ids(nodes, "handleStatus"));

        // A dash-joined id the seed does not hold yields the single not-found message.
        form().getJSONObject("params").put("id", "999-1");
        assertEquals(Arrays.asList("数据不存在"), messages((JSONArray) JSON.toJSON(ExampleHost.run(in))));
    }

    @Test
    void savePublishesANewVersionThenUpdatesTheScheme() throws Exception {
        // The same save sent twice: the first publishes a version, the second only updates. Each
        // save ends with one closeWfSaveLoading line.
        JSONArray out = run(call("designerBarClick", "save", new JSONObject()), call("designerBarClick", "save", new JSONObject()));
        assertEquals(Arrays.asList("发布成功", "更新成功"), messages(out));
        assertEquals(2, out.stream().filter(l -> "closeWfSaveLoading".equals(((JSONObject) l).getString("method"))).count());
    }

    @Test
    void saveIsRefusedWithoutManagePermissionOrWithErrors() throws Exception {
        // Seed user 2 is refused with the permission message before any save happens.
        in.getJSONObject("seed").getJSONObject("user").put("id", 2);
        assertEquals(Arrays.asList("您没有该应用的管理权限"), messages(run(call("designerBarClick", "save", new JSONObject()))));

        in.getJSONObject("seed").getJSONObject("user").put("id", 1);
        // Removing node 3's participant leaves one error. It is reported in the message count and
        // under the node id ProcAudit2 in setSyncData's errors.
        content.getJSONArray("nodes").getJSONObject(3).remove("participant");
        JSONArray out = run(call("designerBarClick", "save", new JSONObject()));
        assertEquals("存在有1条错误，请修复后再发布", messages(out).get(0));
        assertEquals(1, arg(out, "setSyncData").getJSONObject("errors").getJSONArray("ProcAudit2").size());

        // the engine refuses a node not joined by edges, which the designer's walk does not reach
        setUp();
        // An end node added with no edges joining it.
        content.getJSONArray("nodes").add(new JSONObject().fluentPut("id", "end2").fluentPut("type", "end").fluentPut("name", "孤立"));
        out = run(call("designerBarClick", "save", new JSONObject()));
        assertEquals("存在有1条错误，请修复后再发布", messages(out).get(0));
        assertEquals(1, arg(out, "setSyncData").getJSONObject("errors").getJSONArray("end2").size());
    }

    @Test
    void saveAndRunNowRunsForTheRecordOrAsTimer() throws Exception {
        // pkid "5001" runs the process for that record, and "timer" runs it as a timer.
        JSONArray out = run(call("designerBarClick", "save", new JSONObject().fluentPut("pkid", "5001")),
                call("designerBarClick", "save", new JSONObject().fluentPut("pkid", "timer")));
        assertEquals(Arrays.asList("执行成功", "执行成功"), messages(out));
        // both save first: the record runs the version the save published, the timer run the same
        assertEquals("[{\"id\":101,\"processDefinitionId\":11,\"businessKey\":\"5001\",\"triggerType\":\"bizOperate\"},"
                + "{\"id\":102,\"processDefinitionId\":11,\"triggerType\":\"timer\"}]", JSON.toJSONString(NoCodeWorkflowServiceHelper.RUNS));
    }

    @Test
    void syncSendsTheVariablesAndErrorsOfTheContent() throws Exception {
        // A sync on the intact content lists ProcAudit2's variables and an empty error list for
        // it.
        JSONObject data = arg(run(call("sync", new JSONArray(), new JSONArray(), new JSONObject())), "setSyncData");
        assertTrue(data.getJSONObject("variables").containsKey("ProcAudit2"));
        assertTrue(data.getJSONObject("errors").getJSONArray("ProcAudit2").isEmpty());
    }

    @Test
    void propertyEditorsGiveFieldsFormTreeAndFormData() throws Exception {
        // Three property editors: the field list of f_order, the form tree with showTree, and a
        // form search for "ORDER".
        JSONArray out = run(call("propertyButtonClick", "f_order", "refbillProps", new JSONObject()),
                call("propertyButtonClick", "formId", "refbilltype", new JSONObject().fluentPut("showTree", true).fluentPut("ignoreCosmicForm", "true")),
                call("propertyButtonClick", "formId", "refbilltype", new JSONObject().fluentPut("search", "ORDER")));
        // The first reply's first argument is the field array, in form order.
        assertEquals(Arrays.asList("name", "amount", "owner", "dept"), ids(out.getJSONObject(0).getJSONArray("args").getJSONArray(0), "id"));
        JSONObject tree = arg(out, "setRefBillTreeData");
        // The tree's children are two base forms and then the app node, and f_order sits under the
        // app node.
        assertEquals(Arrays.asList("bos_user", "bos_adminorg", "app01"), ids(tree.getJSONArray("children"), "value"));
        assertEquals("f_order", tree.getJSONArray("children").getJSONObject(2).getJSONArray("children").getJSONObject(0).getString("value"));
        assertEquals(Arrays.asList("f_order"), ids(arg(out, "setRefBillData").getJSONArray("rows"), "id"));
    }

    @Test
    void queriesReachTheDesignerWithTheirEvent() throws Exception {
        // The listconfig for f_missing gets no setListConfig reply, which is why the count below
        // is 1 for two calls.
        JSONArray out = run(call("query", "nc_order", new JSONObject()),
                call("getFilterItemLook", "f_order", JSON.parseObject("{\"filter\":[{\"fieldName\":\"owner\",\"value\":\"1001,1003\"}]}")),
                call("listconfig", "f_missing", new JSONObject()), call("listconfig", "f_order", new JSONObject()),
                call("listTreeConfig", "f_order", new JSONObject()));
        assertEquals("f_order", arg(out, "setQuery").getJSONObject("args").getString("realFormId"));
        assertEquals(5001, arg(out, "setQuery").getJSONObject("data").getJSONArray("rows").getJSONObject(0).getIntValue("id"));
        // The filter's comma-joined owner ids come back as their names, also comma-joined.
        assertEquals("张三,王五", arg(out, "filterItemLook").getJSONArray("data").getJSONObject(0).getString("valueText"));
        assertEquals(1, out.stream().filter(l -> "setListConfig".equals(((JSONObject) l).getString("method"))).count());
        JSONArray tree = arg(out, "setListTreeConfig").getJSONArray("data");
        // The third tree entry's option lists owner's sub-fields, the second being owner.number.
        assertEquals("owner.number", tree.getJSONObject(2).getJSONObject("option").getJSONArray("children").getJSONObject(1).getString("id"));
    }

    private static JSONObject page(int pageNo, String search) {
        // A page size of 1 makes page_no pick exactly one row. With a totalCount of 2, page 2 is
        // the last page.
        return new JSONObject().fluentPut("page_no", pageNo).fluentPut("page_size", 1).fluentPut("search", search);
    }

    @Test
    void participantMenuAndPagedDataOfEachType() throws Exception {
        // The menu of ProcAudit2 lists the participant types, then the nodes before it that can
        // supply participants: start1, ProcAudit1, userInput1.
        JSONArray out = run(call("participantMenu", "ProcAudit2"),
                call("queryParticipantData", "user", "bos_user", "ProcAudit2", page(2, "a0")),
                call("queryParticipantData", "node", "nc_order", "start1", page(2, "部门")),
                call("queryParticipantData", "node", "auditNode", "ProcAudit1", page(2, null)),
                call("queryParticipantData", "appRole", "appRole", "ProcAudit2", page(1, "财务")),
                call("queryParticipantData", "node", "nc_order", "userInput1", page(1, "录入")));
        assertEquals(Arrays.asList("bos_user", "bos_adminorg", "org_manager", "appRole", "start1", "ProcAudit1", "userInput1"),
                ids(arg(out, "approverMenu").getJSONArray("data"), "id"));
        // The setQuery replies come in request order, so data.get(i) answers the (i+1)th
        // queryParticipantData call.
        List<JSONObject> data = out.stream().map(JSONObject.class::cast).filter(l -> "setQuery".equals(l.getString("method")))
                .map(l -> l.getJSONArray("args").getJSONObject(0).getJSONObject("data")).collect(Collectors.toList());
        assertEquals("李四", data.get(0).getJSONArray("rows").getJSONObject(0).getString("name"));
        assertEquals(2, data.get(0).getIntValue("totalCount"));
        assertTrue(data.get(0).getBoolean("lastPage"));
        assertEquals("dept$org_manager", data.get(1).getJSONArray("rows").getJSONObject(0).getString("id"));
        assertEquals(2, data.get(1).getIntValue("totalCount"));
        // The auditNode query on ProcAudit1, page 2, is past the end and returns no rows.
        assertTrue(data.get(2).getJSONArray("rows").isEmpty());
        assertEquals(Arrays.asList("r2"), ids(data.get(3).getJSONArray("rows"), "id"));
        assertEquals(Arrays.asList("userInput1_assignee"), ids(data.get(4).getJSONArray("rows"), "id"));
    }

    @Test
    void triggerProcessesOfAForm() throws Exception {
        // The first reply's first argument is the array of processes triggered by nc_order, and
        // only process "1" is in it.
        JSONArray processes = run(call("getTriggerProcess", "nc_order", new JSONObject())).getJSONObject(0).getJSONArray("args").getJSONArray(0);
        assertEquals(Arrays.asList("1"), ids(processes, "id"));
    }

    @Test
    void addNewRefOpensTheInputFormOrSaysWhyNot() throws Exception {
        // User 2 may add to f_order, which opens its input form nc_order. The missing form and
        // bd_currency each yield a message instead.
        in.getJSONObject("seed").getJSONObject("user").put("id", 2);
        JSONArray out = run(call("addNewRef", "f_order", new JSONObject()), call("addNewRef", "f_missing", new JSONObject()),
                call("addNewRef", "bd_currency", new JSONObject()));
        assertEquals("nc_order", out.getJSONObject(0).getJSONObject("customParams").getString("targetFormId"));
        assertEquals(Arrays.asList("表单不存在，可能已经被删除", "该表单暂时无法新增"), messages(out));
        // User 3 is refused with the permission text.
        in.getJSONObject("seed").getJSONObject("user").put("id", 3);
        assertEquals(Arrays.asList("权限不足"), messages(run(call("addNewRef", "f_order", new JSONObject()))));
    }

    @Test
    void testApiCallsTheServerAndShowsItsAnswer() throws Exception {
        // Port 0 lets the system choose a free local port. The handler echoes any request body, or
        // answers an empty one with a fixed nested JSON, and reports the request method in X-Echo.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length == 0) {
                body = "{\"data\":[{\"items\":[{\"no\":\"A1\",\"amount\":100},{\"no\":\"A2\"}]}]}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("X-Echo", exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders";
            // GET with queryNumber "multi" reads rows at data[0].items. The result lists the first
            // item's fields: "no" as text and "amount" as a number with value "100".
            JSONObject get = JSON.parseObject("{\"name\":\"取\",\"method\":\"GET\",\"queryNumber\":\"multi\",\"multiArgName\":\"data[0].items\"}").fluentPut("url", url);
            // POST sends a JSON body that the server echoes, so the result lists the "no" field
            // with value A3.
            JSONObject post = JSON.parseObject("{\"name\":\"推\",\"method\":\"POST\",\"queryNumber\":\"single\","
                    + "\"requestBody\":{\"enctype\":\"json\",\"json\":\"{\\\"no\\\":\\\"A3\\\"}@@[文本]\"}}").fluentPut("url", url);
            // The third test has no url and yields only the empty-URL message.
            JSONArray out = run(call("testApi", get), call("testApi", post), call("testApi", new JSONObject().fluentPut("name", "空")));
            JSONObject got = out.getJSONObject(0).getJSONArray("args").getJSONObject(0);
            assertEquals(200, got.getJSONObject("requestInfo").getIntValue("statusCode"));
            assertFalse(got.getJSONObject("requestInfo").getString("cost").isEmpty());
            assertTrue(got.getJSONArray("header").stream().anyMatch(h -> "GET".equals(((JSONObject) h).getString("value"))));
            assertEquals("[{\"name\":\"no\",\"type\":\"文本\",\"value\":\"A1\"},{\"name\":\"amount\",\"type\":\"数值\",\"value\":\"100\"}]",
                    got.getString("body"));
            assertEquals("[{\"name\":\"no\",\"type\":\"文本\",\"value\":\"A3\"}]", out.getJSONObject(1).getJSONArray("args").getJSONObject(0).getString("body"));
            assertEquals(Arrays.asList("API的URL不能为空"), messages(out));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void ipListNamesTheAddresses() throws Exception {
        // The reply's first argument is one comma-joined string of addresses.
        assertEquals("203.0.113.10,203.0.113.11,203.0.113.12", run(call("getNoCodeIpList")).getJSONObject(0).getJSONArray("args").getString(0));
    }
}
