// Stand-in for the host's runtime property of a field, built from the field's metadata.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class FieldProp implements ISimpleProperty {

    private final String name;
    private final LocaleString displayName;
    private final IDataEntityType parent;
    private final Map<String, Object> customProperties;

    public FieldProp(String name, LocaleString displayName, IDataEntityType parent, Map<String, Object> customProperties) {
        this.name = name;
        this.displayName = displayName;
        this.parent = parent;
        this.customProperties = customProperties;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Object getCustomProperty(String key) {
        return customProperties.get(key);
    }
}
