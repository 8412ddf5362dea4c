/*
 * Plain mutable bean holding four string values: an id, a field name, a field type and a display
 * name. Each value starts null and is read and written through its own getter and setter, with no
 * checks or defaults.
 */
package kd.bos.nocode.wf.designer.pojo;

/**
 * 可选作处理人的人员或组织字段
 */
public class UserOrOrgFieldInfo {

    private String id;
    private String fieldName;
    private String fieldType;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
