/*
 * Holds the result of one workflow HTTP call as plain mutable fields: status code, headers and
 * body, the body staying null until set.
 */
package kd.bos.nocode.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 流程接口调用的http响应：状态码、原始响应头、响应体
 */
public class WorkflowHttpResponse {

    /**
     * 状态码，请求未发出或未收到响应时为0
     */
    private int statusCode;

    /**
     * 原始响应头，同名的多个值以逗号连接
     */
    private Map<String, String> originHeaders = new LinkedHashMap<>();

    private String responseBody;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Returns the live map, so callers can add headers directly; a LinkedHashMap keeps them in
     * insertion order.
     */
    public Map<String, String> getOriginHeaders() {
        return originHeaders;
    }

    /**
     * Replaces the map as given, including with null.
     */
    public void setOriginHeaders(Map<String, String> originHeaders) {
        this.originHeaders = originHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
}
