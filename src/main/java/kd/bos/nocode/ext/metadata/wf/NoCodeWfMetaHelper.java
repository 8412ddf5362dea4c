/*
 * Converts a process between the designer's map and NoCodeWfMetaData in both directions. Reading
 * binds the top-level properties, then builds one node per entry of "nodes", with its class picked
 * by the entry's "type", and one edge per entry of "edges", keeping each source map as the cell's
 * raw map. Writing starts every map from that raw map and lays the bean's current properties over
 * it, so keys no model class knows are passed back untouched.
 */
package kd.bos.nocode.ext.metadata.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCalculate;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCustomJson;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeGateway;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUpdateBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;

/**
 * <pre>
 * 流程与设计器数据的转换。设计器的数据：
 * {"id", "key", "name", ..., "nodes": [{"id", "type", "name", "parentId", ...该类型节点的属性}],
 *  "edges": [{"id", "source", "target"}]}
 * 节点按 type 转为对应的节点类，未知的类型转为 {@link NoCodeWfNode}
 * </pre>
 */
public class NoCodeWfMetaHelper {

    private static final String KEY_NODES = "nodes";
    private static final String KEY_EDGES = "edges";

    /**
     * Built-in type-to-class registry, filled once by the static block; deserializeFromMap
     * consults it only after the caller's own map.
     */
    private static final Map<String, Class<? extends NoCodeWfNode>> NODE_TYPES = new HashMap<>();

    static {
        NODE_TYPES.put("start", NoCodeWfNodeStart.class);
        NODE_TYPES.put("end", NoCodeWfNodeEnd.class);
        NODE_TYPES.put("gateway", NoCodeWfNodeGateway.class);
        NODE_TYPES.put("audit", NoCodeWfNodeAudit.class);
        NODE_TYPES.put("judge", NoCodeWfNodeJudge.class);
        NODE_TYPES.put("newBill", NoCodeWfNodeNewBill.class);
        NODE_TYPES.put("updateBill", NoCodeWfNodeUpdateBill.class);
        NODE_TYPES.put("queryData", NoCodeWfNodeQueryData.class);
        NODE_TYPES.put("notify", NoCodeWfNodeNotify.class);
        NODE_TYPES.put("calculate", NoCodeWfNodeCalculate.class);
        NODE_TYPES.put("userInput", NoCodeWfNodeUserInput.class);
        NODE_TYPES.put("customJson", NoCodeWfNodeCustomJson.class);
        NODE_TYPES.put("apiInvoke", NoCodeWfNodeApiInvoke.class);
    }

    /**
     * Only static methods are offered; the throwing constructor stops instantiation even through
     * reflection.
     */
    private NoCodeWfMetaHelper() {
        throw new IllegalStateException("NoCodeWfMetaHelper class");
    }

    /**
     * Builds the process from the designer's map.
     *
     * @param content   the designer's map
     * @param nodeTypes node classes by type that replace or add to the built-in ones; null for none
     */
    public static NoCodeWfMetaData deserializeFromMap(Map<String, Object> content, Map<String, Class<? extends NoCodeWfNode>> nodeTypes) {
        JSONObject map = new JSONObject(content);
        // Binds id, key, name and procInstId; the node and edge lists and the raw map are excluded
        // from binding by their annotations and are filled below.
        NoCodeWfMetaData metaData = map.toJavaObject(NoCodeWfMetaData.class);
        metaData.setRawMap(content);
        for (JSONObject nodeMap : getList(map, KEY_NODES)) {
            // Lookup order is the caller's map, then the built-in registry, then NoCodeWfNode.
            // E.g. with nodeTypes null, "audit" gives NoCodeWfNodeAudit and an unregistered "foo"
            // gives NoCodeWfNode.
            Class<? extends NoCodeWfNode> nodeClass = nodeTypes == null ? null : nodeTypes.get(nodeMap.getString("type"));
            if (nodeClass == null) {
                nodeClass = NODE_TYPES.getOrDefault(nodeMap.getString("type"), NoCodeWfNode.class);
            }
            NoCodeWfNode node = nodeMap.toJavaObject(nodeClass);
            // The node map is kept as the raw map, so properties its class lacks survive
            // serializeToMap.
            node.setRawMap(nodeMap);
            metaData.getNodes().add(node);
        }
        for (JSONObject edgeMap : getList(map, KEY_EDGES)) {
            NoCodeWfEdge edge = edgeMap.toJavaObject(NoCodeWfEdge.class);
            edge.setRawMap(edgeMap);
            metaData.getEdges().add(edge);
        }
        return metaData;
    }

    /**
     * A missing or null array gives an empty list, so a map without "nodes" or "edges" yields no
     * nodes or edges.
     */
    private static List<JSONObject> getList(JSONObject map, String key) {
        return map.getJSONArray(key) == null ? new ArrayList<>() : map.getJSONArray(key).toJavaList(JSONObject.class);
    }

    /**
     * The designer's map of the process: what the designer sent, with the model's properties as
     * they are now.
     */
    public static Map<String, Object> serializeToMap(NoCodeWfMetaData metaData) {
        // The top-level bean excludes the lists, so the raw "nodes" and "edges" are replaced here
        // from the current lists; cells removed from those lists disappear from the output.
        JSONObject map = toMap(metaData.getRawMap(), metaData);
        map.put(KEY_NODES, metaData.getNodes().stream().map(n -> toMap(n.getRawMap(), n)).collect(Collectors.toList()));
        map.put(KEY_EDGES, metaData.getEdges().stream().map(e -> toMap(e.getRawMap(), e)).collect(Collectors.toList()));
        return map;
    }

    /**
     * Raw entries go in first and the bean's properties second, so for a key in both the bean's
     * current value wins. E.g. raw {"name":"a","x":1} with bean name "b" gives name "b" and still
     * keeps x as 1.
     */
    private static JSONObject toMap(Map<String, Object> rawMap, Object bean) {
        JSONObject map = new JSONObject();
        if (rawMap != null) {
            map.putAll(rawMap);
        }
        map.putAll((JSONObject) JSON.toJSON(bean));
        return map;
    }

    public static String serializeToString(NoCodeWfMetaData metaData) {
        return JSON.toJSONString(serializeToMap(metaData));
    }

    /**
     * The start node, or null when the process has none.
     */
    public static NoCodeWfNodeStart getStartNode(NoCodeWfMetaData metaData) {
        // Returns the first start node in list order; any further start nodes are ignored.
        return (NoCodeWfNodeStart) metaData.getNodes().stream().filter(n -> n instanceof NoCodeWfNodeStart).findFirst().orElse(null);
    }
}
