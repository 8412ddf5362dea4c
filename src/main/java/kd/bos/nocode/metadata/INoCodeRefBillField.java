/*
 * Read-only design metadata for a reference-form field. It gives the key, name, target form,
 * displayed properties, how the field is shown and whether it allows several selections.
 */
package kd.bos.nocode.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 关联表单字段（单选、多选）的元数据
 */
public interface INoCodeRefBillField {

    String getKey();

    LocaleString getName();

    /**
     * 关联的表单id
     */
    String getBillEntityId();

    /**
     * 显示属性，逗号分隔的字段标识
     */
    String getPropsDisplay();

    /**
     * 按表格展示（showType "2"）时绑定的表格标识
     */
    String getRefTableKey();

    String getShowType();

    boolean isMultiSelect();
}
