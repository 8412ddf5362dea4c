package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 定位字段
 */
public class NoCodeLocationField extends Field<Object> {
}
