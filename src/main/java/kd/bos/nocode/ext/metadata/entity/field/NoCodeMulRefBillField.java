package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 多选关联表单字段
 */
public class NoCodeMulRefBillField extends NoCodeRefBillField {
}
