/*
 * Runs per-node converter hooks over a process's nodes in the order the metadata holds them. Each
 * node's converter is chosen by its exact class from a static table, and any other class gets the
 * common converter. A new converter is built for each node on every call. Before a save, the nodes
 * and edges are compared with the saved process to decide whether a new version must be published,
 * and each converter may also raise that flag.
 */
package kd.bos.nocode.wf.designer.convert;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCustomJson;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.wf.designer.convert.node.AbstractWfModelNodeConvert;
import kd.bos.nocode.wf.designer.convert.node.NoCodeWfNodeApiInvokeConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelAuditConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelCommonConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelCustomJsonConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelJudgeConvert;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 流程转换：为每个节点运行其类型的转换，其他类型的节点用通用转换
 */
public class WfModelConvert {

    /**
     * Keys are matched against the exact runtime class, so a subclass of a listed node type gets
     * the common converter. Values are constructors taking the context and the metadata.
     */
    private static final Map<Class<? extends NoCodeWfNode>, BiFunction<WfDesignerCtx, NoCodeWfMetaData, AbstractWfModelNodeConvert<?>>> CONVERTS = new HashMap<>();

    static {
        CONVERTS.put(NoCodeWfNodeAudit.class, WfModelAuditConvert::new);
        CONVERTS.put(NoCodeWfNodeJudge.class, WfModelJudgeConvert::new);
        CONVERTS.put(NoCodeWfNodeCustomJson.class, WfModelCustomJsonConvert::new);
        CONVERTS.put(NoCodeWfNodeApiInvoke.class, NoCodeWfNodeApiInvokeConvert::new);
    }

    /**
     * Throws so that the class cannot be instantiated.
     */
    private WfModelConvert() {
        throw new IllegalStateException("WfModelConvert class");
    }

    @SuppressWarnings("unchecked")
    private static AbstractWfModelNodeConvert<NoCodeWfNode> getConvert(NoCodeWfNode node, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        // The unchecked cast lets callers pass any node as NoCodeWfNode. It relies on each class
        // key being paired with the converter for that node class.
        return (AbstractWfModelNodeConvert<NoCodeWfNode>) CONVERTS.getOrDefault(node.getClass(), WfModelCommonConvert::new).apply(ctx, ncMetaData);
    }

    /**
     * 修复节点的输出参数
     */
    public static void fixupOutParams(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        for (NoCodeWfNode node : ncMetaData.getNodes()) {
            getConvert(node, ctx, ncMetaData).onFixupOutParams(node);
        }
    }

    /**
     * The base converter's after-load hook does nothing, so only converters that override it act
     * here.
     */
    public static void onAfterLoad(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        for (NoCodeWfNode node : ncMetaData.getNodes()) {
            getConvert(node, ctx, ncMetaData).onAfterLoad(node);
        }
    }

    /**
     * Converts each node against its saved version (same id and type), and marks the process as
     * needing a new published version when a node's converter says so, or when the nodes or the
     * edges between them are not those saved.
     *
     * @param oldNcMetaData the saved process, null when not saved yet
     */
    public static void onBeforeSave(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        // Edges are compared as sets of lower-cased "source>target" keys, so edge order, letter
        // case and duplicates are ignored: A>B and a>b give the one key "a>b". A saved node
        // missing from the new process also counts as a change.
        boolean changed = oldNcMetaData == null || !getEdgeKeys(ncMetaData).equals(getEdgeKeys(oldNcMetaData))
                || oldNcMetaData.getNodes().stream().anyMatch(n -> findNode(ncMetaData, n) == null);
        for (NoCodeWfNode node : ncMetaData.getNodes()) {
            // A node counts as new when no saved node has the same class and the same id, ignoring
            // case. A node whose type changed under the same id is therefore new, and its
            // converter gets null as oldNode.
            NoCodeWfNode oldNode = findNode(oldNcMetaData, node);
            changed |= oldNode == null;
            // Every node still goes through its converter even when a change is already known,
            // because the converter may set the publish flag itself.
            getConvert(node, ctx, ncMetaData).onBeforeSave(node, oldNode);
        }
        // The flag is only ever set to true here and never cleared.
        if (changed) {
            ncMetaData.setNeedPublishNewVersion(true);
        }
    }

    private static Set<String> getEdgeKeys(NoCodeWfMetaData ncMetaData) {
        return ncMetaData.getEdges().stream().map(e -> (e.getSource() + ">" + e.getTarget()).toLowerCase()).collect(Collectors.toSet());
    }

    private static NoCodeWfNode findNode(NoCodeWfMetaData ncMetaData, NoCodeWfNode node) {
        if (ncMetaData == null) {
            return null;
        }
        return ncMetaData.getNodes().stream()
                .filter(n -> n.getClass() == node.getClass() && n.getId() != null && n.getId().equalsIgnoreCase(node.getId()))
                .findFirst().orElse(null);
    }
}
