package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.Entity;

/**
 * 无代码表单的主实体
 */
public class NoCodeBillEntity extends Entity<Object, Object> {
}
