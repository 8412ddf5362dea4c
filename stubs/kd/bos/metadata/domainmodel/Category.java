// Stand-in for the host's category of a domain model: a group of element types.
package kd.bos.metadata.domainmodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractElement;

public class Category extends AbstractElement {

    public List<ElementType> getElementTypes() {
        return DcJsonSerializer.bindAll((List<Map<String, Object>>) getAttributes().get("ElementTypes"), ElementType.class);
    }
}
