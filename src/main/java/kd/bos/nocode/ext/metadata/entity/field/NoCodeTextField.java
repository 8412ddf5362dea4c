package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 单行文本字段
 */
public class NoCodeTextField extends Field<Object> {
}
