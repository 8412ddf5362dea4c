/*
 * Builds one message map per call from msgId, title, content, type name and showParams, in that
 * insertion order, and pushes it to a single user through WebSocketService.sendMessage. Holds no
 * state; type must not be null, since its name() is read.
 */
package kd.bos.nocode.ws;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.nocode.constant.MessageType;
import kd.bos.websocket.WebSocketService;

/**
 * 通过平台推送服务向用户前端发送消息通知
 */
public class WsMessageSender {

    private WsMessageSender() {
        throw new IllegalStateException("WsMessageSender class");
    }

    public static void sendMessageNotice(Long userId, Long msgId, String title, String content, MessageType type,
                                         Map<String, Object> showParams) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("msgId", msgId);
        message.put("title", title);
        message.put("content", content);
        message.put("type", type.name());
        message.put("showParams", showParams);
        WebSocketService.sendMessage(userId, message);
    }
}
