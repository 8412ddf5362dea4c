/*
 * Receives message events through subFailMsgInfo and forwards them as WebSocket notices. It acts
 * only when the data's tag equals the no-code descriptor, ignoring case. It then collects the user
 * ids from the data, loads the message by id through the wrapper, and sends the content of the
 * first message info found to each user. Every exception is logged at debug level and swallowed.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMsgEventListener;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.constant.MessageType;
import kd.bos.nocode.wf.wrap.WfMessageServiceWrapper;
import kd.bos.nocode.ws.WebSocketConstants;
import kd.bos.nocode.ws.WsMessageSender;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 无码流程信息事件监听器
 */
public class NoCodeFlowMsgEventListener implements IMsgEventListener {

    private static final Log logger = LogFactory.getLog(NoCodeFlowMsgEventListener.class);
    /**
     * The message lookup goes through this wrapper; the no-argument constructor builds the default
     * one, and the second constructor lets a caller supply another.
     */
    public final WfMessageServiceWrapper wfMessageServiceWrapper;
    public static final String USER_IDS = "userIds";

    public NoCodeFlowMsgEventListener() {
        this(WfMessageServiceWrapper.create());
    }

    public NoCodeFlowMsgEventListener(WfMessageServiceWrapper wfMessageServiceWrapper) {
        this.wfMessageServiceWrapper = wfMessageServiceWrapper;
    }

    @Override
    public void subFailMsgInfo(Long msgId, Map<String, Object> data) {
        try {
            // A null tag fails the comparison, so the event is ignored.
            if (!CommonConstants.getBosNocodeDesc().equalsIgnoreCase((String) data.get("tag"))) {
                return;
            }
            List<Object> userIds = (List<Object>) data.getOrDefault(USER_IDS, new JSONArray());
            // Ids are converted through their string form, so equal numbers given as text or as
            // numbers collapse into one entry.
            Set<Long> longUserIds = userIds.stream().map(e1 -> Long.parseLong(String.valueOf(e1))).collect(Collectors.toSet());
            String MESSAGE_RECEIVER = ResManager.loadKDString("消息接受人：%s", "NoCodeFlowMsgEventListener_0", "BOS_NOCODE", new Object[]{longUserIds});
            logger.debug(MESSAGE_RECEIVER);
            // Only the one message id is looked up, and only the first entry of messageInfos is
            // used; a missing or empty list sends nothing.
            Map<String, Object> messageMap = wfMessageServiceWrapper.getMessageById(Lists.newArrayList(msgId));
            List<MessageInfo> messageInfos = (List<MessageInfo>) messageMap.get("messageInfos");
            if (CollectionUtils.isNotEmpty(messageInfos)) {
                MessageInfo messageInfo = messageInfos.get(0);
                logger.debug("messageInfo: {}", messageInfo);
                // Each distinct user gets the same message id and content, with an empty
                // display-parameter map.
                longUserIds.forEach(userId -> WsMessageSender.sendMessageNotice(userId, messageInfo.getId(),
                        WebSocketConstants.getMessageCenterDesc(), messageInfo.getContent(), MessageType.WF_MESSAGE_NODE, new HashMap<>(0)));
            }
        } catch (Exception e) {
            logger.debug("handle message event exception: {}", e.getMessage(), e);
        }
    }
}
