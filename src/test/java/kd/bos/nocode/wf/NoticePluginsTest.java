/*
 * Tests the task-notice and flow-message plug-ins on JSON fixtures from the example directory.
 * Some tests run a whole fixture through ExampleHost.run and check the output lines it returns.
 * Others seed the host from the fixture's "seed" object, call
 * CreateTaskNoticePlugin.sendTaskNotices directly, and read the shared static list
 * WebSocketService.SENT. The input helper is also imported by PagePluginsTest.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import host.ExampleHost;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.websocket.WebSocketService;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoticePluginsTest {

    /**
     * Reads example/<name> as UTF-8 text and parses it as one JSON object. It is package-visible
     * and static so other test classes can reuse it.
     */
    static JSONObject input(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("example", name)), "UTF-8"));
    }

    @Test
    void taskNoticeStopsAtTheLicenceCheck() throws Exception {
        // Run end to end, the untouched task fixture produces no output lines at all. The next
        // test gets notices only by seeding the host and calling the plug-in itself.
        assertTrue(ExampleHost.run(input("task-notice.json")).isEmpty());
    }

    @Test
    void taskNoticeGoesToEachUserOnceBehindTheCheck() throws Exception {
        JSONObject in = input("task-notice.json");
        // The host is seeded before SENT is cleared, and the plug-in is called only after both.
        // Without the clear, messages left in the static list by earlier tests would break the
        // count below.
        ExampleHost.seed(in.getJSONObject("seed"));
        WebSocketService.SENT.clear();
        JSONObject event = in.getJSONObject("event");
        // The event's source is the fixture's JSON text. The later tests show its shape inline: an
        // array of entries, each with userIds and a taskId.
        new CreateTaskNoticePlugin().sendTaskNotices(new KDBizEvent(1L, event.getString("source")));

        List<Map<String, Object>> sent = WebSocketService.SENT;
        // Two messages go out, one per user. Both carry the same content, and
        // userTaskCurrentUserId holds both ids joined by a comma ("101,102").
        assertEquals(2, sent.size());
        Map<String, Object> message = (Map<String, Object>) sent.get(0).get("message");
        assertEquals("待办任务：您有一条【请假流程】的录入任务待处理，任务主题：【张三的请假】", message.get("content"));
        // The message id is the task id, 9001, which is the same taskId the later tests put in
        // their inline events.
        assertEquals(9001L, message.get("msgId"));
        Map<String, Object> showParams = (Map<String, Object>) message.get("showParams");
        assertEquals("nc_leave", showParams.get("targetFormId"));
        assertEquals("app01", showParams.get("appId"));
        assertEquals("88", showParams.get("pkId"));
        assertEquals("7001", showParams.get("procInstId"));
        assertEquals("Proc_input1", showParams.get("activityId"));
        assertEquals("101,102", showParams.get("userTaskCurrentUserId"));
    }

    @Test
    void auditTaskWithoutSubjectGetsTheShortTextAndNoNodeParameters() throws Exception {
        JSONObject in = input("task-notice.json");
        // The first seeded task is edited in the parsed JSON before seeding, so the host sees the
        // changed category and the missing subject.
        JSONObject task = in.getJSONObject("seed").getJSONObject("workflow").getJSONArray("tasks").getJSONObject(0);
        task.put("category", "AuditTask");
        task.remove("subject");
        ExampleHost.seed(in.getJSONObject("seed"));
        WebSocketService.SENT.clear();
        // A single user, 101, is notified about task 9001.
        new CreateTaskNoticePlugin().sendTaskNotices(new KDBizEvent(1L, "[{\"userIds\":[101],\"taskId\":9001}]"));

        Map<String, Object> message = (Map<String, Object>) WebSocketService.SENT.get(0).get("message");
        assertEquals("待办任务：您有一条【请假流程】的审批任务待处理", message.get("content"));
        // For this category, showParams carries no activityId, unlike the input task in the
        // previous test.
        assertTrue(!((Map<String, Object>) message.get("showParams")).containsKey("activityId"));
    }

    @Test
    void taskOfAnotherProcessTypeOrWithoutDefinitionSendsNothing() throws Exception {
        JSONObject in = input("task-notice.json");
        JSONObject task = in.getJSONObject("seed").getJSONObject("workflow").getJSONArray("tasks").getJSONObject(0);
        // First pass: the task gets a different processType.
        task.put("processType", "BizFlow");
        ExampleHost.seed(in.getJSONObject("seed"));
        // SENT is cleared only once, so the single isEmpty check at the end covers both plug-in
        // calls.
        WebSocketService.SENT.clear();
        new CreateTaskNoticePlugin().sendTaskNotices(new KDBizEvent(1L, "[{\"userIds\":[101],\"taskId\":9001}]"));
        // Second pass: the processType is restored, but the definition id is changed to 999. Going
        // by the test's name, that id has no definition.
        task.put("processType", "NoCodeFlow");
        task.put("processDefinitionId", 999);
        // The host is seeded again because the edit to the task reaches the host only through
        // seeding.
        ExampleHost.seed(in.getJSONObject("seed"));
        new CreateTaskNoticePlugin().sendTaskNotices(new KDBizEvent(1L, "[{\"userIds\":[101],\"taskId\":9001}]"));

        assertTrue(WebSocketService.SENT.isEmpty());
    }

    @Test
    void messageIsRelayedToEachUserOnce() throws Exception {
        // The flow-message fixture yields one output line per user. The second line is read to
        // check the relayed text.
        List<Map<String, Object>> out = ExampleHost.run(input("flow-message.json"));
        assertEquals(2, out.size());
        assertEquals("报销单已通过审批", ((Map<String, Object>) out.get(1).get("message")).get("content"));
    }

    @Test
    void messageWithAnotherTagOrUnknownIdIsNotRelayed() throws Exception {
        JSONObject in = input("flow-message.json");
        // Changing only the data tag stops the relay.
        in.getJSONObject("message").getJSONObject("data").put("tag", "other");
        assertTrue(ExampleHost.run(in).isEmpty());
        in = input("flow-message.json");
        in.getJSONObject("message").put("msgId", 56);
        assertTrue(ExampleHost.run(in).isEmpty());
    }
}
