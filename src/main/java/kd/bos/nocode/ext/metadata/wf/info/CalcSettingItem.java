/*
 * Assignment row of a calculation node; besides the inherited target and expression it carries a
 * flag and the name and type of a custom variable, all plain properties with no checks.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * 运算节点的赋值设置：给已有变量赋值，或定义自定义变量
 */
public class CalcSettingItem extends SettingItem {

    private boolean updateModel;
    private String customVarName;
    private String customVarType;

    public boolean isUpdateModel() {
        return updateModel;
    }

    public void setUpdateModel(boolean updateModel) {
        this.updateModel = updateModel;
    }

    public String getCustomVarName() {
        return customVarName;
    }

    public void setCustomVarName(String customVarName) {
        this.customVarName = customVarName;
    }

    public String getCustomVarType() {
        return customVarType;
    }

    public void setCustomVarType(String customVarType) {
        this.customVarType = customVarType;
    }
}
