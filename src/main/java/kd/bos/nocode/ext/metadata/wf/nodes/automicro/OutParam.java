/*
 * Describes one output parameter: its number, display name, data type and type options.
 */
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.HashMap;
import java.util.Map;

/**
 * 节点的输出参数，即节点执行结果变量的一项
 */
public class OutParam {

    private String number;
    private String name;
    private String type;
    /**
     * Starts as an empty map, so a parameter with no options still returns a map; the setter may
     * replace it with any map or null.
     */
    private Map<String, Object> option = new HashMap<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void setOption(Map<String, Object> option) {
        this.option = option;
    }
}
