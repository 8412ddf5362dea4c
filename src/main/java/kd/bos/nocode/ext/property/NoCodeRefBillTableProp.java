/*
 * Runtime property of a relation table, built from a map of custom properties.
 */
package kd.bos.nocode.ext.property;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * 关联表单表格的运行时属性
 */
public class NoCodeRefBillTableProp extends FieldProp {

    public NoCodeRefBillTableProp(String name, LocaleString displayName, IDataEntityType parent, Map<String, Object> customProperties) {
        super(name, displayName, parent, customProperties);
    }

    public String getId() {
        // Reads the "Id" custom property, which is null if the property was not given.
        return (String) getCustomProperty("Id");
    }
}
