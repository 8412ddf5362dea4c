// Stand-in for the host's string helper of the utility layer.
package kd.bos.util;

public class StringUtils {

    public static boolean isNumeric(String value) {
        return org.apache.commons.lang3.StringUtils.isNumeric(value);
    }
}
