// Stand-in for the host's form metadata: the form's controls ("formmeta") and its entity
// metadata ("entitymeta").
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractElement {

    private List<ControlAp<?>> items;
    private EntityMetadata entityMetadata;
    private String bizappId;
    private String modelType;

    public List<ControlAp<?>> getItems() {
        if (items == null) {
            items = (List) DcJsonSerializer.bindAll((List<Map<String, Object>>) getAttributes().get("Items"), ControlAp.class);
        }
        return items;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /**
     * The designer map of the form, as the form designer opens it.
     */
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", getId());
        meta.put("caption", getString("Name"));
        meta.put("bizappid", bizappId);
        meta.put("modelType", modelType);
        meta.put("formmeta", getAttributes());
        meta.put("entitymeta", entityMetadata.getAttributes());
        return meta;
    }
}
