/*
 * Calls WfModelConvert, WfModelSync and WfModelIteratorHelper directly, as the designer does, on
 * /wf/process.json. setUp seeds the host, binds a WfDesignerCtx to an ExampleView page of app01,
 * and converts the process once with no saved copy. It keeps that serialization as `saved`, then
 * removes the Reject option from ProcAudit1 in the working JSON. Tests edit `process` and call
 * meta() or sync(), which rebuild the model from the current JSON each time.
 */
package kd.bos.nocode.wf.designer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import host.ExampleHost;
import host.ExampleView;
import kd.bos.form.FormShowParameter;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.restapi.api.model.DecisionOption;
import kd.bos.nocode.wf.designer.convert.WfModelConvert;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtxManager;
import kd.bos.nocode.wf.designer.helper.WfModelIteratorHelper;
import kd.bos.nocode.wf.designer.sync.WfModelSync;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The process model's converters and syncs, through the dispatchers as the designer plug-in calls
 * them, on a process of every node kind (src/test/resources/wf/process.json).
 */
class WfModelDispatchTest {

    /**
     * The working process JSON. After setUp it is the saved serialization minus ProcAudit1's
     * Reject option.
     */
    private JSONObject process;
    /**
     * The serialized result of the first conversion, used as the saved copy in every comparison.
     */
    private String saved;
    /**
     * The designer context for page pg1, shared by every convert, sync and walk call.
     */
    private WfDesignerCtx ctx;

