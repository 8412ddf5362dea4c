/*
 * Static-only holder; getMessageCenterDesc returns the message-center caption through ResManager,
 * looked up by resource id and resource group.
 */
package kd.bos.nocode.ws;

import kd.bos.dataentity.resource.ResManager;

/**
 * 前端推送常量
 */
public class WebSocketConstants {

    private WebSocketConstants() {
        throw new IllegalStateException("WebSocketConstants class");
    }

    public static String getMessageCenterDesc() {
        return ResManager.loadKDString("消息中心", "WebSocketConstants_0", "bos-nocode-formplugin");
    }
}
