/*
 * Graph node with a display name and handle status; NoCodeWfMetaHelper also builds it for any node
 * type without a registered class.
 */
package kd.bos.nocode.ext.metadata.wf;

/**
 * 流程图的节点；没有专门类的节点类型也用它
 */
public class NoCodeWfNode extends NoCodeWfGraphCell {

    private String name;
    private String handleStatus;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }
}
