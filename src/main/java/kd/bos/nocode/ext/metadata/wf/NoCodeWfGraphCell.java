package kd.bos.nocode.ext.metadata.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

/**
 * 流程图的元素(节点或连线)：标识、类型和所属的父元素
 */
public abstract class NoCodeWfGraphCell {

    private String id;
    private String type;
    private String parentId;
    private Map<String, Object> rawMap;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * The map the designer sent for this cell; the properties the model does not know are given
     * back from it.
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<String, Object> getRawMap() {
        return rawMap;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setRawMap(Map<String, Object> rawMap) {
        this.rawMap = rawMap;
    }

    /**
     * Cells are equal when they are of the same class and all their properties are.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && JSON.toJSONString(this).equals(JSON.toJSONString(o));
    }

    @Override
    public int hashCode() {
        return JSON.toJSONString(this).hashCode();
    }
}
