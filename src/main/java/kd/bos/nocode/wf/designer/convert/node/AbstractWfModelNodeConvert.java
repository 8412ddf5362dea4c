package kd.bos.nocode.wf.designer.convert.node;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 一类节点的转换：加载后、保存前处理节点，并判断保存时是否要发布新版本
 *
 * @param <T> 节点类型
 */
public abstract class AbstractWfModelNodeConvert<T extends NoCodeWfNode> {

    protected WfDesignerCtx ctx;

    protected NoCodeWfMetaData ncMetaData;

    public AbstractWfModelNodeConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        this.ctx = ctx;
        this.ncMetaData = ncMetaData;
    }

    /**
     * 新建该类型的节点
     */
    protected abstract T convertTo_CreateNode();

    /**
     * 把节点中可以显示的属性复制到显示用的节点
     *
     * @return whether the node has such properties
     */
    protected abstract boolean convertTo_disp(T node, T disp);

    /**
     * 与上次保存的节点相比，是否要发布新版本
     *
     * @param oldNode the saved node, null for a new node
     */
    protected abstract boolean isNeedPublishNewVersion(T node, T oldNode);

    /**
     * 保存前：比较上次保存的节点，需要时标记流程发布新版本
     */
    public void onBeforeSave(T node, T oldNode) {
        if (isNeedPublishNewVersion(node, oldNode)) {
            ncMetaData.setNeedPublishNewVersion(true);
        }
    }

    /**
     * 加载后
     */
    public void onAfterLoad(T node) {
    }

    /**
     * 修复输出参数
     */
    public void onFixupOutParams(T node) {
    }
}
