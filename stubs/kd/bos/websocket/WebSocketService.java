// Stand-in for the host's push service to the users' browsers. It prints each notice it is
// handed as one JSON line and keeps it in memory.
package kd.bos.websocket;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebSocketService {

    public static final List<Map<String, Object>> SENT = new ArrayList<>();

    public static void sendMessage(long userId, Map<String, Object> message) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("action", "push");
        line.put("userId", userId);
        line.put("message", message);
        SENT.add(line);
        System.out.println(JSON.toJSONString(line));
    }
}
