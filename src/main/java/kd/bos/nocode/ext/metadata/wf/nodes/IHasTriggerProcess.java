package kd.bos.nocode.ext.metadata.wf.nodes;

/**
 * 保存记录后触发其他流程的节点
 */
public interface IHasTriggerProcess {

    /**
     * The ids of the processes to trigger, comma-separated.
     */
    String getTriggerProcess();
}
