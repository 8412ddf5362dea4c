/*
 * Adds no state or behaviour to its parent event; it only gives filter and list-config requests
 * their own event type.
 */
package kd.bos.nocode.ext.defvalue;

import java.util.Map;

import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;

/**
 * 表单设计器中过滤、列表配置的请求事件
 */
public class NoCodeFilterConfigEvent extends WfDesignerCommonEvent {

    public NoCodeFilterConfigEvent(Object source, String formId, Map<String, Object> param) {
        super(source, formId, param);
    }
}
