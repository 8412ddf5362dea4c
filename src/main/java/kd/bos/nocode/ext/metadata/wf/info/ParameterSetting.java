/*
 * One name and value entry used alike for request headers, form-data entries and response
 * parameters, with the field it maps to and a response type; properties a given use doesn't need
 * simply stay null.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * API调用的参数：请求头、表单参数或响应参数
 */
public class ParameterSetting {

    private String id;
    /**
     * For response parameters NoCodeWfNodeApiInvoke.getResponseParamsBase62 rewrites this on
     * copies, never on the stored entries.
     */
    private String name;
    private String value;
    private String fieldName;
    private String fieldType;
    private String responseType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }
}
