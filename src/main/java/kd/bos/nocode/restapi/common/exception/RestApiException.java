/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package kd.bos.nocode.restapi.common.exception;

/**
 * 无代码接口的业务异常，消息直接展示给用户
 */
public class RestApiException extends RuntimeException {

    public RestApiException(String message) {
        super(message);
    }
}
