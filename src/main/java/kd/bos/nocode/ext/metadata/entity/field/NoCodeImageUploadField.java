package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 图片字段
 */
public class NoCodeImageUploadField extends Field<Object> {
}
