package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.EntryEntity;

/**
 * 无代码表单的分录
 */
public class NoCodeEntryEntity extends EntryEntity<Object> {
}