    @BeforeEach
    void setUp() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/wf/process.json")) {
            JSONObject input = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            ExampleHost.seed(input.getJSONObject("seed"));
            process = input.getJSONObject("process");
        }
        ExampleView page = new ExampleView(new FormShowParameter(), "pg1");
        page.put("bizappid", "app01");
        ctx = WfDesignerCtxManager.use(page);
        // saved once; the designer then holds the process as saved, without the built-in reject option
        NoCodeWfMetaData first = meta();
        // With a null saved copy, the first save must publish a new version, as the assert checks.
        WfModelConvert.onBeforeSave(ctx, first, null);
        assertTrue(first.isNeedPublishNewVersion());
        saved = NoCodeWfMetaHelper.serializeToString(first);
        // Replacing the fixture with the saved form lets later edits be compared against exactly
        // what was saved.
        process = JSON.parseObject(saved);
        node("ProcAudit1").getJSONArray("decisionOptions").removeIf(o -> "Reject".equals(((JSONObject) o).getString("number")));
    }

    private NoCodeWfMetaData saved() {
        // A fresh model each call, so a conversion cannot alter the saved copy used by the next
        // one.
        return NoCodeWfMetaHelper.deserializeFromMap(JSON.parseObject(saved), null);
    }

    private NoCodeWfMetaData meta() {
        // Reparsing the string gives the model its own JSON objects, so later edits to `process`
        // do not reach a model already built.
        return NoCodeWfMetaHelper.deserializeFromMap(JSON.parseObject(process.toJSONString()), null);
    }

    private JSONObject node(String id) {
        // Finds a node by id in the working JSON; get() throws if no such node exists.
        return process.getJSONArray("nodes").stream().map(JSONObject.class::cast).filter(n -> id.equals(n.getString("id"))).findFirst().get();
    }

    /**
     * What the designer's sync does: convert against the saved copy, then sync all.
     */
    private JSONObject sync() {
        NoCodeWfMetaData meta = meta();
        NoCodeWfMetaData saved = saved();
        WfModelConvert.onBeforeSave(ctx, meta, saved);
        // The sync event is given empty lists, an empty map and false.
        return WfModelSync.buildSyncData(ctx, meta, saved, new WfDesignerMetaSyncEvent(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new HashMap<>(), false));
    }

    private static List<String> values(JSONObject variables, String nodeId) {
        return variables.getJSONArray(nodeId).stream().map(v -> ((JSONObject) v).getString("value")).collect(Collectors.toList());
    }

    @Test
    void syncGivesEachNodesVariablesByBranch() {
        // Variables are keyed by node id, each a list of entries whose "value" is the reference
        // expression.
        JSONObject variables = sync().getJSONObject(WfConsts.SyncTypeEnum.VARIABLES.getCode());
        assertEquals(List.of("${model.id}", "${model.name}", "${model.amount}", "${model.owner}", "${model.owner.id}"), values(variables, "start1"));
        assertEquals(List.of("${proc.ProcAudit1_nodeName}", "${proc.ProcAudit1_assignee}", "${proc.ProcAudit1_assignee.name}",
                "${proc.ProcAudit1AuditNumber}"), values(variables, "ProcAudit1"));
        assertEquals(List.of("${proc.new1_nodeName}", "${proc.new1.id}", "${proc.new1.name}"), values(variables, "new1"));
        assertEquals(List.of("${proc.query1_nodeName}", "${proc.query1.QueryDataSet}", "${proc.query1.QueryDataSet_id}",
                "${proc.query1.QueryResult}"), values(variables, "query1"));
        assertEquals(List.of("${proc.calc1_nodeName}", "${proc.calc1.total}"), values(variables, "calc1"));
        assertEquals(List.of("${proc.input1_nodeName}", "${proc.input1_assignee}", "${proc.input1_assignee.name}"), values(variables, "input1"));
        assertEquals(List.of("${proc.json1_nodeName}", "${proc.json1.CustomJson}"), values(variables, "json1"));
        assertEquals(List.of("${proc.api1_nodeName}", "${proc.api1.id}", "${proc.api1.RequestStatus}", "${proc.api1.StatusCode}"), values(variables, "api1"));
        // Gateway branches, the update and the notify node expose only their node-name variable.
        for (String nodeId : new String[]{"judge1", "judge2", "upd1", "notify1"}) {
            assertEquals(List.of("${proc." + nodeId + "_nodeName}"), values(variables, nodeId));
        }
        // the audit's result items, the new record's and the query's form records
        JSONObject auditResult = variables.getJSONArray("ProcAudit1").getJSONObject(3).getJSONObject("option");
        // The fourth ProcAudit1 entry is the audit result, whose first value item is "Consent".
        assertEquals("Consent", auditResult.getJSONArray("valueItems").getJSONObject(0).getString("value"));
        assertEquals("[订单(单条)]新增", variables.getJSONArray("new1").getJSONObject(1).getString("title"));
        assertEquals(4, variables.getJSONArray("query1").getJSONObject(1).getJSONObject("option").getJSONArray("children").size());
    }

    @Test
    void syncReportsMissingPropertiesAndReferencesOutOfReach() {
        JSONObject data = sync();
        // The intact process has no errors; on failure the sync data is printed.
        assertEquals(0, WfModelSync.calcErrorCount(data), data.toJSONString());

        // Three faults follow, so the count below is 3: a missing content, a missing participant,
        // and a branch-only reference.
        node("notify1").remove("content");
        node("ProcAudit1").remove("participant");
        // a variable of a node in one branch, after the branches join
        node("calc1").getJSONArray("setting").getJSONObject(0).put("expression", "${proc.new1.name}");
        data = sync();
        JSONObject errors = data.getJSONObject(WfConsts.SyncTypeEnum.ERRORS.getCode());
        assertEquals("content", errors.getJSONArray("notify1").getJSONObject(0).getString("prop"));
        assertEquals("participant", errors.getJSONArray("ProcAudit1").getJSONObject(0).getString("prop"));
        // Errors of the calculate node's settings are nested under the setting's key, k1, in
        // "msg".
        JSONArray settingErrors = errors.getJSONArray("calc1").getJSONObject(0).getJSONObject("msg").getJSONArray("k1");
        assertEquals("expression", settingErrors.getJSONObject(0).getString("prop"));
        assertEquals("字段引用失效", settingErrors.getJSONObject(0).getString("msg").trim());
        assertEquals(3, WfModelSync.calcErrorCount(data));
    }

    @Test
    void syncReportsABrokenCalculateExpression() {
        // An expression that ends inside an open parenthesis is reported as incomplete.
        node("calc1").getJSONArray("setting").getJSONObject(0).put("expression", "${model.amount} * (2 +@@[数字]金额 * (2 +");
        JSONObject errors = sync().getJSONObject(WfConsts.SyncTypeEnum.ERRORS.getCode());
        JSONObject error = errors.getJSONArray("calc1").getJSONObject(0).getJSONObject("msg").getJSONArray("k1").getJSONObject(0);
        assertEquals("expression", error.getString("prop"));
        assertEquals("表达式错误：表达式不完整", error.getString("msg").trim());
    }

    @Test
    void saveMarksANewVersionWhenAnAuditsParticipantsChange() {
        // Changing an audit participant's value marks the process as needing a new version.
        node("ProcAudit1").getJSONObject("participant").getJSONArray("sourceData").getJSONObject(0).put("value", "1002");
        NoCodeWfMetaData meta = meta();
        WfModelConvert.onBeforeSave(ctx, meta, saved());
        assertTrue(meta.isNeedPublishNewVersion());
    }

    @Test
    void saveUpdatesTheVersionWhenOnlyACommonNodeChanges() {
        // Changing only the notify node's content updates the current version.
        node("notify1").put("content", "订单 ${model.name} 已办结");
        NoCodeWfMetaData meta = meta();
        WfModelConvert.onBeforeSave(ctx, meta, saved());
        assertFalse(meta.isNeedPublishNewVersion());
    }

    @Test
    void walkGivesEveryCellOfNestedBranchesOnce() {
        // a gateway gw2 in the second branch of gw1
        process.getJSONArray("nodes").addAll(JSON.parseArray("[{\"id\":\"gw2\",\"type\":\"gateway\",\"name\":\"分支2\"},"
                + "{\"id\":\"judge3\",\"type\":\"judge\",\"name\":\"小额\",\"parentId\":\"gw2\"},"
                + "{\"id\":\"gw2join\",\"type\":\"gateway\",\"nullNode\":true,\"parentId\":\"gw2\"}]"));
        // e5 now leads into gw2 instead of upd1, and gw2's join leads on to upd1 through e15.
        process.getJSONArray("edges").stream().map(JSONObject.class::cast).filter(e -> "e5".equals(e.getString("id"))).findFirst().get().put("target", "gw2");
        process.getJSONArray("edges").addAll(JSON.parseArray("[{\"id\":\"b3\",\"source\":\"gw2\",\"target\":\"judge3\"},"
                + "{\"id\":\"e14\",\"source\":\"judge3\",\"target\":\"gw2join\"},{\"id\":\"e15\",\"source\":\"gw2join\",\"target\":\"upd1\"}]"));
        NoCodeWfMetaData meta = meta();
        List<String> walked = new ArrayList<>();
        // The walk yields edges as well as nodes: each cell is followed by its outgoing edge, and
        // each branch goes depth first. So gw2's branch is walked before upd1, and gw1join comes
        // only after both of gw1's branches.
        for (Iterator<NoCodeWfGraphCell> it = WfModelIteratorHelper.getIterator(meta, ctx); it.hasNext(); ) {
            walked.add(it.next().getId());
        }
        assertEquals(List.of("start1", "e1", "ProcAudit1", "e2", "gw1", "b1", "judge1", "e3", "new1", "e4", "b2", "judge2", "e5",
                "gw2", "b3", "judge3", "e14", "gw2join", "e15", "upd1", "e6", "gw1join", "e7", "query1", "e8", "notify1", "e9", "calc1",
                "e10", "input1", "e11", "json1", "e12", "api1", "e13", "end1"), walked);
    }

    @Test
    void saveKeepsTheTypeOfARejectOptionAndComparesAMissingOptionList() {
        // Reset to the saved JSON, which still holds the Reject option that setUp removed.
        process = JSON.parseObject(saved);
        NoCodeWfMetaData meta = meta();
        WfModelConvert.onBeforeSave(ctx, meta, saved());
        List<DecisionOption> options = ((NoCodeWfNodeAudit) meta.getNodes().get(1)).getDecisionOptions();
        // ProcAudit1's options keep their audit types APPROVE and REJECT through the conversion.
        assertEquals(List.of("APPROVE", "REJECT"), options.stream().map(DecisionOption::getAuditType).collect(Collectors.toList()));

        // the content as the client sends it, with the option list null
        node("ProcAudit1").put("decisionOptions", null);
        // Deserialized from `process` itself, keeping the null option list as sent; comparing it
        // with the saved list calls for a new version.
        meta = NoCodeWfMetaHelper.deserializeFromMap(process, null);
        WfModelConvert.onBeforeSave(ctx, meta, saved());
        assertTrue(meta.isNeedPublishNewVersion());
    }
}
