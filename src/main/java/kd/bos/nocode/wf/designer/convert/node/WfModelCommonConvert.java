/*
 * Converter for generic workflow nodes. It never reports display data and never asks for a new
 * version to be published. Creating a node of this kind through convertTo_CreateNode is not
 * supported and throws a business exception with a localized "not implemented" message.
 */
package kd.bos.nocode.wf.designer.convert.node;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 通用节点的转换
 */
public class WfModelCommonConvert extends AbstractWfModelNodeConvert<NoCodeWfNode> {
    public WfModelCommonConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNode convertTo_CreateNode() {
        throw new KDBizException(ResManager.loadKDString("未实现", "WfModelCommonConvert_0", "bos-nocode-formplugin", new Object[0]));
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNode node, NoCodeWfNode disp) {
        return false;
    }

    /**
     * 通用节点直接返回无需发布
     */
    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNode node, NoCodeWfNode oldNode) {
        return false;
    }
}
