package kd.bos.nocode.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 错误信息工具类
 */
public class NcErrorUtil {

    private NcErrorUtil() {
        throw new IllegalStateException("NcErrorUtil class");
    }

    public static String getStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
