// Stand-in for the host's workflow message service. It keeps the messages of the seed data in
// memory and answers from them.
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class WorkflowMessageServiceHelper {

    private static final Map<Long, MessageInfo> MESSAGES = new LinkedHashMap<>();

    public static void seed(JSONArray messages) {
        MESSAGES.clear();
        if (messages != null) {
            messages.toJavaList(MessageInfo.class).forEach(m -> MESSAGES.put(m.getId(), m));
        }
    }

    /**
     * Returns {"messageInfos": [the messages found, in the order of the ids]}.
     */
    public static Map<String, Object> getMessageById(List<Long> msgIds) {
        List<MessageInfo> found = new ArrayList<>();
        for (Long msgId : msgIds) {
            if (MESSAGES.containsKey(msgId)) {
                found.add(MESSAGES.get(msgId));
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("messageInfos", found);
        return result;
    }
}
