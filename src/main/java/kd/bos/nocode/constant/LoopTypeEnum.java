package kd.bos.nocode.constant;

/**
 * 定时触发的重复周期
 */
public enum LoopTypeEnum {
    HOUR("hour"),
    DAY("day"),
    WEEK("week"),
    MONTH("month"),
    YEAR("year");

    private final String code;

    LoopTypeEnum(String code) {
        this.code = code;
    }

    /**
     * The period of the code, ignoring case; null for an unknown code.
     */
    public static LoopTypeEnum getByCode(String code) {
        for (LoopTypeEnum value : values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        return null;
    }
}
