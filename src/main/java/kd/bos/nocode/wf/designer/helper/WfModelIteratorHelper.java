/*
 * Walks a no-code workflow graph as one flat sequence of nodes and edges, starting from a start
 * node. The outer iterator follows the first outgoing edge of each plain node. At a real gateway
 * it hands over to a GatewayNodeIterator, which walks each outgoing branch in turn until that
 * branch reaches the gateway's closing null node, and then yields that null node once as the join.
 * Gateways nested inside a branch get their own iterator in the same way. As nodes pass, the
 * gateway iterators record in the shared WfDesignerCtx which gateway and branch edge each node
 * belongs to, and the outer constructor clears that record first.
 */
package kd.bos.nocode.wf.designer.helper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfEdge;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeGateway;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;

/**
 * <pre>
 * 流程设计器图遍历器
 * 通过for (NoCodeWfGraphCell cell : (Iterable<NoCodeWfGraphCell>) () -> WfModelIteratorHelper.getIterator(ncMetaData, ctx));
 * 遍历流程图
 * </pre>
 */
public class WfModelIteratorHelper {

    /**
     * Throws even when reached by reflection, since the class only offers a static factory and
     * nested iterators.
     */
    private WfModelIteratorHelper() {
        throw new IllegalStateException("WfModelIteratorHelper class");
    }

    /**
     * Each call starts a new walk and clears the context's gateway membership, so running two
     * walks over one ctx at the same time wipes the first walk's records.
     */
    public static Iterator<NoCodeWfGraphCell> getIterator(NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        return new NoCodeWfGraphCellIterator(ncMetaData, ctx);
    }

    /**
     * Returns a branch iterator only for a real gateway; a null gateway (a join point) and every
     * other node give null, which tells the caller to follow the first outgoing edge instead.
     */
    private static Iterator<NoCodeWfGraphCell> getNodeIterator(NoCodeWfGraphCell node, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        if (node instanceof NoCodeWfNodeGateway && !((NoCodeWfNodeGateway) node).isNullNode()) {
            return new GatewayNodeIterator(node, ncMetaData, ctx);
        }
        return null;
    }

    /**
     * Walks start node, edge, node and so on, following only the first outgoing edge of each node.
     * Every gateway is handed to a GatewayNodeIterator. The walk stops after an end node or a node
     * without outgoing edges.
     */
    static class NoCodeWfGraphCellIterator implements Iterator<NoCodeWfGraphCell> {

        private NoCodeWfMetaData ncMetaData;
        /**
         * The cell the next call to next() returns; null once the walk has ended.
         */
        private NoCodeWfGraphCell nextCell;
        /**
         * Set while a gateway's branches are being walked, and cleared once its join node has been
         * taken.
         */
        private Iterator<NoCodeWfGraphCell> nodeIterator;
        private WfDesignerCtx ctx;

        public NoCodeWfGraphCellIterator(NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
            this.ctx = ctx;
            ctx.getBelongToGatewayNode().clear();
            this.ncMetaData = ncMetaData;
            // Only the first start node found in getNodes() is used as the entry point.
            Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n -> n instanceof NoCodeWfNodeStart).findFirst();
            if (!first.isPresent()) {
                throw new KDBizException("invalid NoCodeWfMetaData");
            }
            this.nextCell = first.get();
        }


        @Override
        public boolean hasNext() {
            return nextCell != null;
        }

        @Override
        public NoCodeWfGraphCell next() {
            NoCodeWfGraphCell ret = nextCell;
            if (ret == null) {
                throw new NoSuchElementException();
            }
            // The successor is computed eagerly, so hasNext is a plain null check, and an edge
            // pointing at a missing node makes next() throw before that edge is handed out.
            this.nextCell = findNextCell();
            return ret;
        }


