package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

/**
 * 结束节点
 */
public class NoCodeWfNodeEnd extends NoCodeWfNode {
}
