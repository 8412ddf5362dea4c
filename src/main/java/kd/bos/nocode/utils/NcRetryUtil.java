/*
 * Runs an action up to a given number of times and stops at the first result the predicate
 * accepts; a runtime exception is logged and uses up that attempt.
 */
package kd.bos.nocode.utils;

import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 重试工具类
 */
public class NcRetryUtil {

    private static final Log log = LogFactory.getLog(NcRetryUtil.class);

    private NcRetryUtil() {
        throw new IllegalStateException("NcRetryUtil class");
    }

    /**
     * 执行操作，直到结果满足条件或达到次数；异常记入日志后重试
     *
     * @param action  操作
     * @param times   最多执行的次数
     * @param success 结果满足的条件
     * @return 最后一次的结果，最后一次异常时为null
     */
    public static <T> T withRetry(Supplier<T> action, int times, Predicate<T> success) {
        T result = null;
        // With times at most 0 the action never runs, and null is returned.
        for (int i = 0; i < times; i++) {
            try {
                result = action.get();
                if (success.test(result)) {
                    return result;
                }
            } catch (RuntimeException e) {
                log.warn(e);
                // Clearing the result means a failure on the final attempt returns null, even if
                // an earlier attempt produced a rejected value.
                result = null;
            }
        }
        return result;
    }
}
