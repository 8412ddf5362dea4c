package kd.bos.nocode.express;

import java.util.Map;

/**
 * 表达式的上下文：表达式、变量的值和场景参数
 */
public interface NoCodeExpCtx {

    String getExpression();

    /**
     * The value of the variable ${key}.
     */
    Object getVarValue(String key);

    Map<String, Object> getCustomParam();
}
