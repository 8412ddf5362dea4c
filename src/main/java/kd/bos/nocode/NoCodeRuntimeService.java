package kd.bos.nocode;

import kd.bos.nocode.express.NoCodeExpCtx;

/**
 * 无代码运行时服务：表达式的校验和求值
 */
public interface NoCodeRuntimeService {

    /**
     * The error of the expression, or null when it is right.
     */
    String checkExpression(NoCodeExpCtx expCtx);

    Object getExpressionValue(NoCodeExpCtx expCtx);
}
