/*
 * Computes, for the workflow designer, each node's variables and errors keyed by node id.
 * buildSyncData walks graph cells in iterator order and creates one sync for each cell whose exact
 * class is in SYNCS. It then runs every buildVariable and, only when errors are asked for, every
 * buildError, in that same node order. The variables object goes into the sync param and into ctx
 * before any sync is created, so each sync can reach what earlier nodes wrote. The other methods
 * reshape publish errors, count errors and show the start node's property-less errors.
 */
package kd.bos.nocode.wf.designer.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCalculate;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCustomJson;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUpdateBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.helper.WfModelIteratorHelper;
import kd.bos.nocode.wf.designer.sync.node.NoCodeWfNodeApiInvokeSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelAuditSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelCalculateSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelCustomJsonSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelJudgeSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelNewBillSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelNotifySync;
import kd.bos.nocode.wf.designer.sync.node.WfModelQueryDataSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelStartSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelUpdateBillSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelUserInputSync;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcPublishResult;

/**
 * <pre>
 * 流程同步：按流程图顺序为每个节点运行其类型的同步，得出节点的变量和错误：
 * {"variables": {nodeId: [变量]}, "errors": {nodeId: [{type, msg, prop}]}}
 * 先生成全部节点的变量，再生成错误，错误的校验可引用前面节点的变量
 * </pre>
 */
public class WfModelSync {

    private static final Log log = LogFactory.getLog(WfModelSync.class);

    /**
     * These keys are used both in the sync param and in the returned data; calcErrorCount and
     * showErrorNotificationNonProp read errors under the same key.
     */
    private static final String KEY_VARIABLES = WfConsts.SyncTypeEnum.VARIABLES.getCode();
    private static final String KEY_ERRORS = WfConsts.SyncTypeEnum.ERRORS.getCode();

    /**
     * Creates one node's sync from the shared context, event and metadata. The last argument is
     * the metadata before the change, and only the four-argument constructors registered below
     * receive it.
     */
    private interface SyncFactory {
        IWfModelSync<? extends NoCodeWfGraphCell> create(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs,
                                                         NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData);
    }

    /**
     * Looked up by the cell's exact runtime class, so a subclass of a registered node type gets no
     * sync and is skipped like any unregistered cell.
     */
    private static final Map<Class<? extends NoCodeWfNode>, SyncFactory> SYNCS = new HashMap<>();

    static {
        SYNCS.put(NoCodeWfNodeStart.class, (c, a, m, o) -> new WfModelStartSync(c, a, m));
        SYNCS.put(NoCodeWfNodeAudit.class, (c, a, m, o) -> new WfModelAuditSync(c, a, m));
        SYNCS.put(NoCodeWfNodeJudge.class, (c, a, m, o) -> new WfModelJudgeSync(c, a, m));
        SYNCS.put(NoCodeWfNodeUserInput.class, (c, a, m, o) -> new WfModelUserInputSync(c, a, m));
        SYNCS.put(NoCodeWfNodeNewBill.class, WfModelNewBillSync::new);
        SYNCS.put(NoCodeWfNodeUpdateBill.class, WfModelUpdateBillSync::new);
        SYNCS.put(NoCodeWfNodeQueryData.class, WfModelQueryDataSync::new);
        SYNCS.put(NoCodeWfNodeNotify.class, WfModelNotifySync::new);
        SYNCS.put(NoCodeWfNodeCalculate.class, WfModelCalculateSync::new);
        SYNCS.put(NoCodeWfNodeCustomJson.class, WfModelCustomJsonSync::new);
        SYNCS.put(NoCodeWfNodeApiInvoke.class, NoCodeWfNodeApiInvokeSync::new);
    }

    private WfModelSync() {
        throw new IllegalStateException("WfModelSync class");
    }

