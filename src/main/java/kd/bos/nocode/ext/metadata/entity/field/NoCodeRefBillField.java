/*
 * Reference-to-form field whose settings are read from its attribute map by fixed string keys and
 * whose runtime property is a NoCodeRefBillProp.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.metadata.INoCodeRefBillField;

/**
 * 关联表单字段
 */
public class NoCodeRefBillField extends RefBillField<Object> implements INoCodeRefBillField {

    @Override
    public String getPropsDisplay() {
        return getString("PropsDisplay");
    }

    @Override
    public String getRefTableKey() {
        return getString("RefTableKey");
    }

    @Override
    public String getShowType() {
        return getString("ShowType");
    }

    /**
     * Multi "1" 为多选
     */
    @Override
    public boolean isMultiSelect() {
        // Only the exact string "1" means multi-select; null, "0" or any other value gives false.
        return "1".equals(getString("Multi"));
    }

    @Override
    public IDataEntityProperty createDynamicProperty(IDataEntityType parent) {
        // The new property gets this field's key, name and whole attribute map.
        return new NoCodeRefBillProp(getKey(), getName(), parent, getAttributes());
    }
}
