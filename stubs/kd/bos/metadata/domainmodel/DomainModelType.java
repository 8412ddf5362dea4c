// Stand-in for the host's domain model: the categories of element types a designer offers.
package kd.bos.metadata.domainmodel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractElement;

public class DomainModelType extends AbstractElement {

    /**
     * The types a serializer binds a domain model map to.
     */
    public static List<IDataEntityType> getDomainModelTypeEntityTypes() {
        return Arrays.asList(new DataEntityType(DomainModelType.class), new DataEntityType(Category.class),
                new DataEntityType(ElementType.class), new DataEntityType(Property.class));
    }

    public List<Category> getCategories() {
        return DcJsonSerializer.bindAll((List<Map<String, Object>>) getAttributes().get("Categories"), Category.class);
    }

    /**
     * The element type of the given id in any category, or null.
     */
    public ElementType getElementType(String id) {
        return getCategories().stream().flatMap(c -> c.getElementTypes().stream())
                .filter(t -> t.getId().equals(id)).findFirst().orElse(null);
    }
}
