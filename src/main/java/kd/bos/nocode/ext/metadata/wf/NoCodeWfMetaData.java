/*
 * Process model exchanged with the designer: identifiers, the shown process instance, the node and
 * edge lists, a publish flag and the raw map it was read from. Only id, key, name and procInstId
 * take part in fastjson binding; the rest is annotated out, so NoCodeWfMetaHelper fills and writes
 * the lists itself and the flag never reaches the designer's map.
 */
package kd.bos.nocode.ext.metadata.wf;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 无代码流程：节点和连线，由 {@link NoCodeWfMetaHelper} 与设计器的数据互相转换
 */
public class NoCodeWfMetaData {

    private String id;
    private String key;
    private String name;
    private String procInstId;
    /**
     * Both lists start empty and their getters return these same instances, which the helper adds
     * to directly; there are no setters.
     */
    private List<NoCodeWfNode> nodes = new ArrayList<>();
    private List<NoCodeWfEdge> edges = new ArrayList<>();
    private boolean needPublishNewVersion;
    /**
     * The designer's map as given at read time; serializeToMap lays current properties over it,
     * and null means it starts from nothing.
     */
    private Map<String, Object> rawMap;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The process instance shown, when the designer shows one.
     */
    public String getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(String procInstId) {
        this.procInstId = procInstId;
    }

    @JSONField(serialize = false, deserialize = false)
    public List<NoCodeWfNode> getNodes() {
        return nodes;
    }

    @JSONField(serialize = false, deserialize = false)
    public List<NoCodeWfEdge> getEdges() {
        return edges;
    }

    /**
     * Whether saving must publish a new version of the process rather than update the latest one;
     * set while converting before the save.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isNeedPublishNewVersion() {
        return needPublishNewVersion;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setNeedPublishNewVersion(boolean needPublishNewVersion) {
        this.needPublishNewVersion = needPublishNewVersion;
    }

    @JSONField(serialize = false, deserialize = false)
    public Map<String, Object> getRawMap() {
        return rawMap;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setRawMap(Map<String, Object> rawMap) {
        this.rawMap = rawMap;
    }
}
