/*
 * Tests the data type of a process variable.
 */
package kd.bos.nocode.ext.util;

import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 流程变量数据类型工具类
 */
public class WfFieldTypeUtils {

    private WfFieldTypeUtils() {
        throw new IllegalStateException("WfFieldTypeUtils class");
    }

    public static boolean isRefBill(String dataType) {
        return NcEntityTypeUtil.isRefBill(dataType);
    }

    public static boolean isPk(String dataType) {
        // Compares ignoring case and is null-safe, so "PK" matches and null does not.
        return "pk".equalsIgnoreCase(dataType);
    }
}
