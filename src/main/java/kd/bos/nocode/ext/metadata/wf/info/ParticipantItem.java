/*
 * A handler entry; ParticipantInfo.getPerson takes the values of entries whose type is "user" or
 * "node" and ignores the rest.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * 一个处理人：类型(user、org、org_manager、appRole、node)、值和名称
 */
public class ParticipantItem {

    private String type;
    private String value;
    private String name;
    /**
     * Starts true, so an entry counts as valid unless set otherwise.
     */
    private boolean valid = true;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
