/*
 * An immutable pair of a data type and its options for a value being assigned; the option map is
 * stored as passed, not copied.
 */
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.Map;

/**
 * 赋值对象的数据类型和选项
 */
public class AssignmentInfo {

    private final String type;
    private final Map<String, Object> option;

    public AssignmentInfo(String type, Map<String, Object> option) {
        this.type = type;
        this.option = option;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
