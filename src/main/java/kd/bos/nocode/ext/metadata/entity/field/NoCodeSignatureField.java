package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 手写签名字段
 */
public class NoCodeSignatureField extends Field<Object> {
}
