// Stand-in for the host's kinds of metadata log entries, with their stored values.
package kd.bos.metadata.dao;

public enum MetaLogType {
    FormDesign("1");

    private final String value;

    MetaLogType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
