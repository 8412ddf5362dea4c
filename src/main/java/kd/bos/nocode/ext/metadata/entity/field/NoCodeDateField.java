package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 日期字段
 */
public class NoCodeDateField extends Field<Object> {
}
