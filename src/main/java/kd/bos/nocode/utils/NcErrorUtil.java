/*
 * Reports errors on forms: renders an exception's stack trace as text, and shows an error
 * notification only once per distinct message, using a set of shown messages kept in the thread
 * cache under one key.
 */
package kd.bos.nocode.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;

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

    /**
     * 显示错误提示；同一次请求中相同的提示只显示一次
     */
    public static void showErrorNotificationDuplicatePerTrace(IFormView view, String message) {
        Set<String> shown = ThreadCache.get("nc.shownErrors", HashSet::new);
        // String.valueOf maps a null message to "null", so repeated null messages are also shown
        // only once.
        if (shown.add(String.valueOf(message))) {
            view.showErrorNotification(message);
        }
    }
}
