// Stand-in for the host's runtime type of an entry (a table inside a form).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType implements IDataEntityType {

    private final String name;

    public EntryType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
