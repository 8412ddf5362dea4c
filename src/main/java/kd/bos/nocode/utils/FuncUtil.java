package kd.bos.nocode.utils;

import java.util.regex.Pattern;

import kd.bos.entity.function.FunctionTypes;

/**
 * 无代码表达式的函数
 */
public class FuncUtil {

    /**
     * An expression calling a date function.
     */
    public static final Pattern HAS_DATE_FUNC_PATTERN = Pattern.compile(
            "(?is).*\\b(NOW|TODAY|DATE|YEAR|MONTH|DAY|HOUR|MINUTE|WEEKDAY|DATEADD|DATEDIF|DATEVALUE)\\s*\\(.*");

    private FuncUtil() {
        throw new IllegalStateException("FuncUtil class");
    }

    /**
     * The functions the no-code expressions offer: the platform's catalogue.
     */
    public static FunctionTypes getNoCodeFunctionType() {
        return FunctionTypes.get();
    }
}
