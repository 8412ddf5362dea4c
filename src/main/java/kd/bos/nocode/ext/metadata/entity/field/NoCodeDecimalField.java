package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.DecimalField;

/**
 * 数字字段
 */
public class NoCodeDecimalField extends DecimalField<Object> {
}
