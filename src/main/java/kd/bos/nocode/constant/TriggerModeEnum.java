/*
 * Each trigger mode carries a lowercase code, returned by `getCode`.
 */
package kd.bos.nocode.constant;

/**
 * 流程的触发方式
 */
public enum TriggerModeEnum {
    /**
     * 表单记录触发
     */
    BILL("bill"),
    /**
     * 定时触发
     */
    TIME("time");

    private final String code;

    TriggerModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
