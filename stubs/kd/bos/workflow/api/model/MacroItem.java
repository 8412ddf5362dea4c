// Stand-in for one value a workflow node puts in its process variable (number, name, data type).
package kd.bos.workflow.api.model;

public class MacroItem {

    private String number;
    private String name;
    private String dataType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
