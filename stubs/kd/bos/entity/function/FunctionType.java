// Stand-in for a function of the host's function catalogue: its group, signature, help text and
// the class that runs it.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds one catalogue function's fields, set by setters or by fastjson binding in FunctionTypes;
 * desc starts as a new LocaleString, each other object field as null.
 */
public class FunctionType {

    private String id;
    private LocaleString name;
    private String groupId;
    private String def;
    private String returnType;
    private LocaleString desc = new LocaleString();
    private String runClass;
    private String settingFormId;
    private int seq;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDef() {
        return def;
    }

    public void setDef(String def) {
        this.def = def;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public LocaleString getDesc() {
        return desc;
    }

    public void setDesc(LocaleString desc) {
        this.desc = desc;
    }

    public String getRunClass() {
        return runClass;
    }

    public void setRunClass(String runClass) {
        this.runClass = runClass;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

    public void setSettingFormId(String settingFormId) {
        this.settingFormId = settingFormId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
