// Stand-in for the host's metadata of an entity (the main entity or an entry) and of its items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.commonfield.Field;

public class Entity<T, I> extends EntityItem<T> {

    private final List<EntityItem<?>> items = new ArrayList<>();
    private String appId;

    public String getTableName() {
        return getString("TableName");
    }

    /**
     * The items whose parent is this entity; entries without a parent belong to the main entity.
     */
    public List<EntityItem<?>> getItems() {
        return items;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The runtime type of this (main) entity: a property per field, those of an entry with the
     * entry's type as parent.
     */
    public MainEntityType buildDataEntityType() {
        BillEntityType type = new BillEntityType(getKey(), appId);
        type.setDisplayName(getName());
        for (EntityItem<?> item : items) {
            if (item instanceof Field) {
                type.getProperties().add(item.createDynamicProperty(type));
            } else if (item instanceof Entity) {
                type.getProperties().add(item.createDynamicProperty(type));
                EntryType entryType = new EntryType(item.getKey());
                for (EntityItem<?> entryItem : ((Entity<?, ?>) item).getItems()) {
                    if (entryItem instanceof Field) {
                        type.getProperties().add(entryItem.createDynamicProperty(entryType));
                    }
                }
            }
        }
        return type;
    }
}
