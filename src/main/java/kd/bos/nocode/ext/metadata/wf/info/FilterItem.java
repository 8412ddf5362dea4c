/*
 * Condition row holding a field, its type, a comparator and a value, all kept as strings.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * 筛选或判断条件的一行
 */
public class FilterItem {

    private String fieldName;
    private String fieldType;
    private String compareType;
    private String value;

    public FilterItem() {
    }

    /**
     * Copies all four fields; since they are Strings, the copy and the original can be changed
     * independently afterwards. Passing null throws NullPointerException.
     */
    public FilterItem(FilterItem item) {
        this.fieldName = item.fieldName;
        this.fieldType = item.fieldType;
        this.compareType = item.compareType;
        this.value = item.value;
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

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
