// Stand-in for the host's base of metadata elements. An element is a view over its designer map:
// its attributes are read from and written to that map.
package kd.bos.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractElement {

    private Map<String, Object> attributes = new LinkedHashMap<>();

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public String getId() {
        return getString("Id");
    }

    public void setId(String id) {
        attributes.put("Id", id);
    }

    public String getKey() {
        return getString("Key");
    }

    public void setKey(String key) {
        attributes.put("Key", key);
    }

    public LocaleString getName() {
        Object name = attributes.get("Name");
        return name == null ? null : new LocaleString(name.toString());
    }

    public void setName(LocaleString name) {
        attributes.put("Name", name == null ? null : name.getLocaleValue());
    }

    protected String getString(String key) {
        Object value = attributes.get(key);
        return value == null ? null : value.toString();
    }
}
