package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 富文本字段
 */
public class NoCodeRichTextField extends Field<Object> {
}
