/*
 * Implemented by nodes that work on one target form's records.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

/**
 * 处理某个表单记录的节点
 */
public interface IHasFormId {

    String getTargetFormId();

    String getTargetFormCaption();
}
