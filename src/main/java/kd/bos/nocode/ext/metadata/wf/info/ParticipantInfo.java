package kd.bos.nocode.ext.metadata.wf.info;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理人设置：所选的人员、组织、角色和节点字段
 */
public class ParticipantInfo {

    private List<ParticipantItem> sourceData = new ArrayList<>();

    public List<ParticipantItem> getSourceData() {
        return sourceData;
    }

    public void setSourceData(List<ParticipantItem> sourceData) {
        this.sourceData = sourceData;
    }

    /**
     * The values of the chosen persons: user ids, and the variables of node fields.
     */
    @JSONField(serialize = false)
    public String[] getPerson() {
        return sourceData.stream().filter(e -> "user".equals(e.getType()) || "node".equals(e.getType()))
                .map(ParticipantItem::getValue).toArray(String[]::new);
    }
}
