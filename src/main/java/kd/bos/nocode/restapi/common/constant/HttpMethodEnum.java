/*
 * The two HTTP methods an API call may use.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * 接口的http请求方式
 */
public enum HttpMethodEnum {
    GET,
    POST
}
