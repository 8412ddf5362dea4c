/*
 * One input parameter of a service: its number and the value passed, held as a string.
 */
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

/**
 * 服务的输入参数
 */
public class InParam {

    private String number;
    private String value;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
