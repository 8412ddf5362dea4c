package kd.bos.nocode.ext.metadata.wf.info;

/**
 * 修改节点的赋值设置，赋值对象是所改记录字段的变量
 */
public class UpdateSettingItem extends SettingItem {
}
