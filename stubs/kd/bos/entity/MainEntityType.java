// Stand-in for the host's runtime type of a form's main entity, with the properties of its
// fields (those inside entries have an EntryType as parent).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.FieldProp;

public class MainEntityType implements IDataEntityType {

    private final String name;
    private final String appId;
    private LocaleString displayName;
    private final List<IDataEntityProperty> properties = new ArrayList<>();
    private final ISimpleProperty primaryKey = new FieldProp("id", null, this, new java.util.HashMap<>());

    public MainEntityType(String name, String appId) {
        this.name = name;
        this.appId = appId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAppId() {
        return appId;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }

    /**
     * The property of the given key, ignoring case, or null.
     */
    public IDataEntityProperty getProperty(String propertyName) {
        return properties.stream().filter(p -> p.getName().equalsIgnoreCase(propertyName)).findFirst().orElse(null);
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }
}
