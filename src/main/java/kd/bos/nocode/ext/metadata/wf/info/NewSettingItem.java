package kd.bos.nocode.ext.metadata.wf.info;

/**
 * 新增节点的赋值设置，赋值对象是新记录的字段
 */
public class NewSettingItem extends SettingItem {
}
