package kd.bos.nocode.ext.defvalue;

import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;

/**
 * 表单设计器的监听：过滤条件、列表配置、数据查询、关联字段和其他表单的元数据
 */
public interface NoCodeFilterConfigListener {

    /**
     * 过滤条件中字段的取值外观
     */
    void getFilterItemLook(NoCodeFilterConfigEvent arg);

    /**
     * 表单的列表配置
     */
    void listconfig(NoCodeFilterConfigEvent arg);

    /**
     * 列表、过滤用的字段树
     */
    void listTreeConfig(NoCodeFilterConfigEvent arg);

    /**
     * 查询表单的数据
     */
    void query(WfDesignerCommonEvent arg);

    /**
     * 分割线的样式
     */
    void getSvgLine();

    /**
     * 可与源字段关联的目标表单字段
     */
    void getAvailableAssociationFields(String sourceFormId, String sourceFieldKey, String targetFormId);

    /**
     * 设置源字段关联的目标字段，目标为空时取消关联
     */
    void updateAssociation(String sourceFormId, String sourceFieldKey, String targetFormId, String targetFieldKey);

    /**
     * 其他表单的设计期元数据
     */
    void getDesignerMetadata(String formId);
}
