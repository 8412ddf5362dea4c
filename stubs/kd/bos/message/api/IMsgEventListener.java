// Stand-in for the host's message event listener interface.
package kd.bos.message.api;

import java.util.Map;

public interface IMsgEventListener {

    void subFailMsgInfo(Long msgId, Map<String, Object> data);
}