        private NoCodeWfGraphCell findNextCell() {
            if (nextCell == null) {
                return null;
            }
            // GatewayNodeIterator.next returns its closing null node without advancing, so even
            // after hasNext turns false this call still yields that node as the join, and the
            // delegation then ends.
            if (nodeIterator != null) {
                if (nodeIterator.hasNext()) {
                    return nodeIterator.next();
                }
                NoCodeWfGraphCell join = nodeIterator.next();
                nodeIterator = null;
                return join;
            }
            NoCodeWfGraphCell node;
            // An end node finishes the walk, and its outgoing edges are never looked at.
            if (nextCell instanceof NoCodeWfNodeEnd) {
                node = null;
            } else if (nextCell instanceof NoCodeWfNode) {
                NoCodeWfNode nodeCode = (NoCodeWfNode) nextCell;
                nodeIterator = getNodeIterator(nodeCode, ncMetaData, ctx);
                if (nodeIterator != null) {
                    // The gateway itself was just returned, so the first cell from its iterator is
                    // its first branch edge; a gateway with no outgoing edges makes this call
                    // throw KDBizException.
                    return nodeIterator.next();
                } else {
                    //选择边
                    Optional<NoCodeWfEdge> first = ncMetaData.getEdges().stream().filter(e -> e.getSource().equalsIgnoreCase(nodeCode.getId())).findFirst();
                    // Only the first edge in getEdges() order whose source matches (ignoring case)
                    // is taken, and a node with no outgoing edge ends the walk without an error.
                    if (!first.isPresent()) {
                        return null;
                    }
                    node = first.get();
                }
            } else {
                NoCodeWfEdge edgeCell = (NoCodeWfEdge) nextCell;
                // An edge whose target matches no node aborts the walk instead of ending it
                // quietly.
                Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n -> n.getId().equalsIgnoreCase(edgeCell.getTarget())).findFirst();
                if (!first.isPresent()) {
                    throw new KDBizException("invalid NoCodeWfMetaData");
                }
                node = first.get();
            }
            return node;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Can't remove keys from KeyStore");
        }
    }

    /**
     * For each outgoing edge of one gateway, yields the edge and then the cells along that branch
     * until the branch reaches this gateway's null node, then moves on to the next edge; after the
     * last branch it stops on the null node.
     */
    static class GatewayNodeIterator implements Iterator<NoCodeWfGraphCell> {

        private NoCodeWfMetaData ncMetaData;
        private NoCodeWfGraphCell node;
        private NoCodeWfGraphCell nextCell;
        private Iterator<NoCodeWfGraphCell> nodeIterator;
        /**
         * Branches not yet walked, keyed by edge id in getEdges() order; edges that share an id
         * collapse into the last one, kept at the first one's position.
         */
        private Map<String, NoCodeWfEdge> edgeIds = new LinkedHashMap<>(64);
        private WfDesignerCtx ctx;
        /**
         * Id of the branch edge being walked, stored with each node recorded in ctx; null once no
         * branch remains.
         */
        private String currentSwitch;

        public GatewayNodeIterator(NoCodeWfGraphCell node, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
            this.ctx = ctx;
            this.ncMetaData = ncMetaData;
            this.node = node;
            List<NoCodeWfEdge> edges = ncMetaData.getEdges().stream().filter(e -> e.getSource().equalsIgnoreCase(node.getId())).collect(Collectors.toList());
            for (NoCodeWfEdge edge : edges) {
                edgeIds.put(edge.getId(), edge);
            }
            // With no outgoing edges this stays null, so the first next() throws.
            nextCell = nextSwitch();
        }

        /**
         * Takes and removes the oldest remaining branch, e.g. edges e1, e2, e3 come out as e1,
         * then e2, then e3, then null.
         */
        private NoCodeWfEdge nextSwitch() {
            if (edgeIds.size() > 0) {
                Map.Entry<String, NoCodeWfEdge> next = edgeIds.entrySet().iterator().next();
                String edgeId = next.getKey();
                currentSwitch = edgeId;
                NoCodeWfEdge edge = next.getValue();
                edgeIds.remove(edgeId);
                return edge;
            }
            currentSwitch = null;
            return null;
        }

        @Override
        public boolean hasNext() {
            // Reaching this gateway's null node counts as exhausted even though next() still
            // returns it; the outer walker relies on this to fetch the join.
            boolean nullNode = isNullNode(nextCell);
            if (nullNode) {
                return false;
            }
            return nextCell != null;
        }

        @Override
        public NoCodeWfGraphCell next() {
            NoCodeWfGraphCell ret = nextCell;
            if (ret == null) {
                throw new KDBizException(ResManager.loadKDString("流程数据异常", "WfModelIteratorHelper_0", "bos-nocode-formplugin"));
            }
            boolean nullNode = isNullNode(ret);
            // The null node is returned without advancing, so every later call returns it again.
            if (nullNode) {
                return ret;
            }
            // Nodes of nested gateways, already recorded by the inner iterator, are recorded again
            // here with this gateway and the current branch edge; edges are never recorded.
            if (ret instanceof NoCodeWfNode) {
                ctx.addBelongToGatewayNode(ret.getId(), node.getId(), currentSwitch);
            }
            this.nextCell = findNextCell();
            return ret;
        }


        private NoCodeWfGraphCell findNextCell() {
            if (nextCell == null) {
                return null;
            }
            if (nodeIterator != null) {
                if (nodeIterator.hasNext()) {
                    return nodeIterator.next();
                }
                NoCodeWfGraphCell join = nodeIterator.next();
                nodeIterator = null;
                return join;
            }
            NoCodeWfGraphCell node;
            if (nextCell instanceof NoCodeWfNode) {
                NoCodeWfNode nodeCode = (NoCodeWfNode) nextCell;
                nodeIterator = getNodeIterator(nodeCode, ncMetaData, ctx);
                if (nodeIterator != null) {
                    return nodeIterator.next();
                } else {

                    //已结束判断
                    if (isNullNode(nodeCode)) {
                        return nextCell;
                    }

                    //选择边
                    Optional<NoCodeWfEdge> first = ncMetaData.getEdges().stream().filter(e -> e.getSource().equalsIgnoreCase(nodeCode.getId())).findFirst();
                    // A branch node with no outgoing edge ends the whole gateway walk: nextCell
                    // becomes null, the remaining branches are skipped, and the outer walker's
                    // call for the join throws.
                    if (!first.isPresent()) {
                        return null;
                    }
                    node = first.get();
                }
            } else {
                NoCodeWfEdge edgeCell = (NoCodeWfEdge) nextCell;
                Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n -> n.getId().equalsIgnoreCase(edgeCell.getTarget())).findFirst();
                if (!first.isPresent()) {
                    throw new KDBizException("invalid NoCodeWfMetaData");
                }
                node = first.get();
                // Reaching this gateway's null node ends the branch, e.g. with two branches the
                // walk yields e1, its cells, e2, its cells, and only then the null node.
                if (isNullNode(node)) {
                    NoCodeWfGraphCell nSwitch = nextSwitch();
                    if (nSwitch == null) {
                        nextCell = node;
                    } else {
                        nextCell = nSwitch;
                    }
                    return nextCell;
                }
            }
            return node;
        }

        /**
         * A cell is this gateway's closing node only if it is a null gateway whose parent id
         * equals this gateway's id, ignoring case; null nodes of nested gateways fail the parent
         * check.
         */
        private boolean isNullNode(NoCodeWfGraphCell nextCell) {
            return nextCell instanceof NoCodeWfNodeGateway
                    && ((NoCodeWfNodeGateway) nextCell).isNullNode()
                    && node.getId().equalsIgnoreCase(nextCell.getParentId());
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Can't remove keys from KeyStore");
        }
    }
}
