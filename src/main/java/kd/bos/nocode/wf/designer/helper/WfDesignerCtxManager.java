package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

/**
 * 在页面缓存中保存流程设计器上下文：每次请求 use 取出，用完 endUse 存回
 */
public class WfDesignerCtxManager {

    private static final String KEY_CTX = "wfDesignerCtx";
    private static final String KEY_APP_ID = "bizappid";
    private static final String KEY_MODEL_ID = "wfmodelId";

    private WfDesignerCtxManager() {
        throw new IllegalStateException("WfDesignerCtxManager class");
    }

    /**
     * The context kept for the page, or a new one; its app is the page's app ("bizappid").
     */
    public static WfDesignerCtx use(IPageCache pageCache) {
        String json = pageCache.get(KEY_CTX);
        WfDesignerCtx ctx = StringUtils.isBlank(json) ? new WfDesignerCtx() : JSON.parseObject(json, WfDesignerCtx.class);
        ctx.setAppId(pageCache.get(KEY_APP_ID));
        return ctx;
    }

    public static void endUse(IPageCache pageCache, WfDesignerCtx ctx) {
        pageCache.put(KEY_CTX, JSON.toJSONString(ctx));
    }

    /**
     * Keeps the context; after a save, with the node-name and assignee variables of the saved model
     * ("wfmodelId" of the page).
     */
    public static void endUse(IPageCache pageCache, WfDesignerCtx ctx, boolean saved) {
        String modelId = pageCache.get(KEY_MODEL_ID);
        if (saved && StringUtils.isNotBlank(modelId)) {
            ctx.setNodeNameMacros(NoCodeWorkflowServiceHelper.getNodeMacros(Long.parseLong(modelId), "NodeName"));
            ctx.setAssigneeMacros(NoCodeWorkflowServiceHelper.getNodeMacros(Long.parseLong(modelId), "Assignee"));
        }
        endUse(pageCache, ctx);
    }
}
