// Stand-in for the host's metadata of a field; an item type the platform does not know is bound
// to this class.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {

    /**
     * The column of the field in its entity's table.
     */
    public String getFieldName() {
        return getString("FieldName");
    }

    public String getTableName(Entity<?, ?> entity) {
        return entity.getTableName();
    }

}
