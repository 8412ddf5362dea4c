package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.businessfield.BillNoField;

/**
 * 编号字段
 */
public class NoCodeBillNoField extends BillNoField<Object> {
}
