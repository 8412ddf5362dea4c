/*
 * Runtime view of a reference-form field: the target form's id and number and the key of its bound
 * table.
 */
package kd.bos.nocode.property;

/**
 * 关联表单字段的运行时属性
 */
public interface INoCodeRefBillProp {

    String getBillEntityId();

    String getBillEntityNumber();

    String getRefTableKey();
}
