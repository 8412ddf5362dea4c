package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 图文展示字段
 */
public class NoCodeGraphicDisplayField extends Field<Object> {
}
