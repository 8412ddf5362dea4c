// Stand-in for the host's metadata serializer: it binds a designer map to the metadata class its
// "_Type_" names. Bound objects are views over the same maps, so changes made through them stay
// in the map and building the design map back gives the maps themselves.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.metadata.AbstractElement;

public class DcJsonSerializer {

    /**
     * Where the platform's registry of element types finds a "_Type_", the no-code extension
     * types included.
     */
    private static final String[] TYPE_PACKAGES = {
            "kd.bos.metadata.form", "kd.bos.metadata.entity", "kd.bos.metadata.entity.commonfield",
            "kd.bos.metadata.entity.businessfield", "kd.bos.metadata.domainmodel",
            "kd.bos.nocode.ext.metadata.entity", "kd.bos.nocode.ext.metadata.entity.field",
            "kd.bos.nocode.ext.metadata.form.control"};

    private final List<IDataEntityType> types;
    private final DcBinder binder = new DcBinder();

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public DcBinder getBinder() {
        return binder;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object target) {
        String typeName = (String) map.get("_Type_");
        for (IDataEntityType type : types) {
            if (type.getName().equals(typeName) && type instanceof DataEntityType) {
                AbstractElement element = (AbstractElement) ((DataEntityType) type).createInstance();
                element.setAttributes(map);
                return element;
            }
        }
        return bind(map, null);
    }

    /**
     * Binds the map to the class of its "_Type_", or to the fallback class when the type is not
     * registered.
     */
    public static <T extends AbstractElement> T bind(Map<String, Object> map, Class<T> fallback) {
        Class<?> type = resolve((String) map.get("_Type_"));
        if (type == null) {
            type = fallback;
        }
        if (type == null) {
            throw new IllegalArgumentException("unknown element type: " + map.get("_Type_"));
        }
        try {
            T element = (T) type.getDeclaredConstructor().newInstance();
            element.setAttributes(map);
            return element;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends AbstractElement> List<T> bindAll(List<Map<String, Object>> maps, Class<T> fallback) {
        List<T> elements = new ArrayList<>();
        if (maps != null) {
            maps.forEach(m -> elements.add(bind(m, fallback)));
        }
        return elements;
    }

    private static Class<?> resolve(String typeName) {
        if (typeName == null) {
            return null;
        }
        for (String pkg : TYPE_PACKAGES) {
            try {
                Class<?> type = Class.forName(pkg + "." + typeName);
                if (AbstractElement.class.isAssignableFrom(type)) {
                    return type;
                }
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        return null;
    }
}
