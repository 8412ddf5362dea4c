/*
 * Handles a task-created business event by pushing a to-do notice over WebSocket to each assignee
 * of a no-code workflow task. handleEvent first checks that the current request user is in the
 * no-code license group, and only then passes the event to sendTaskNotices. That method reads the
 * user ids and the task id from the event source, loads the task and its process definition
 * through the wrapper, formats the message text and gathers the display parameters. A missing
 * task, a task whose process type is not "NoCodeFlow", or a missing definition produces no notice.
 * Both methods always return null.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.constant.MessageType;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.wf.wrap.NoCodeWorkflowServiceHelperWrapper;
import kd.bos.nocode.ws.WebSocketConstants;
import kd.bos.nocode.ws.WsMessageSender;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.engine.task.TaskInfo;

public class CreateTaskNoticePlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(CreateTaskNoticePlugin.class);
    private final static String USER_IDS = "userIds";
    private final static String TASK_ID = "taskId";

    /**
     * All task, definition and business-key lookups go through this wrapper; the no-argument
     * constructor builds the default one, and the second constructor lets a caller supply another.
     */
    private final NoCodeWorkflowServiceHelperWrapper noCodeWorkflowServiceHelperWrapper;

    public CreateTaskNoticePlugin() {
        this(NoCodeWorkflowServiceHelperWrapper.create());
    }

    public CreateTaskNoticePlugin(NoCodeWorkflowServiceHelperWrapper noCodeWorkflowServiceHelperWrapper) {
        this.noCodeWorkflowServiceHelperWrapper = noCodeWorkflowServiceHelperWrapper;
    }

    /**
     * The placeholders take, in order, the process name, the task type description and the task
     * subject.
     */
    private String getMsgFmtWithSubject() {
        return "待办任务：您有一条【%s】的%s待处理，任务主题：【%s】";
    }

    private String getMsgFmtWithOutSubject() {
        return "待办任务：您有一条【%s】的%s待处理";
    }

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // Without the license the event is never parsed and no notice is sent.
        long currUserId = RequestContext.get().getCurrUserId();
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, CommonConstants.LICENSE_NOCODE_GROUP_ID);
        if (!licenseCheckResult.getHasLicense()) {
            logger.info("There is no NoCode License Group, userId = {}.", currUserId);
            return null;
        }
        return sendTaskNotices(evt);
    }

    /**
     * Sends the notices of a task-created event. Only {@link #handleEvent} calls it, after the
     * license check.
     */
    Object sendTaskNotices(KDBizEvent evt) {
        logger.info("lang={}", RequestContext.get().getLang());
        String LISTEN_TASK_CREATED_EVENT = ResManager.loadKDString("待办任务创建通知事件：source=%s，id=%s", "CreateTaskNoticePlugin_2", "BOS_NOCODE",
                new Object[]{evt.getSource(), evt.getEventId()});
        logger.debug(LISTEN_TASK_CREATED_EVENT);
        String source = evt.getSource();
        // The source must be a JSON array string; its first element is read back as a string and
        // parsed again into a map.
        JSONArray jsons = JSON.parseArray(source);
        Map<String, Object> map = (Map<String, Object>) JSON.parse(jsons.getString(0));
        // A missing userIds entry gives an empty list, so no notice goes out. Each id goes through
        // String.valueOf and Long.parseLong, so "1001" and 1001 both become 1001L and collapse to
        // one set entry; a non-numeric id throws NumberFormatException.
        List<Object> userIds = (List<Object>) map.getOrDefault(USER_IDS, new JSONArray());
        Set<Long> longUserIds = userIds.stream().map(e -> Long.parseLong(String.valueOf(e))).collect(Collectors.toSet());

        // 任务信息
        TaskInfo taskInfo = noCodeWorkflowServiceHelperWrapper.findTaskById(Long.parseLong(String.valueOf(map.get(TASK_ID))));
        // The task id must be present and numeric for the lookup above; only tasks of the no-code
        // process type go on.
        if (Objects.isNull(taskInfo) || !Objects.equals(taskInfo.getProcessType(), "NoCodeFlow")) {
            return null;
        }

        Long processDefinitionId = taskInfo.getProcessDefinitionId();
        ProcessDefinitionInfo processDefinitionInfo =
                noCodeWorkflowServiceHelperWrapper.getProcessDefinitionInfoById(processDefinitionId);
        // A missing definition is only logged at debug level, and no notice is sent.
        if (Objects.isNull(processDefinitionInfo)) {
            String PROCESS_DEFINITION_INFO_NOT_EXIST = ResManager.loadKDString("流程定义信息为空，processDefinitionId=%s", "CreateTaskNoticePlugin_3", "BOS_NOCODE",
                    new Object[]{processDefinitionId});
            logger.debug(PROCESS_DEFINITION_INFO_NOT_EXIST);
            return null;
        }
        String processName = processDefinitionInfo.getName().toString();
        String taskTypeDesc = WfProcessUtils.getToHandleTaskTypeDesc(taskInfo.getCategory());
        // A blank subject selects the shorter format. For example, process "Leave", task type "T"
        // and subject "Trip" give the long format ending in 任务主题：【Trip】; with no subject the text
        // stops after 待处理.
        String taskSubject = taskInfo.getSubject() == null ? "" : taskInfo.getSubject().toString();
        String messageContent;
        if (StringUtils.isNotBlank(taskInfo.getSubject()) && StringUtils.isNotBlank(taskSubject)) {
            messageContent = String.format(getMsgFmtWithSubject(), processName, taskTypeDesc, taskSubject);
        } else {
            messageContent = String.format(getMsgFmtWithOutSubject(), processName, taskTypeDesc);
        }

        // 消息展示参数
        Map<String, Object> showParams = new HashMap<>(8);
        // The target form comes from the definition's entity number, while the app id is looked up
        // from the task's own entity number.
        showParams.put("targetFormId", processDefinitionInfo.getEntityNumber());
        showParams.put("appId", FormMetaUtil.getAppIdByFormNumber(taskInfo.getEntityNumber()));
        // pkId is the business key of the process instance that owns the task.
        showParams.put("pkId", noCodeWorkflowServiceHelperWrapper.getBusinessKeyByProcessInstanceId(taskInfo.getProcessInstanceId()));
        showParams.put("procInstId", String.valueOf(taskInfo.getProcessInstanceId()));
        // 处理节点相关参数
        if ("UserTask".equalsIgnoreCase(taskInfo.getCategory())) {
            // These node fields are added only when the category equals "UserTask", ignoring case.
            // The user ids are joined with commas, so {7, 9} becomes "7,9" in the order the set
            // yields them.
            showParams.put("activityId", taskInfo.getTaskDefinitionKey());
            showParams.put("nodeBusinessKey", taskInfo.getBusinessKey());
            showParams.put("userTaskCurrentUserId", longUserIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        // One notice per distinct user id, each with the same text, the task id and the same
        // showParams map.
        longUserIds.forEach(userId -> WsMessageSender.sendMessageNotice(userId, taskInfo.getId(),
                WebSocketConstants.getMessageCenterDesc(), messageContent, MessageType.WF_TO_HANDLED_TASK, showParams));
        return null;
    }
}
