/*
 * Each constant carries a fixed id string returned by getId, for example notCurUserOrg for
 * NOT_CUR_USER_ORG.
 */
package kd.bos.nocode.ext.constant;

/**
 * 筛选条件的比较符
 */
public enum CompareTypeEnum {
    EMPTY("empty"),
    NOT_EMPTY("notEmpty"),
    CUR_USER("curUser"),
    NOT_CUR_USER("notCurUser"),
    CUR_USER_ORG("curUserOrg"),
    NOT_CUR_USER_ORG("notCurUserOrg"),
    /**
     * 介于，值为开始和结束两项
     */
    BETWEEN("between");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
