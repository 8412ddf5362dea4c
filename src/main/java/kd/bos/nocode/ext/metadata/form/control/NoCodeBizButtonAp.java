/*
 * Button control whose settings are kept in the inherited attribute map: each setter puts its
 * value under a fixed key, replacing any earlier one.
 */
package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * 业务按钮：点击时触发流程或录入表单
 */
public class NoCodeBizButtonAp extends ControlAp<Object> {

    public void setTriggerProcess(String triggerProcess) {
        getAttributes().put("TriggerProcess", triggerProcess);
    }

    public void setTriggerProcessAfterInput(String triggerProcessAfterInput) {
        getAttributes().put("TriggerProcessAfterInput", triggerProcessAfterInput);
    }

    public void setInputForm(String inputForm) {
        getAttributes().put("InputForm", inputForm);
    }

    public void setInputContent(String inputContent) {
        getAttributes().put("InputContent", inputContent);
    }
}
