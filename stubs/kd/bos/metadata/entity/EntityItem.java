// Stand-in for the host's metadata of an entity item (an entity or a field).
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.AbstractElement;

public abstract class EntityItem<T> extends AbstractElement {

    public String getParentId() {
        return getString("ParentId");
    }

    public String getType() {
        return getString("_Type_");
    }

    /**
     * The runtime property of the item; its custom properties are the item's attributes.
     */
    public IDataEntityProperty createDynamicProperty(IDataEntityType parent) {
        return new FieldProp(getKey(), getName(), parent, getAttributes());
    }
}
