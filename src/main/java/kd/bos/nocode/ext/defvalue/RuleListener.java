/*
 * Callback contract for the designer's rule requests; NoCodeFormDesigner forwards each rule call
 * to every registered listener, passing the same data map or rule id to each.
 */
package kd.bos.nocode.ext.defvalue;

import java.util.Map;

/**
 * 表单设计器中规则的监听：业务规则（计算公式、取值规则）和表单规则
 */
public interface RuleListener {

    /**
     * 字段的计算公式
     */
    void getBizRule(Map<String, Object> data);

    /**
     * 表单的取值规则
     */
    void getBizRules(Map<String, Object> data);

    /**
     * 表单规则
     */
    void getFormRules(Map<String, Object> data);

    void saveBizRule(Map<String, Object> data);

    void saveFormRule(Map<String, Object> data);

    void deleteFormRule(Long ruleId);

    /**
     * 删除一条业务规则，或不给规则id时删除字段的计算公式
     */
    void deleteBizRule(Map<String, Object> data);
}
