/*
 * Carries one designer toolbar click: the clicked item's key and the client parameters, both fixed
 * in the constructor.
 */
package kd.bos.nocode.ext.wf.control.events;

import java.util.EventObject;
import java.util.Map;

/**
 * 流程设计器工具栏按钮点击事件：按钮标识和客户端传来的参数（如立即执行的 pkid）
 */
public class WfDesignerBarEvent extends EventObject {

    private final String barItemKey;
    /**
     * The map is stored as passed, and getParam returns that same map.
     */
    private final Map<String, Object> param;

    public WfDesignerBarEvent(Object source, String barItemKey, Map<String, Object> param) {
        super(source);
        this.barItemKey = barItemKey;
        this.param = param;
    }

    public String getBarItemKey() {
        return barItemKey;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
