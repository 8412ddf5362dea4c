/*
 * Immutable triple of a name, a value and that value's type. All three are strings and are set
 * only in the constructor.
 */
package kd.bos.nocode.restapi.common.util;

/**
 * 名称、值和值类型
 */
public class NameValueTypePair {

    private final String name;

    private final String value;

    private final String type;

    public NameValueTypePair(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
