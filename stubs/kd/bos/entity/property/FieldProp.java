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

    /**
     * The field attribute of that name; the runtime name may differ from the attribute's in case,
     * as "showType" for "ShowType".
     */
    @Override
    public Object getCustomProperty(String key) {
        if (customProperties.containsKey(key)) {
            return customProperties.get(key);
        }
        return customProperties.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(key))
                .map(java.util.Map.Entry::getValue).findFirst().orElse(null);
    }
}
