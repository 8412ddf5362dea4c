/*
 * Base assignment row extended by CalcSettingItem, NewSettingItem and UpdateSettingItem; the
 * target, the value expression and calcId are kept as plain strings.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * 赋值设置的一行：赋值对象和值的表达式
 */
public class SettingItem {

    private String calcId;
    private String assignment;
    private String expression;

    public String getCalcId() {
        return calcId;
    }

    public void setCalcId(String calcId) {
        this.calcId = calcId;
    }

    public String getAssignment() {
        return assignment;
    }

    public void setAssignment(String assignment) {
        this.assignment = assignment;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
