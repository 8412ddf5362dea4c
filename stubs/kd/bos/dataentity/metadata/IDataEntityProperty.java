// Stand-in for the host's runtime property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    /**
     * A design attribute of the field behind the property, such as "showType" or "_Type_".
     */
    Object getCustomProperty(String key);
}
