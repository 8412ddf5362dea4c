package kd.bos.nocode.ext.metadata.wf.info;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 多条记录变量中的一个字段：记录所属表单、字段和多条记录的变量
 */
public class MultiRefBillInfo {

    private String formId;
    private String propName;
    private String value;

    public MultiRefBillInfo(String formId, String propName, String value) {
        this.formId = formId;
        this.propName = propName;
        this.value = value;
    }

    public String getFormId() {
        return formId;
    }

    public String getPropName() {
        return propName;
    }

    public String getValue() {
        return value;
    }

    /**
     * The variable of the field: "${multiRefBill.&lt;Base64 URL of its JSON&gt;}", one variable even
     * when the form id or the records are variables themselves.
     */
    public static String encodeMultiRefBillInfo(MultiRefBillInfo info) {
        byte[] json = JSON.toJSONString(info).getBytes(StandardCharsets.UTF_8);
        return String.format("${multiRefBill.%s}", Base64.getUrlEncoder().withoutPadding().encodeToString(json));
    }
}
