// Stand-in for the host's types of metadata, with their stored values.
package kd.bos.metadata.dao;

public enum MetaType {
    Form(0), Entity(1);

    private final int value;

    MetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