    /**
     * The variables and/or errors the sync asks for, by node id (of the nodes asked for, or all).
     * The variables are also kept in the context and in the sync's param.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static JSONObject buildSyncData(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData,
                                           WfDesignerMetaSyncEvent syncArgs) {
        List<String> types = syncArgs.getTypes();
        // No types, an empty list or the ALL code means every kind. Example: types ["errors"]
        // makes all false and withErrors true, so errors are built and returned while variables
        // are built but left out of the result.
        boolean all = types == null || types.isEmpty() || types.contains(WfConsts.SyncTypeEnum.ALL.getCode());
        JSONObject variables = new JSONObject();
        JSONObject errors = new JSONObject();
        // Placed before any sync exists and whatever the types, since every sync instance receives
        // syncArgs and the object is filled in place afterwards.
        syncArgs.getParam().put(KEY_VARIABLES, variables);
        boolean withErrors = all || types.contains(KEY_ERRORS);
        if (withErrors) {
            syncArgs.getParam().put(KEY_ERRORS, errors);
        }
        // ctx is given the same variables object that the param holds.
        ctx.setVariables(variables);
        // the execution results follow the out params as they are now
        try {
            // Serializing the metadata or the service call may fail; then only a warning is logged
            // and the sync goes on without new macros.
            ctx.setMacros(NoCodeWorkflowServiceHelper.getNodeMacros(NoCodeWfMetaHelper.serializeToString(ncMetaData), "ExecuteResult"));
        } catch (Exception e) {
            log.warn(e);
        }

        // Parallel lists in which index i pairs a node with its own sync instance. Raw
        // IWfModelSync is used because a wildcard-typed sync cannot be called with a NoCodeWfNode,
        // hence the suppressed unchecked warnings.
        List<NoCodeWfNode> nodes = new ArrayList<>();
        List<IWfModelSync> syncs = new ArrayList<>();
        // Without a start node no sync runs, and the result still carries its keys with empty
        // objects.
        if (NoCodeWfMetaHelper.getStartNode(ncMetaData) != null) {
            for (NoCodeWfGraphCell cell : (Iterable<NoCodeWfGraphCell>) () -> WfModelIteratorHelper.getIterator(ncMetaData, ctx)) {
                SyncFactory factory = SYNCS.get(cell.getClass());
                if (factory != null) {
                    // The cast holds because a factory exists only for classes registered as
                    // NoCodeWfNode subtypes.
                    nodes.add((NoCodeWfNode) cell);
                    syncs.add(factory.create(ctx, syncArgs, ncMetaData, oldNcMetaData));
                }
            }
        }
        for (int i = 0; i < nodes.size(); i++) {
            syncs.get(i).buildVariable(variables, nodes.get(i));
        }
        for (int i = 0; withErrors && i < nodes.size(); i++) {
            syncs.get(i).buildError(errors, nodes.get(i));
        }

        JSONObject data = new JSONObject();
        // Each kind is returned only if asked for, filtered to the requested node ids.
        if (all || types.contains(KEY_VARIABLES)) {
            data.put(KEY_VARIABLES, getOfNodes(variables, syncArgs.getNodeIds()));
        }
        if (withErrors) {
            data.put(KEY_ERRORS, getOfNodes(errors, syncArgs.getNodeIds()));
        }
        return data;
    }

    /**
     * With no node ids the same object is returned, not a copy. Otherwise it keeps the keys equal
     * to a requested id, ignoring case. Example: nodeIds ["node1"] keeps a key "NODE1", and
     * requested ids with no entry add nothing.
     */
    private static JSONObject getOfNodes(JSONObject byNodeId, List<String> nodeIds) {
        if (nodeIds == null || nodeIds.isEmpty()) {
            return byNodeId;
        }
        JSONObject ret = new JSONObject();
        byNodeId.forEach((nodeId, value) -> {
            if (nodeIds.stream().anyMatch(nodeId::equalsIgnoreCase)) {
                ret.put(nodeId, value);
            }
        });
        return ret;
    }

    /**
     * The errors of a failed publish as sync errors; those of the process itself, or of no node of
     * it, are given to the start node.
     */
    public static JSONObject buildSyncDataFromPublish(NoCodeWfMetaData ncMetaData, ProcPublishResult result, WfDesignerCtx ctx) {
        JSONObject errors = new JSONObject();
        NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(ncMetaData);
        result.getErrors().forEach((nodeId, msgs) -> {
            // A key matching a node id in any case keeps its own spelling. Any other key, such as
            // one for the whole process, moves to the start node unless there is none. Example:
            // {"proc": [a], "n1": [b]} with nodes n1 and start s gives {"s": [a], "n1": [b]}.
            boolean isNode = ncMetaData.getNodes().stream().anyMatch(n -> n.getId().equalsIgnoreCase(nodeId));
            String id = isNode || startNode == null ? nodeId : startNode.getId();
            // computeIfAbsent merges several redirected keys into one array for the start node.
            JSONArray nodeErrors = (JSONArray) errors.computeIfAbsent(id, k -> new JSONArray());
            for (String msg : msgs) {
                JSONObject err = new JSONObject();
                err.put("type", "error");
                err.put("msg", msg);
                // An empty prop marks the error as tied to no property, so
                // showErrorNotificationNonProp shows it for the start node.
                err.put("prop", "");
                nodeErrors.add(err);
            }
        });
        JSONObject data = new JSONObject();
        data.put(KEY_ERRORS, errors);
        return data;
    }

    /**
     * The number of errors; a grouped error (msg by row) counts its rows' errors.
     */
    public static int calcErrorCount(JSONObject errData) {
        JSONObject errors = errData == null ? null : errData.getJSONObject(KEY_ERRORS);
        if (errors == null) {
            return 0;
        }
        return errors.values().stream().mapToInt(e -> countErrors((Collection<?>) e)).sum();
    }

    private static int countErrors(Collection<?> errors) {
        int count = 0;
        for (Object error : errors) {
            Object msg = ((Map<?, ?>) error).get("msg");
            // A msg that is a map is a group whose values are error arrays, counted recursively;
            // any other msg counts as one. Example: [{msg: "x"}, {msg: {r1: [{msg: "a"}, {msg:
            // "b"}]}}] counts 1 + 2 = 3.
            count += msg instanceof Map ? ((Map<?, ?>) msg).values().stream().mapToInt(e -> countErrors((Collection<?>) e)).sum() : 1;
        }
        return count;
    }

    /**
     * Shows the start node's errors that belong to no property, which the designer cannot show by a
     * property.
     */
    public static void showErrorNotificationNonProp(NoCodeWfNodeStart startNode, JSONObject errData, IFormView view) {
        JSONObject errors = errData == null ? null : errData.getJSONObject(KEY_ERRORS);
        // The start node's entry is looked up by its exact id, unlike the case-insensitive match
        // in getOfNodes.
        if (startNode == null || errors == null || errors.getJSONArray(startNode.getId()) == null) {
            return;
        }
        List<String> msgs = new ArrayList<>();
        for (Object error : errors.getJSONArray(startNode.getId())) {
            JSONObject err = (JSONObject) error;
            if (StringUtils.isBlank(err.getString("prop"))) {
                msgs.add(err.getString("msg"));
            }
        }
        if (!msgs.isEmpty()) {
            // All such messages go out as one notification, one per line; when there are none,
            // nothing is shown.
            view.showErrorNotification(String.join("\n", msgs));
        }
    }
}
