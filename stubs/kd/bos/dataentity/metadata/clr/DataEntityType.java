// Stand-in for the host's entity type of a Java class: it names the class and makes instances.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityType implements IDataEntityType {

    private final Class<?> type;

    public DataEntityType(Class<?> type) {
        this.type = type;
    }

    @Override
    public String getName() {
        return type.getSimpleName();
    }

    public Object createInstance() {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
