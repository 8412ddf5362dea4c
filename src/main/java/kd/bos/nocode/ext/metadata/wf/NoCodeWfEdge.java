/*
 * Connection in the process graph; source and target hold the cell ids from the designer's edge
 * map, unchecked against the node list.
 */
package kd.bos.nocode.ext.metadata.wf;

/**
 * 流程图的连线
 */
public class NoCodeWfEdge extends NoCodeWfGraphCell {

    private String source;
    private String target;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
