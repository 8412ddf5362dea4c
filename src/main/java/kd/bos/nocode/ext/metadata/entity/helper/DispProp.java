/*
 * Plain bean pairing a property key with the caption shown for it; both are set and read through
 * accessors with no checks.
 */
package kd.bos.nocode.ext.metadata.entity.helper;

/**
 * 关联表单字段可选的显示属性：字段标识和标题
 */
public class DispProp {

    private String properyKey;
    private String propertyCaption;

    public String getProperyKey() {
        return properyKey;
    }

    public void setProperyKey(String properyKey) {
        this.properyKey = properyKey;
    }

    public String getPropertyCaption() {
        return propertyCaption;
    }

    public void setPropertyCaption(String propertyCaption) {
        this.propertyCaption = propertyCaption;
    }
}
