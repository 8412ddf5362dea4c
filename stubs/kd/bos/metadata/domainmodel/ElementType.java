// Stand-in for the host's element type of a domain model: a kind of control or field a designer
// can place, with its base type, what it accepts and its properties.
package kd.bos.metadata.domainmodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractElement;

public class ElementType extends AbstractElement {

    public String getBaseType() {
        return getString("BaseType");
    }

    public Map<String, Object> getAccept() {
        return (Map<String, Object>) getAttributes().get("Accept");
    }

    public List<Property> getProperties() {
        return DcJsonSerializer.bindAll((List<Map<String, Object>>) getAttributes().get("Properties"), Property.class);
    }
}
