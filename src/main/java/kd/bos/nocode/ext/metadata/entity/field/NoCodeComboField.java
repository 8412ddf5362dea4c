package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 下拉选项字段
 */
public class NoCodeComboField extends Field<Object> {
}
