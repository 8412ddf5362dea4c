package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.info.CustomJsonRow;

/**
 * 自定义JSON构造节点
 */
public class NoCodeWfNodeCustomJson extends NoCodeWfNodeAutoMicroSrv {

    private List<CustomJsonRow> sourceData = new ArrayList<>();

    public List<CustomJsonRow> getSourceData() {
        return sourceData;
    }

    public void setSourceData(List<CustomJsonRow> sourceData) {
        this.sourceData = sourceData;
    }

    /**
     * A copy of the rows of the source data: saving rewrites the variable keys of these rows for the
     * runtime, which must not change the source data the designer edits.
     */
    @JSONField(serialize = false)
    public List<CustomJsonRow> getCustomJsonRowList() {
        return SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(sourceData), CustomJsonRow.class);
    }

}
