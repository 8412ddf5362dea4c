/*
 * Entry entity that shows the records of a multi-select reference field as a table. Its settings
 * (displayed form id, bound field key, source form) are read from string attributes, and its
 * runtime property is a NoCodeRefBillTableProp built from its key, name and attribute map.
 */
package kd.bos.nocode.ext.metadata.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;

/**
 * 关联表单表格：以表格展示多选关联表单字段的记录
 */
public class NoCodeRefBillTable extends EntryEntity<Object> {

    /**
     * 表格展示的关联表单id
     */
    public String getBillEntityIdEx() {
        return getString("BillEntityIdEx");
    }

    /**
     * 绑定的关联表单字段标识
     */
    public String getRefBillKey() {
        return getString("RefBillKey");
    }

    /**
     * 表格的来源表单
     */
    public String getSourceForm() {
        return getString("SourceForm");
    }

    @Override
    public IDataEntityProperty createDynamicProperty(IDataEntityType parent) {
        // Replaces the entry's runtime property with a reference-table property that receives the
        // full attribute map.
        return new NoCodeRefBillTableProp(getKey(), getName(), parent, getAttributes());
    }
}
