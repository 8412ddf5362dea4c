package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 勾选字段
 */
public class NoCodeCheckBoxField extends Field<Object> {
}
