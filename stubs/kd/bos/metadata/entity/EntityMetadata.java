// Stand-in for the host's entity metadata of a form: its main entity, entries and fields, bound
// from the "entitymeta" designer map.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractElement {

    private List<EntityItem<?>> items;
    private String bizappId;

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
        items = null;
    }

    /**
     * All items, the main entity first; each entity knows the items whose parent it is.
     */
    public List<EntityItem<?>> getItems() {
        if (items == null) {
            List<EntityItem<?>> bound = new ArrayList<>((List) DcJsonSerializer.bindAll((List<Map<String, Object>>) getAttributes().get("Items"), Field.class));
            Entity<?, ?> root = bound.isEmpty() || !(bound.get(0) instanceof Entity) ? null : (Entity<?, ?>) bound.get(0);
            for (EntityItem<?> item : bound) {
                if (item == root) {
                    root.setAppId(bizappId);
                    continue;
                }
                Entity<?, ?> parent = root;
                for (EntityItem<?> candidate : bound) {
                    if (candidate instanceof Entity && candidate.getId() != null && candidate.getId().equals(item.getParentId())) {
                        parent = (Entity<?, ?>) candidate;
                    }
                }
                if (parent != null) {
                    parent.getItems().add(item);
                }
            }
            items = bound;
        }
        return items;
    }

    public List<Entity<?, ?>> getEntitys() {
        return getItems().stream().filter(i -> i instanceof Entity).map(i -> (Entity<?, ?>) i).collect(Collectors.toList());
    }

    public Entity<?, ?> getRootEntity() {
        return getEntitys().get(0);
    }

    public Field<?> getFieldByKey(String key) {
        return (Field<?>) getItems().stream().filter(i -> i instanceof Field && i.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    public EntryEntity<?> getEntryById(String id) {
        return (EntryEntity<?>) getItems().stream().filter(i -> i instanceof EntryEntity && i.getId().equals(id)).findFirst().orElse(null);
    }

    public String getDBRouteKey() {
        Object route = getRootEntity().getAttributes().get("DBRouteKey");
        return route == null ? "sys" : route.toString();
    }
}
