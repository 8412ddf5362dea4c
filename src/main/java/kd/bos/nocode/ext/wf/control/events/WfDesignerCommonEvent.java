/*
 * Wraps a generic designer request, holding the form as the client gave it and the request
 * parameters.
 */
package kd.bos.nocode.ext.wf.control.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 设计器的通用请求事件：请求的表单和参数
 */
public class WfDesignerCommonEvent extends EventObject {

    private final String formId;
    private final Map<String, Object> param;

    public WfDesignerCommonEvent(Object source, String formId, Map<String, Object> param) {
        super(source);
        this.formId = formId;
        this.param = param;
    }

    /**
     * 请求的表单id；客户端给出表单编码时换成表单id，尚未保存的表单保持原值
     */
    public String getRealFormId() {
        // The form is resolved again on every call, never cached. There is no getter for the raw
        // formId, so callers only ever see the converted id.
        return NcEntityTypeUtil.getRealBillEntityId(formId);
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
