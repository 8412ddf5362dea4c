/*
 * Request body of an API call: enctype names the encoding, json holds a raw body and formData
 * holds name-value entries; both contents can be set regardless of enctype.
 */
package kd.bos.nocode.ext.metadata.wf.info;

import java.util.ArrayList;
import java.util.List;

/**
 * API调用的请求体：json 或 formData
 */
public class RequestBody {

    private String enctype;
    private String json;
    /**
     * Empty by default, so it is null only if a setter passes null.
     */
    private List<ParameterSetting> formData = new ArrayList<>();

    public String getEnctype() {
        return enctype;
    }

    public void setEnctype(String enctype) {
        this.enctype = enctype;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public List<ParameterSetting> getFormData() {
        return formData;
    }

    public void setFormData(List<ParameterSetting> formData) {
        this.formData = formData;
    }
}
