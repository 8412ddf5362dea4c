/*
 * Describes a gateway node; one flag tells a converging gateway from a branching one.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

/**
 * 分支网关；汇聚网关(nullNode)的 parentId 是它所汇聚的分支网关
 */
public class NoCodeWfNodeGateway extends NoCodeWfNode {

    /**
     * Defaults to false, so a gateway is branching unless this flag is set.
     */
    private boolean nullNode;

    public boolean isNullNode() {
        return nullNode;
    }

    public void setNullNode(boolean nullNode) {
        this.nullNode = nullNode;
    }
}
