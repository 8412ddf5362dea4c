/*
 * Tests the approval-page and flow-chart plug-ins by running fixtures through ExampleHost.run and
 * comparing the single URL opened or the error text. only() asserts that exactly one output line
 * came back and unwraps it. Each test edits the same parsed params object between runs, so the
 * changes add up from one run to the next.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import host.ExampleHost;

import org.junit.jupiter.api.Test;

import static kd.bos.nocode.wf.NoticePluginsTest.input;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PagePluginsTest {

    private static Object only(List<Map<String, Object>> out) {
        assertEquals(1, out.size());
        Map<String, Object> line = out.get(0);
        // An "error" line carries its text in "message". Any other line carries the URL as the
        // first element of its "args" list.
        return "error".equals(line.get("action")) ? line.get("message") : ((List<?>) line.get("args")).get(0);
    }

    @Test
    void approvalPageOpensTheNodeUrl() throws Exception {
        JSONObject in = input("approval-url.json");
        // With the fixture as it is, the URL opens in view mode and ends with two segments,
        // K1/100.
        assertEquals("nocode/app01/detail/2NA5QX6GC3WA/88/view/flow/7001/cosmic/Proc_audit1/K1/100?pageId=pg1", only(ExampleHost.run(in)));
        JSONObject params = in.getJSONObject("form").getJSONObject("params");
        params.remove("handleState");
        params.remove("userTaskBusinessKey");
        params.put("userTaskCurrentUserId", "101,102");
        // With handleState and userTaskBusinessKey removed and the user ids set, the mode becomes
        // edit and the last segment becomes the ids "101,102".
        assertEquals("nocode/app01/detail/2NA5QX6GC3WA/88/edit/flow/7001/cosmic/Proc_audit1/101,102?pageId=pg1", only(ExampleHost.run(in)));
    }

    @Test
    void approvalPageOpensTheTaskUrlWithoutNode() throws Exception {
        JSONObject in = input("approval-url.json");
        JSONObject params = in.getJSONObject("form").getJSONObject("params");
        // Without userTaskActivityId but with a taskId, the URL takes the task form instead:
        // flow/7001/task/9001/cosmic.
        params.remove("userTaskActivityId");
        params.put("taskId", 9001);
        assertEquals("nocode/app01/detail/2NA5QX6GC3WA/88/view/flow/7001/task/9001/cosmic?pageId=pg1", only(ExampleHost.run(in)));
    }

    @Test
    void approvalPageNamesTheMissingParameter() throws Exception {
        JSONObject in = input("approval-url.json");
        JSONObject params = in.getJSONObject("form").getJSONObject("params");
        // The removals add up, so each assertion shows which parameter is checked ahead of the
        // others. The trace goes: procInstId alone is reported, then businessKey once it is also
        // gone, then entityNumber. So the check order is entityNumber, businessKey, procInstId.
        params.remove("procInstId");
        assertEquals("缺少参数:procInstId", only(ExampleHost.run(in)));
        params.remove("businessKey");
        assertEquals("缺少参数:businessKey", only(ExampleHost.run(in)));
        params.remove("entityNumber");
        assertEquals("缺少参数:entityNumber", only(ExampleHost.run(in)));
    }

    @Test
    void approvalPageClosesOnlyWhenAskedTo() throws Exception {
        List<Map<String, Object>> out = ExampleHost.run(input("approval-close.json"));
        // Only lines whose action is "close" are counted, and the fixture must produce exactly
        // one.
        assertEquals(1, out.stream().filter(l -> "close".equals(l.get("action"))).count());
    }

    @Test
    void flowChartOpensTheChartOfTheInstance() throws Exception {
        assertEquals("nocode/app01/flow/301/7001/cosmic", only(ExampleHost.run(input("flow-chart.json"))));
    }

    @Test
    void flowChartNamesAMissingOrUnknownInstance() throws Exception {
        JSONObject in = input("flow-chart.json");
        // An instance id the host does not know, 7002, yields the definition-lookup error with
        // that id appended. Removing the parameter instead yields the missing-parameter text.
        in.getJSONObject("form").getJSONObject("params").put("procInstId", "7002");
        assertEquals("流程定义获取失败:7002", only(ExampleHost.run(in)));
        in.getJSONObject("form").getJSONObject("params").remove("procInstId");
        assertEquals("缺少参数:procInstId", only(ExampleHost.run(in)));
    }
}
