/*
 * Body formats a request may send: a JSON document or form data.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * 接口请求体的类型：json或表单数据
 */
public enum RequestBodyTypeEnum {
    json,
    formData
}
