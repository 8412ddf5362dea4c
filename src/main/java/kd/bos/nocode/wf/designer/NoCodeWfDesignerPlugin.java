/*
 * Backs the no-code workflow designer form. It loads a process model into the designer control,
 * answers the control's requests for metadata, lookups, participant lists and API tests, and saves
 * and publishes the edited model. State is kept in the page cache between requests. initialize
 * resolves the model id, plus the definition, instance and record ids when an instance is opened.
 * afterBindData loads the model and caches its JSON as the baseline that saveData, sync and the
 * menu builders compare the canvas content against. Handlers take a WfDesignerCtx from the page
 * cache with WfDesignerCtxManager.use and give it back with endUse, and replies reach the front
 * end as named method calls on the designer control through IClientViewProxy.
 */
package kd.bos.nocode.wf.designer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;


import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;


import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.datatype.StringType;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.entity.WorkflowHttpResponse;
import kd.bos.nocode.entity.WorkflowTestApiRequestInfo;
import kd.bos.nocode.entity.WorkflowTestApiResponse;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.ParameterSetting;
import kd.bos.nocode.ext.metadata.wf.info.RequestBody;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.ext.wf.control.NoCodeWfDesigner;
import kd.bos.nocode.ext.wf.control.NoCodeWfDesignerListener;
import kd.bos.nocode.ext.wf.control.WfDesignerSyncListener;
import kd.bos.nocode.ext.wf.control.events.WfDesignerApproverEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerBarEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.RestApiWrap;
import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.common.constant.HttpMethodEnum;
import kd.bos.nocode.restapi.common.constant.RequestBodyTypeEnum;
import kd.bos.nocode.restapi.common.util.NameValueTypePair;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NcErrorUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.NoCodeTreeNode;
import kd.bos.nocode.utils.NoCodeWorkflowServiceUtil;
import kd.bos.nocode.utils.OpenApiUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.utils.WorkflowHttpClientUtils;
import kd.bos.nocode.wf.NoCodeWfRecordApiService;
import kd.bos.nocode.wf.designer.convert.WfModelConvert;
import kd.bos.nocode.wf.designer.helper.ExpressDesignMetaHelper;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtxManager;
import kd.bos.nocode.wf.designer.pojo.HandlerFieldSuffixEnum;
import kd.bos.nocode.wf.designer.pojo.UserOrOrgFieldInfo;
import kd.bos.nocode.wf.designer.sync.WfModelSync;
import kd.bos.nocode.wf.designer.sync.node.NoCodeWfNodeApiInvokeSync;
import kd.bos.permission.nocode.model.Role;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.NotImplementedException;
import org.jetbrains.annotations.NotNull;

/**
 * 无代码流程设计器
 */
public class NoCodeWfDesignerPlugin extends AbstractFormPlugin implements NoCodeWfDesignerListener, WfDesignerSyncListener, PropertyListener {

    private static final Log log = LogFactory.getLog(NoCodeWfDesignerPlugin.class);

    /**
     * ID, WF_MODEL_ID and TARGET_FORM_ID are the custom show-parameter keys tried in that order
     * for the model id. WF_MODEL_ID, the WF_PROC_* keys and INIT_ERROR are also page-cache keys
     * that initialize writes and later requests read back.
     */
    private static final String ID = "id";
    private static final String WF_MODEL_ID = "wfmodelId";
    private static final String WF_PROC_INST_ID = "wfProcInstId";
    private static final String WF_PROC_PK_ID = "wfProcPkId";
    private static final String INIT_ERROR = "initError";
    private static final String WF_PROC_DEFINE_ID = "wfProcDefineId";
    private static final String TARGET_FORM_ID = "targetFormId";
    private static final String NO_CODE_WF_DESIGNER = "nocodewfdesigner";
    private static final String SAVE = "save";
    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";
    /**
     * The CALL_ACTION_* values name methods on the designer control that are invoked through
     * IClientViewProxy.invokeControlMethod. CALL_ACTION_GET_REF_BILL_PROPS is the one exception:
     * click compares it against the property event's meta type to recognise a field-tree request.
     */
    private static final String CALL_ACTION_SET_REF_BILL_DATA = "setRefBillData";
    private static final String CALL_ACTION_GET_REF_BILL_PROPS = "refbillProps";
    private static final String CALL_ACTION_SET_REF_BILL_PROPS = "setRefbillProps";
    private static final String CALL_ACTION_SETSYNCDATA = "setSyncData";
    private static final String CALL_ACTION_CLOSEWFSAVELOADING = "closeWfSaveLoading";
    private static final String CALL_ACTION_SETQUERY = "setQuery";
    private static final String CALL_ACTION_SETLISTCONFIG = "setListConfig";
    private static final String CALL_ACTION_FILTERITEMLOOK = "filterItemLook";
    private static final String CALL_ACTION_APPROVER_MENU = "approverMenu";
    /**
     * Page-cache key for the JSON of the ProcessModel last loaded or saved. getOldWfMetaData turns
     * it back into the baseline model and metadata.
     */
    private static final String WF_MODEL_OLD_DATA = "wf_model_old_data";
    /**
     * Page-cache key for the app id of the loaded model. afterBindData sets it, and the permission
     * check, the ref-bill tree and the role lookup read it.
     */
    private static final String BIZ_APPID = "bizappid";
    public static final int NUMBER_OF_MAP = 10;
    public static final int MAX_FORM_NUMBER_LENGTH = 25;
    private static final String META_TYPE_ENTITY_META = "entitymeta";
    private static final String ARGS = "args";
    private static final String DATA = "data";
    /**
     * Splits an incoming id of the form instance-record, so "123-456" names process instance 123
     * and record primary key 456.
     */
    private static final String SEPARATOR = "-";
    /**
     * Key in the save event parameters. When it is absent the model is only saved. The value
     * "timer" runs the timer-triggered process after saving, and any other value is a record id to
     * run the process against.
     */
    private static final String PKID = "pkid";
    private static final String CALL_ACTION_SET_TRIGGER_PROCESS = "setTriggerProcess";
    private static final String CALL_ACTION_SET_TEST_API = "setTestApi";
    private static final String CALL_ACTION_SET_NOCODE_IP_LIST = "setNoCodeIpList";
    private static final String CALL_ACTION_SETLISTTREECONFIG = "setListTreeConfig";
    /**
     * Entity numbers of users and administrative organisations, used for the participant menu
     * entries and to recognise user and org reference fields on a form.
     */
    private static final String BOS_USER = "bos_user";
    private static final String BOS_ADMINORG = "bos_adminorg";

    /**
     * 返回画布key
     *
     * @return 画布key
     */
    protected String getDesignerKey() {
        // Every invokeControlMethod call and getDesigner go through this key, so a subclass that
        // overrides it redirects all designer traffic to another control.
        return NO_CODE_WF_DESIGNER;
    }

    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // These registrations make the designer control deliver its workflow events,
        // property-button clicks and sync requests to this plugin's listener methods.
        super.registerListener(e);

        NoCodeWfDesigner designer = getDesigner();
        designer.addWfDesignerListeners(this);
        designer.addPropertyButtonClickListener(this);
        designer.addSyncListener(this);
    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        // The model id comes from the first non-blank of the wfmodelId, id and targetFormId
        // parameters.
        String wfModelId = (String) showParameter.getCustomParam(WF_MODEL_ID);

        if (StringUtils.isBlank(wfModelId)) {
            wfModelId = (String) showParameter.getCustomParam(ID);
        }

        if (StringUtils.isBlank(wfModelId)) {
            wfModelId = (String) showParameter.getCustomParam(TARGET_FORM_ID);
        }

        String wfProcDefineId = null;
        String wfProcInstId = null;
        String wfProcPkId = null;

        // A null id writes nothing to the cache, so the later getModelId call in afterBindData
        // throws a KDBizException.
        if (wfModelId != null) {
            // An id containing the separator opens a running instance, for example "123-456" gives
            // instance 123 and primary key 456. The instance's process definition then supplies
            // the definition id and the real model id, which replaces the combined value.
            if (wfModelId.indexOf(SEPARATOR) > -1) {
                String[] split = wfModelId.split(SEPARATOR);
                wfProcInstId = split[0];
                wfProcPkId = split[1];
                try {
                    ProcessDefinitionInfo processInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(Long.parseLong(wfProcInstId));
                    // A missing definition or any lookup failure is recorded under INIT_ERROR
                    // instead of being thrown, and afterBindData shows that message and loads
                    // nothing.
                    if (processInfo == null) {
                        getPageCache().put(INIT_ERROR, ResManager.loadKDString("数据不存在", "NoCodeWfDesignerPlugin_0", BOS_NOCODE_FORMPLUGIN));
                    } else {
                        wfProcDefineId = String.valueOf(processInfo.getId());
                        wfModelId = String.valueOf(processInfo.getModelId());
                    }
                } catch (Exception ex) {
                    log.error(ex);
                    getPageCache().put(INIT_ERROR, ResManager.loadKDString("数据不存在", "NoCodeWfDesignerPlugin_0", BOS_NOCODE_FORMPLUGIN));
                }
            }

            // All four values are cached for later requests. For a plain model id the three
            // instance-related entries are null.
            getPageCache().put(WF_MODEL_ID, wfModelId);
            getPageCache().put(WF_PROC_DEFINE_ID, wfProcDefineId);
            getPageCache().put(WF_PROC_INST_ID, wfProcInstId);
            getPageCache().put(WF_PROC_PK_ID, wfProcPkId);
        }
    }

    /**
     * 绑定数据后显示数据到控件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // The timestamps taken in this method only feed debug logs of how long each load stage
        // took.
        long startTime = System.currentTimeMillis();
        super.afterBindData(e);
        // An error recorded by initialize stops loading here, so the canvas stays empty and only
        // the notification appears.
        String sInitError = getPageCache().get(INIT_ERROR);
        if (StringUtils.isNotBlank(sInitError)) {
            this.getView().showErrorNotification(sInitError);
            return;
        }
        // This is resolved outside the try, so a blank or non-numeric cached id surfaces as its
        // own KDBizException and not as the generic load-failure message.
        long modelId = getModelId();
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        ProcessModel procModel;

        try {
            String wfProcDefineId = getPageCache().get(WF_PROC_DEFINE_ID);

            // With a definition id the canvas becomes a read-only instance view. The model is
            // rebuilt from the published definition's data instead of the editable model, each
            // node is tagged with its handling status, and the form is switched to VIEW status.
            if (StringUtils.isNotBlank(wfProcDefineId)) {
                long lWfProcDefineId = Long.parseLong(wfProcDefineId);
                procModel = new ProcessModel();
                // Any exception in this block, including a missing definition, ends in the generic
                // load-failure notification and no model is opened.
                ProcessDefinitionInfo procDefInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoById(lWfProcDefineId);

                String entityId = procDefInfo.getEntityId();
                procModel.setEntityId(entityId);
                String appIdByFormId = FormMetaUtil.getAppIdByFormId(entityId);
                procModel.setAppId(appIdByFormId);
                String procInstId = getPageCache().get(WF_PROC_INST_ID);
                NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(SerializationUtils.fromJsonString(procDefInfo.getData(), Map.class), null);
                List<NoCodeWfNode> nodes = noCodeWfMetaData.getNodes();
                // This must run before the metadata is serialized back into the model, so that the
                // handle statuses are part of the data sent to the canvas.
                addNodeHandleStatusField(entityId, procInstId, nodes);
                noCodeWfMetaData.setProcInstId(procInstId);

                String data = NoCodeWfMetaHelper.serializeToString(noCodeWfMetaData);
                procModel.setData(data);

                if (StringUtils.isBlank(procModel.getData())) {
                    throw new KDBizException(ResManager.loadKDString("获取流程定义模型失败：", "NoCodeWfDesignerPlugin_1", BOS_NOCODE_FORMPLUGIN) + procDefInfo.getId());
                }

                proxy.removeAction("setFormStatus");
                this.getView().setStatus(OperationStatus.VIEW);
            } else {
                procModel = NoCodeWorkflowServiceHelper.getProcess(modelId);
            }

        } catch (Exception ex) {
            log.warn(ex);
            this.getView().showErrorNotification(ResManager.loadKDString("加载流程模型失败", "NoCodeWfDesignerPlugin_2", BOS_NOCODE_FORMPLUGIN));
            return;
        }

        // getProcess can return no model, and in that case the page stays empty with no message.
        if (procModel == null) {
            return;
        }

        long endLoadModeItem = System.currentTimeMillis();
        log.debug(String.format("nocode: loadMode - %s", (endLoadModeItem - startTime)));

        getPageCache().put(BIZ_APPID, procModel.getAppId());
        WfDesignerCtx ctx = WfDesignerCtxManager.use(getPageCache());
        NoCodeWfMetaData noCodeWfMetaData = null;

        // The placeholder literal marks a model with no designer content. For it, fresh metadata
        // is built from the model's id, name and number, and its serialized form replaces the
        // placeholder. Otherwise the stored JSON is deserialized.
        if ("{\"properties\":{}}".equalsIgnoreCase(procModel.getData())) {
            noCodeWfMetaData = new NoCodeWfMetaData();
            noCodeWfMetaData.setId(String.valueOf(procModel.getId()));
            noCodeWfMetaData.setName(procModel.getName().toString());
            noCodeWfMetaData.setKey(procModel.getNumber());
            Map<String, Object> content = NoCodeWfMetaHelper.serializeToMap(noCodeWfMetaData);
            procModel.setData(SerializationUtils.toJsonString(content));
        } else {
            Map<String, Object> loadModel = SerializationUtils.fromJsonString(procModel.getData(), Map.class);
            noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(loadModel, null);
        }

        // The model is cached after the placeholder has been replaced, so the baseline that
        // getOldWfMetaData reads deserializes into metadata even for a new model.
        getPageCache().put(WF_MODEL_OLD_DATA, SerializationUtils.toJsonString(procModel));
        long endDeserializeTime = System.currentTimeMillis();
        log.debug(String.format("nocode: deserialize to NoCodeWfMetaData - %s", (endDeserializeTime - endLoadModeItem)));

        try {
            // immutableCtx carries the expression-editor metadata, built for entity metadata and
            // for the function types passed in the show parameters. It goes to the canvas next to
            // the model content.
            Map<String, Object> immutableCtx = new HashMap<>();
            String xmlFuncs = (String) this.getView().getFormShowParameter().getCustomParam("functiontypes");
            Map<String, Object> expressDesignMeta = ExpressDesignMetaHelper.getExpressDesignMeta(META_TYPE_ENTITY_META, xmlFuncs, true);

            immutableCtx.put("expression", expressDesignMeta);

            // fixupOutParams changes the metadata before it is serialized for getNodeMacros, so
            // the execute-result macros reflect those changes.
            WfModelConvert.fixupOutParams(ctx, noCodeWfMetaData);
            long fixupOutParamsTime = System.currentTimeMillis();
            log.debug(String.format("nocode: fixupOutParams - %s", (fixupOutParamsTime - endDeserializeTime)));
            // The macro lookups are best effort: a failure is logged and the designer still opens
            // without macros. Execute-result macros come from the current metadata, while
            // node-name and assignee macros come from the stored model id.
            try {
                List<NodeMacro> macros = NoCodeWorkflowServiceHelper.getNodeMacros(NoCodeWfMetaHelper.serializeToString(noCodeWfMetaData), "ExecuteResult");
                ctx.setMacros(macros);
                ctx.setNodeNameMacros(NoCodeWorkflowServiceHelper.getNodeMacros(modelId, "NodeName"));
                ctx.setAssigneeMacros(NoCodeWorkflowServiceHelper.getNodeMacros(modelId, "Assignee"));
            } catch (Exception exc) {
                log.warn(exc);
            }

            // A full sync with init set to true builds the initial validation data. The same
            // metadata is passed as both the new and the old model because nothing has been edited
            // yet.
            JSONObject initSyncData = WfModelSync.buildSyncData(ctx, noCodeWfMetaData, noCodeWfMetaData, getAllSyncArgs(WfConsts.SyncTypeEnum.ALL, true));
            long initSyncDataTime = System.currentTimeMillis();
            log.debug(String.format("nocode: initSyncData - %s", (initSyncDataTime - fixupOutParamsTime)));

            // onAfterLoad runs after the initial sync data is built and before the content is
            // serialized for the open call, so its changes reach the canvas content but not the
            // sync data.
            WfModelConvert.onAfterLoad(ctx, noCodeWfMetaData);

            long onAfterLoadTime = System.currentTimeMillis();
            log.debug(String.format("nocode: onAfterLoad - %s", (onAfterLoadTime - initSyncDataTime)));

            // 回传给前端
            Map<String, Object> content = NoCodeWfMetaHelper.serializeToMap(noCodeWfMetaData);
            proxy.invokeControlMethod(getDesignerKey(), "open", new Object[]{
                    content,
                    immutableCtx,
                    initSyncData
            });

            WfDesignerCtxManager.endUse(getPageCache(), ctx);
            long endTime = System.currentTimeMillis();
            log.debug(String.format("nocode: serializeToMap - %s", (endTime - onAfterLoadTime)));
        } catch (KDException ex) {
            log.warn(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Reads the model id cached by initialize. A blank value throws a KDBizException, and a
     * non-numeric value is logged and rethrown as a page-not-found KDBizException.
     */
    private Long getModelId() {
        String wfModelId = getPageCache().get(WF_MODEL_ID);
        if (StringUtils.isBlank(wfModelId)) {
            throw new KDBizException("targetFormId is empty");
        }

        long modelId;
        try {
            modelId = Long.parseLong(wfModelId);
        } catch (Exception ex) {
            log.warn(ex);
            throw new KDBizException(ResManager.loadKDString("找不到对应页面，请检查", "NoCodeWfDesignerPlugin_3", BOS_NOCODE_FORMPLUGIN));
        }
        return modelId;
    }

    /**
     * 给无代码工作流节点实体增加节点操作状态标识字段
     *
     * @param entityId     表单标识
     * @param procInstId   业务流程实例id
     * @param nodes        流程节点列表
     */
    private void addNodeHandleStatusField(String entityId, String procInstId, List<NoCodeWfNode> nodes) {
        // Approval records are fetched for the whole record, identified by the entity and the
        // cached primary key, and are grouped by process instance id. Only the list of the
        // instance being shown is used.
        NoCodeWfRecordApiService noCodeWfRecordApiService = (NoCodeWfRecordApiService) ServiceFactory.getService(NoCodeWfRecordApiService.class.getSimpleName());
        String pkId = getPageCache().get(WF_PROC_PK_ID);
        Map<Long, List<ApprovalRecord>> approvalRecordMap = noCodeWfRecordApiService.getApprovalRecords(entityId, pkId);
        // procInstId was already parsed as a long in initialize. Had that parse failed, INIT_ERROR
        // would have stopped afterBindData before this point.
        List<ApprovalRecord> approvalRecordList = approvalRecordMap.get(Long.parseLong(procInstId));
        if (CollectionUtils.isEmpty(approvalRecordList)) {
            return;
        }
        // 每个节点取其第一条审批记录的状态作为节点操作状态
        Map<String, String> nodeId2StatusMap = getNodeId2StatusMap(approvalRecordList);
        for (NoCodeWfNode node : nodes) {
            String nodeId = node.getId();
            nodeId2StatusMap.put(nodeId, nodeId2StatusMap.getOrDefault(nodeId, "todo"));
            // 没有操作记录的节点都视为待办状态
            node.setHandleStatus(nodeId2StatusMap.get(nodeId));
        }
    }

    /**
     * Keeps the first record seen for each node id and skips the later ones, so the record that
     * wins depends on the order in which the record service returns them. The status is the
     * record's flow-chart status as a string.
     */
    private Map<String, String> getNodeId2StatusMap(List<ApprovalRecord> approvalRecordList) {
        Map<String, String> nodeId2StatusMap = new HashMap<>(approvalRecordList.size());
        for (ApprovalRecord approvalRecord : approvalRecordList) {
            String nodeId = approvalRecord.getNodeId();
            if (nodeId2StatusMap.containsKey(nodeId)) {
                continue;
            }
            nodeId2StatusMap.put(nodeId, approvalRecord.getFlowChartStatus().toString());
        }

        return nodeId2StatusMap;
    }

    /**
     * 保存按钮点击
     *
     * @param e
     */
    @Override
    public void designerBarClick(WfDesignerBarEvent e) {
        String barItemKey = e.getBarItemKey();
        // Only the save bar item is handled here; any other key throws NotImplementedException.
        if (barItemKey.equals(SAVE)) {
            // 是否保存后立即执行更新流程
            boolean isExecuteImmediately = e.getParam().get(PKID) != null;
            // 是否保存后立即执行定时触发的流程
            boolean isExecuteImmediatelyForSchedule =  e.getParam().get(PKID) != null &&
                     "timer".equalsIgnoreCase((String) e.getParam().get(PKID));
            // The value "timer" runs the timer-triggered process after a successful save, any
            // other pkid runs the process for that record, and without a pkid the model is only
            // saved. Nothing runs when saveData returns false.
            if (isExecuteImmediatelyForSchedule) {
                boolean saveSuccess = saveData(e.getParam());
                if (saveSuccess && isExecuteImmediately) {
                    executeImmediately(e.getParam());
                }
            } else if (isExecuteImmediately) {
                if (saveData(e.getParam())) {
                    executeImmediately(e.getParam());
                }
            } else {
                saveData(e.getParam());
            }

            // The canvas's save-loading state is closed whether the save succeeded or failed, as
            // long as no exception escaped from saveData or executeImmediately.
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                    CALL_ACTION_CLOSEWFSAVELOADING, null);
        } else {
            throw new NotImplementedException();
        }
    }

    /**
     * Returns false when validation fails or when saving throws. Returns true once the model is
     * stored, whatever publishProcess reports afterwards.
     */
    private boolean saveData(Map<String, Object> param) {
        boolean isSaveWithExecuteImmediately = param.get(PKID) != null;

        NoCodeWfDesigner designer = getDesigner();
        // The canvas content is the edited model. The cached baseline supplies the previous
        // ProcessModel and metadata, which are passed to onBeforeSave and to the validation.
        Map<String, Object> content = designer.getContent();
        WfDesignerCtx ctx = WfDesignerCtxManager.use(getPageCache());
        NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(content, null);

        // 读缓存里面的旧数据
        Tuple<ProcessModel, NoCodeWfMetaData> oldWfMetaData = getOldWfMetaData();
        ProcessModel oldProcessModel = oldWfMetaData.item1;
        NoCodeWfMetaData oldNoCodeWfMetaData = oldWfMetaData.item2;

        // onBeforeSave converts the edited metadata before validation, so saveDataCheck checks the
        // same model that is saved.
        WfModelConvert.onBeforeSave(ctx, noCodeWfMetaData, oldNoCodeWfMetaData);

        if (!saveDataCheck(ctx, noCodeWfMetaData, oldNoCodeWfMetaData)) {
            WfDesignerCtxManager.endUse(getPageCache(), ctx);
            return false;
        }

        try {
            // getProcessMode changes and returns the cached ProcessModel object. The saved model
            // therefore keeps the loaded model's other fields, such as its id, and only name,
            // number, data, business id and org are set here.
            ProcessModel processModel = getProcessMode(noCodeWfMetaData, oldProcessModel);
            processModel.setBusinessId(noCodeWfMetaData.getKey());
            // The owning org is the main organisation of the current user at the time of saving.
            processModel.setOrgId(getCurrentUserAdminOrg());
            Map<String, Object> noCodeWfMetaDataMap = NoCodeWfMetaHelper.serializeToMap(noCodeWfMetaData);
            // The empty placeholder set by getProcessMode is replaced here with the serialized
            // edited metadata before the service call.
            processModel.setData(SerializationUtils.toJsonString(noCodeWfMetaDataMap));
            Long modelId = NoCodeWorkflowServiceHelper.saveProcess(processModel); // 保存流程信息
            // A positive id means the save went through. The model is reloaded and cached as the
            // new baseline before publishing, so the next sync or save compares against what was
            // actually stored.
            if (modelId > 0) {
                ProcessModel processModelReLoad = NoCodeWorkflowServiceHelper.getProcess(modelId);
                getPageCache().put(WF_MODEL_OLD_DATA, SerializationUtils.toJsonString(processModelReLoad));
                // 更新或发布流程
                publishProcess(noCodeWfMetaData, modelId, ctx, isSaveWithExecuteImmediately);
            }

            // The three-argument endUse with true is used only on this successful path; the
            // failure paths use the two-argument form.
            WfDesignerCtxManager.endUse(getPageCache(), ctx, true);
            return true;
        } catch (Exception e) {
            log.warn(e);
            this.getView().showErrorNotification(e.getMessage());
            WfDesignerCtxManager.endUse(getPageCache(), ctx);
            return false;
        }
    }

    /**
     * Runs the saved process once. "timer" triggers it with no record and the timer trigger type,
     * and any other value triggers it for that record id with the bizOperate type. The model id is
     * the one cached by initialize, and the success message appears once tryTriggerProcess returns
     * without throwing.
     */
    private void executeImmediately(Map<String, Object> param) {
        String pkid = (String) param.get(PKID);
        // 执行流程
        long modelId = getModelId();
        if ("timer".equalsIgnoreCase(pkid)) {
            NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, null, "timer");
        } else {
            NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, pkid, "bizOperate");
        }
        String successMsg = ResManager.loadKDString("执行成功", "NoCodeWfDesignerPlugin_4", BOS_NOCODE_FORMPLUGIN);
        this.getView().showSuccessNotification(successMsg);
    }

    /**
     * @param noCodeWfMetaData 新数据
     * @param modelId          模型Id
     * @return true 更新或发布成功，其它都是false
     */
    private boolean publishProcess(NoCodeWfMetaData noCodeWfMetaData, Long modelId, WfDesignerCtx ctx, boolean isExecuteImmediately) {
        // When no new version is needed, only the latest definition's default scheme is updated
        // and the method returns true. If that update throws a KDException, the method falls
        // through to a full publish. Success messages are left out when the save also runs the
        // process, so only executeImmediately's message shows.
        boolean publishSuccess = false;
        try {
            if (!noCodeWfMetaData.isNeedPublishNewVersion()) {
                try {
                    NoCodeWorkflowServiceHelper.updateLatestProcessDefaultScheme(modelId);
                    if (!isExecuteImmediately) {
                        String successMsg = ResManager.loadKDString("更新成功", "NoCodeWfDesignerPlugin_5", BOS_NOCODE_FORMPLUGIN);
                        this.getView().showSuccessNotification(successMsg);
                    }
                    return true; // 直接返回，无需发布
                } catch (KDException ex) {
                    log.warn(ex);
                    publishSuccess = false;
                }
            }

            Map<String, Object> config = new HashMap<>();
            config.put("ignoreValidateInfo", true);

            ProcPublishResult procPublishResult = NoCodeWorkflowServiceHelper.publishProcess(modelId, config);
            if (procPublishResult.isSuccess()) {
                if (!isExecuteImmediately) {
                    String successMsg = ResManager.loadKDString("发布成功", "NoCodeWfDesignerPlugin_6", BOS_NOCODE_FORMPLUGIN);
                    this.getView().showSuccessNotification(successMsg);
                }
                publishSuccess = true;
            } else {
                // A failed publish result is converted into designer sync data. The error count
                // goes into the message, showErrorNotificationNonProp receives the start node
                // together with the errors, and the full error data is sent to the canvas through
                // setSyncData.
                JSONObject errData = WfModelSync.buildSyncDataFromPublish(noCodeWfMetaData, procPublishResult, ctx);
                int errorCount = WfModelSync.calcErrorCount(errData);
                String errorMsg = ResManager.loadKDString("存在有%s条错误，请修复后再发布", "NoCodeWfDesignerPlugin_7", BOS_NOCODE_FORMPLUGIN, String.valueOf(errorCount));

                this.getView().showErrorNotification(errorMsg);

                NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(noCodeWfMetaData);
                WfModelSync.showErrorNotificationNonProp(startNode, errData, this.getView());

                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                        CALL_ACTION_SETSYNCDATA, new Object[]{errData});

                publishSuccess = false;
            }

        } catch (Exception e) {
            // Any other failure is shown after a localized prefix, using the exception message or
            // the stack trace when the message is blank, and the method returns false.
            log.warn(e);
            String errer = e.getMessage();
            if (StringUtils.isBlank(errer)) {
                errer = NcErrorUtil.getStackTrace(e);
            }

            errer = ResManager.loadKDString("流程发布失败，程序错误:", "NoCodeWfDesignerPlugin_8", BOS_NOCODE_FORMPLUGIN) + errer;
            this.getView().showErrorNotification(errer);
            publishSuccess = false;
        }
        return publishSuccess;
    }

    /**
     * Changes and returns the model it is given, without copying it. The name and number come from
     * the metadata, and the data is reset to the empty placeholder, which saveData overwrites
     * afterwards. A null model throws NullPointerException.
     */
    public static ProcessModel getProcessMode(NoCodeWfMetaData ncMetaData, ProcessModel oldProcessModel) {
        oldProcessModel.setName(new LocaleString(ncMetaData.getName()));
        oldProcessModel.setNumber(ncMetaData.getKey());
        oldProcessModel.setData("{\"properties\":{}}");
        return oldProcessModel;
    }

    /**
     * 保存（发布）数据前，全面检测
     *
     * @param ctx
     * @param noCodeWfMetaData
     * @param oldNoCodeWfMetaData
     * @return true 检测通过，false 有异常
     */
    private boolean saveDataCheck(WfDesignerCtx ctx, NoCodeWfMetaData noCodeWfMetaData, NoCodeWfMetaData oldNoCodeWfMetaData) {
        // First verifies manage permission on the cached app. Then a full sync with init set to
        // false counts the errors. For example, two errors produce the message with 2, send the
        // error data to the canvas so it can mark the problems, and stop the save.
        String bizappId = getPageCache().get(BIZ_APPID);
        NoCodePermHelper.verifyManage(bizappId);

        // 全量同步校验，统计错误数
        JSONObject errData = WfModelSync.buildSyncData(ctx, noCodeWfMetaData, oldNoCodeWfMetaData, getAllSyncArgs(WfConsts.SyncTypeEnum.ALL, false));
        int errorCount = WfModelSync.calcErrorCount(errData);
        if (errorCount > 0) {
            String errorMsg = ResManager.loadKDString("存在有%s条错误，请修复后再发布", "NoCodeWfDesignerPlugin_7", BOS_NOCODE_FORMPLUGIN, String.valueOf(errorCount));

            this.getView().showErrorNotification(errorMsg);

            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                    CALL_ACTION_SETSYNCDATA, new Object[]{errData});

            return false;
        }

        return true;
    }

    /**
     * 属性的按钮点击事件
     *
     * @param e
     */
    @Override
    public void click(PropertyEvent e) {
        // Handles three kinds of property-button requests. A refbillProps meta type asks for the
        // field tree of the form named by the property name. A refbilltype meta type or a formId
        // property asks for selectable forms, either as a tree or as flat data. Other events get
        // no reply.
        String propertName = e.getPropertName();
        Map<String, Object> param = e.getParam();

        String editorType = e.getMetaType();
        String bizappId = getPageCache().get(BIZ_APPID);

        if (CALL_ACTION_GET_REF_BILL_PROPS.equalsIgnoreCase(editorType)) {
            String formId = propertName;
            // A blank form name returns without any reply. Otherwise the tree leaves out entry,
            // image upload, attachment upload, rich text and graphic display fields.
            if (StringUtils.isBlank(formId)) {
                return;
            }

            FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formId);

            List<ShowColumnInfo> data = fieldTreeBuilder
                    .withoutFieldTypes(new FieldTreeBuilder.FieldType[]{
                            FieldTreeBuilder.FieldType.EntryField,
                            FieldTreeBuilder.FieldType.NoCodeImageUploadField,
                            FieldTreeBuilder.FieldType.NoCodeAttachmentUploadField,
                            FieldTreeBuilder.FieldType.NoCodeRichTextField,
                            FieldTreeBuilder.FieldType.NoCodeGraphicDisplayField})
                    .build();

            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                    CALL_ACTION_SET_REF_BILL_PROPS, new Object[]{data});
        } else if (org.apache.commons.lang.StringUtils.equalsIgnoreCase("refbilltype", editorType)
                || "formId".equalsIgnoreCase(propertName)) {
            // showTree must be the string true to get a tree. parentId, ignoreCosmicForm and
            // isOpenApi are passed on as strings or null.
            if (param.get("showTree") != null && param.get("showTree").toString().equals("true")) {
                String parentId = param.get("parentId") == null ? null : param.get("parentId").toString();
                String ignoreCosmicForm = param.get("ignoreCosmicForm") == null ? null : param.get("ignoreCosmicForm").toString();
                String isOpenApiStr = param.get("isOpenApi") == null ? null : param.get("isOpenApi").toString();
                NoCodeTreeNode root;
                // Open API trees start from root id "0" and are built only when isOpenApi parses
                // as true. Otherwise the app's referenceable bills are listed under parentId.
                if (StringUtils.isBlank(isOpenApiStr) || !Boolean.parseBoolean(isOpenApiStr)) {
                    root = NcEntityTypeUtil.buildRefBillTreeData(bizappId, parentId, ignoreCosmicForm);
                } else {
                    root = OpenApiUtil.buildRefOpenApiTreeData("0");
                }

                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                        "setRefBillTreeData", new Object[]{root});
            } else {
                // Without showTree, the whole parameter map and the app id go to buildRefBillData,
                // and the result returns through setRefBillData.
                JSONObject data = NcEntityTypeUtil.buildRefBillData(param, bizappId);

                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                        CALL_ACTION_SET_REF_BILL_DATA, new Object[]{data});
            }
        }
    }

    /**
     * 获取属性的名称
     *
     * @param e
     */
    @Override
    public void getPropertyAlias(PropertyEvent e) {
        throw new NotImplementedException();
    }

    /**
     * Casts the control registered under getDesignerKey; a control of any other type fails with
     * ClassCastException.
     */
    private NoCodeWfDesigner getDesigner() {
        return (NoCodeWfDesigner) getView().getControl(this.getDesignerKey());
    }

    /**
     * 设计器访问各类元数据
     *
     * @param syncArgs
     */
    @Override
    public void sync(WfDesignerMetaSyncEvent syncArgs) {
        // Validates the canvas content against the cached baseline for the kinds the event
        // requests and sends any result back through setSyncData. Empty content gets no reply.
        NoCodeWfDesigner designer = getDesigner();
        Map<String, Object> content = designer.getContent();
        if (content == null || content.isEmpty()) {
            return;
        }

        // Only KDException is caught and shown; any other exception propagates to the framework.
        try {
            NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(content, null);
            Tuple<ProcessModel, NoCodeWfMetaData> oldWfMetaData = getOldWfMetaData();
            NoCodeWfMetaData oldNoCodeWfMetaData = oldWfMetaData.item2;

            WfDesignerCtx ctx = WfDesignerCtxManager.use(getPageCache());
            // onBeforeSave runs here too, so this validation sees the same converted model that a
            // save would.
            WfModelConvert.onBeforeSave(ctx, noCodeWfMetaData, oldNoCodeWfMetaData);

            JSONObject data = WfModelSync.buildSyncData(ctx, noCodeWfMetaData, oldNoCodeWfMetaData, syncArgs);

            if (data != null) {
                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                        CALL_ACTION_SETSYNCDATA, new Object[]{data});
            }

            WfDesignerCtxManager.endUse(getPageCache(), ctx);
        } catch (KDException ex) {
            log.warn(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * VARIABLES and ERRORS produce a type list with one code, while ALL leaves the list empty,
     * which is what both full syncs in this plugin pass. The other two lists and the map are
     * always empty, and init is passed through as given.
     */
    private WfDesignerMetaSyncEvent getAllSyncArgs(WfConsts.SyncTypeEnum syncType, boolean init) {

        List<String> types = new ArrayList<>();
        switch (syncType) {
            case VARIABLES:
                types.add(WfConsts.SyncTypeEnum.VARIABLES.getCode());
                break;
            case ERRORS:
                types.add(WfConsts.SyncTypeEnum.ERRORS.getCode());
                break;
            case ALL:
            default:
                types.clear();
                break;
        }

        return new WfDesignerMetaSyncEvent(new ArrayList<>(), types, new ArrayList<>(), new HashMap<>(), init);
    }

    /**
     * 查询数据
     *
     * @param arg
     */
    @Override
    public void query(WfDesignerCommonEvent arg) {
        // Forwards the query to RestApiWrap.query in the nocode_sys app with the real form id and
        // the raw parameters, and returns the originating event under args in the reply. Only
        // KDException is caught, and it is shown but not logged.
        try {
            Map<String, Object> result = (Map<String, Object>) DispatchApiServiceHelper.invokeApiService(
                    "kd.bos.nocode.servicehelper",
                    "nocode_sys",
                    RestApiWrap.class.getSimpleName(),
                    "query",
                    new Object[]{arg.getRealFormId(), arg.getParam()}
            );
            result.put(ARGS, arg);

            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                    CALL_ACTION_SETQUERY, new Object[]{result});
        } catch (KDException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Makes the same round trip as query but for filter look items. Any exception is logged, and
     * it is shown only when it has a non-blank message.
     */
    @Override
    public void getFilterItemLook(WfDesignerCommonEvent arg) {
        try {
            Map<String, Object> result = (Map<String, Object>) DispatchApiServiceHelper.invokeApiService(
                    "kd.bos.nocode.servicehelper",
                    "nocode_sys",
                    RestApiWrap.class.getSimpleName(),
                    "getFilterItemLook",
                    new Object[]{arg.getRealFormId(), arg.getParam()}
            );
            result.put(ARGS, arg);
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                    CALL_ACTION_FILTERITEMLOOK, new Object[]{result});
        } catch (Exception ex) {
            if (StringUtils.isNotBlank(ex.getMessage())) {
                this.getView().showErrorNotification(ex.getMessage());
            }
            log.warn(ex);
        }
    }

    /**
     * 返回指定人员菜单
     *
     * @param targetNodeId 节点id
     */
    @Override
    public void participantMenu(String targetNodeId) {
        // The menu items go under data in a small map that is sent through approverMenu.
        Map<String, Object> result = new HashMap<>(2);
        result.put(DATA, getParticipantMenuData(targetNodeId));
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                CALL_ACTION_APPROVER_MENU, new Object[]{result});
    }

    /**
     * 指定人员
     *
     * @param targetNodeId 目标节点id
     * @return 指定人员菜单列表
     */
    private List<Map<String, Object>> getParticipantMenuData(String targetNodeId) {
        // The fixed entries come first in this order: users, organisations, organisation managers
        // and app roles. Node entries follow. The org-manager entry reuses the admin-org entity,
        // display properties and list config, and differs only in its key, label and type.
        List<Map<String, Object>> menus = new ArrayList<>(16);

        String userSelectProperties = NcEntityTypeUtil.getDisplayProperties(BOS_USER);
        String orgSelectProperties = NcEntityTypeUtil.getDisplayProperties(BOS_ADMINORG);
        String appRoleSelectProperties = "id,roleName,roleDesc";
        // 添加用户
        menus.add(ParticipantHelper.buildMenuItem(BOS_USER, CommonConstants.getUserDesc(), "user",
                BOS_USER, userSelectProperties, ListConfigUtils.getWfUserApproverListConfig()));
        // 组织
        menus.add(ParticipantHelper.buildMenuItem(BOS_ADMINORG, CommonConstants.getOrgDesc(), "org",
                BOS_ADMINORG, orgSelectProperties, ListConfigUtils.getWfOrgApproverListConfig()));
        // 组织负责人
        menus.add(ParticipantHelper.buildMenuItem("org_manager", CommonConstants.getOrgManagerDesc(), "org_manager",
                "bos_adminorg", orgSelectProperties, ListConfigUtils.getWfOrgApproverListConfig()));
        // 流程角色
        menus.add(ParticipantHelper.buildMenuItem("appRole", CommonConstants.getAppRoleDesc(), "appRole",
                "appRole", appRoleSelectProperties, ListConfigUtils.getWfAppRoleApproverListConfig()));

        // 节点
        menus.addAll(buildWfNodeMenus(targetNodeId));

        return menus;
    }

    /**
     * 重新获取上一个节点数据
     *
     * @param targetNodeId 节点id
     * @return 上一个节点及其父节点
     */
    private List<Map<String, Object>> buildWfNodeMenus(String targetNodeId) {
        // Offers workflow nodes as participant sources. The edited content is converted as it
        // would be for a save. The ids that WfProcessUtils.getParentNodes returns for the target,
        // starting from the root id stored under id in the content, select the nodes, and each is
        // wrapped as a menu item, with items that wrap to null dropped.
        WfDesignerCtx ctx = WfDesignerCtxManager.use(getPageCache());

        try {
            NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(getDesigner().getContent(), null);
            Tuple<ProcessModel, NoCodeWfMetaData> oldWfMetaData = getOldWfMetaData();
            NoCodeWfMetaData oldNoCodeWfMetaData = oldWfMetaData.item2;

            WfModelConvert.onBeforeSave(ctx, noCodeWfMetaData, oldNoCodeWfMetaData);
            List<NoCodeWfNode> nodes = noCodeWfMetaData.getNodes();

            // 根节点id
            String rootId = (String) getDesigner().getContent().get(ID);
            List<String> parentNodes = WfProcessUtils.getParentNodes(targetNodeId, rootId, nodes);
            List<NoCodeWfNode> menuNodes = ParticipantHelper.getMenuNodes(nodes, node -> parentNodes.contains(node.getId()));
            List<Map<String, Object>> nodeMenus = menuNodes.stream()
                    .map(ParticipantHelper::wrapNode2MenuItem)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            WfDesignerCtxManager.endUse(getPageCache(), ctx);
            return nodeMenus;
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            WfDesignerCtxManager.endUse(getPageCache(), ctx);
            this.getView().showErrorNotification(ResManager.loadKDString("查询人员失败：", "NoCodeWfDesignerPlugin_9", BOS_NOCODE_FORMPLUGIN) + e.getMessage());
        }

        return Lists.newArrayList();
    }

    /**
     * 查询处理人数据
     *
     * @param arg
     */
    @Override
    public void queryParticipantData(WfDesignerApproverEvent arg) {
        // Dispatches by participant type. user, org and org_manager query the form named in the
        // event. node reads either the audit node's assignee, when the form number is auditNode,
        // or the user and org fields of a form. appRole lists roles, and other types get no reply.
        String type = arg.getType();

        switch (type) {
            case "user":
            case "org":
            case "org_manager":
                queryParticipant(arg);
                break;
            case "node":
                String formNumber = arg.getFormNumber();
                if (Objects.equals(formNumber, "auditNode")) {
                    queryAuditNodeField(arg);
                } else {
                    queryFormUserOrOrgField(arg);
                }
                break;
            case "appRole":
                queryAppRole(arg);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a one-row list that holds the node's assignee variable labelled as approver, then
     * pages and filters it like the form field lists.
     */
    private void queryAuditNodeField(WfDesignerApproverEvent arg) {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(
                new String[]{"id", "fieldName", "fieldType", "name"},
                new DataType[]{
                        new StringType(),
                        new StringType(),
                        new StringType(),
                        new StringType()
                });
        Object[] rowData = getAssigneeRowData(arg.getNodeId(), ResManager.loadKDString("审批人", "NoCodeWfDesignerPlugin_10", BOS_NOCODE_FORMPLUGIN));
        List<Object[]> rows = Lists.newArrayList();
        rows.add(rowData);
        handlePageAndSearchQuery(arg, rowMeta, rows);
    }

    /**
     * The row order matches the id, fieldName, fieldType and name columns. The id is the node's
     * assignee variable resolved against the current canvas content, and the given label serves as
     * both field name and display name.
     */
    private Object[] getAssigneeRowData(String nodeId, String assigneeDesc) {
        WfDesignerCtx ctx = WfDesignerCtxManager.use(getPageCache());
        NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(getDesigner().getContent(), null);
        String assigneeVar = VariableHelper.getNodeAssigneeVar(nodeId, ctx, noCodeWfMetaData);
        WfDesignerCtxManager.endUse(getPageCache(), ctx);
        return new Object[]{assigneeVar, assigneeDesc, ResManager.loadKDString("关联表单：人员", "NoCodeWfDesignerPlugin_11", BOS_NOCODE_FORMPLUGIN), assigneeDesc};
    }

    /**
     * Lists the roles of the cached app as rows, then filters, counts and pages them in memory
     * with an Algo DataSet before replying through setQuery with the event under args. page_no and
     * page_size must be present Integers, and page_size must be above zero.
     */
    private void queryAppRole(WfDesignerApproverEvent arg) {
        Map<String, Object> result = new HashMap<>(16);
        String appId = getPageCache().get(BIZ_APPID);
        List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appId);

        RowMeta rowMeta = RowMetaFactory.createRowMeta(
                new String[]{"id", "roleName", "roleDesc", "name"},
                new DataType[]{
                        new StringType(),
                        new StringType(),
                        new StringType(),
                        new StringType()
                });

        // The role name is resolved through getRoleName and fills both the roleName and the name
        // columns.
        List<Object[]> rows = roles.stream()
                .map(role -> new Object[]{
                        role.getId(), NoCodePermHelper.getRoleName(role.getName()), role.getDescription(),
                        NoCodePermHelper.getRoleName(role.getName())})
                .collect(Collectors.toList());

        Integer pageNo = (Integer) arg.getParam().get("page_no");
        Integer pageSize = (Integer) arg.getParam().get("page_size");
        String search = (String) arg.getParam().get("search");

        try (DataSet dataSet = Algo.create("queryAppRole").createDataSet(rows, rowMeta)) {
            // A non-blank search matches roleName or roleDesc with LIKE %search%. Single quotes
            // are doubled so the text stays inside the quoted literal, so O'Neil becomes
            // '%O''Neil%'.
            try (DataSet filteredDataSet = StringUtils.isNotBlank(search) ?
                    dataSet.where(String.format("roleName like '%s' OR roleDesc like '%s'", "%" + search.replace("'", "''") + "%", "%" + search.replace("'", "''") + "%")) : dataSet) {
                // The count runs on a copy, so filteredDataSet itself is still available for the
                // range call below.
                int totalCount = filteredDataSet.copy().count("id", false);
                // range takes an offset and a count, so page 3 with size 10 starts at row 20 and
                // takes at most 10 rows.
                try (DataSet pageDataSet = filteredDataSet.range((pageNo - 1) * pageSize, pageSize)) {
                    // This is the ceiling of totalCount divided by pageSize. 25 rows at size 10
                    // give (24/10)+1 = 3 pages, and 0 rows give (-1/10)+1 = 1, so page 1 of an
                    // empty list reports itself as the last page.
                    int totalPage = ((totalCount - 1) / pageSize) + 1;
                    List<Map<String, Object>> resultRows = new ArrayList<>(rows.size());
                    while (pageDataSet.hasNext()) {
                        Row next = pageDataSet.next();
                        Map<String, Object> item = new HashMap<>(4);
                        item.put("id", next.getString("id"));
                        item.put("roleName", next.getString("roleName"));
                        item.put("roleDesc", next.getString("roleDesc"));
                        item.put("name", next.getString("name"));
                        resultRows.add(item);
                    }
                    result.put(ARGS, arg);
                    RestApiQueryResult data = new RestApiQueryResult();
                    data.setRows(resultRows);
                    data.setLastPage(pageNo >= totalPage);
                    data.setPageNo(pageNo);
                    data.setPageSize(pageSize);
                    data.setTotalCount(totalCount);
                    result.put(DATA, data);
                    IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                    clientViewProxy.invokeControlMethod(
                            this.getDesignerKey(),
                            CALL_ACTION_SETQUERY, new Object[]{result});
                }
            }
        }
    }

    /**
     * 查询表单上人员数据
     *
     * @param arg
     */
    public void queryParticipant(WfDesignerApproverEvent arg) {
        // Queries the user or organisation form named by the event through RestApiWrap.query and
        // replies through setQuery with the event under args. Any exception is logged, and it is
        // shown only when it has a message.
        try {
            Map<String, Object> result = (Map<String, Object>) DispatchApiServiceHelper.invokeApiService(
                    "kd.bos.nocode.servicehelper",
                    "nocode_sys",
                    RestApiWrap.class.getSimpleName(),
                    "query",
                    new Object[]{arg.getFormNumber(), arg.getParam()}
            );
            result.put(ARGS, arg);

            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(
                    this.getDesignerKey(),
                    CALL_ACTION_SETQUERY, new Object[]{result});
        } catch (Exception ex) {
            if (StringUtils.isNotBlank(ex.getMessage())) {
                this.getView().showErrorNotification(ex.getMessage());
            }
            log.warn(ex);
        }
    }

    /**
     * Lists the form's direct fields that reference users or administrative organisations, two
     * rows per field. For a user input node it also adds the person who enters the data. The rows
     * are then paged and filtered.
     */
    private void queryFormUserOrOrgField(WfDesignerApproverEvent arg) {
        String formNumber = arg.getFormNumber();
        Map<String, IDataEntityProperty> directFields = ListConfigUtils.getDirectFields(formNumber);

        Stream<IDataEntityProperty> userAndOrgFields = directFields.entrySet().stream()
                .filter(this::filterUserAndOrgProp)
                .map(Map.Entry::getValue);
        List<UserOrOrgFieldInfo> userAndOrgFieldInfos = getUserAndOrgFieldInfo(userAndOrgFields);

        RowMeta rowMeta = RowMetaFactory.createRowMeta(
                new String[]{"id", "fieldName", "fieldType", "name"},
                new DataType[]{
                        new StringType(),
                        new StringType(),
                        new StringType(),
                        new StringType()
                });

        List<Object[]> rows = userAndOrgFieldInfos.stream()
                .map(e -> new Object[]{e.getId(), e.getFieldName(), e.getFieldType(), e.getName()})
                .collect(Collectors.toList());

        // 如果是用户录入节点，则要把录入人加到列表中
        if (WfProcessUtils.isUserInputNode(arg.getNodeId())) {
            rows.add(getAssigneeRowData(arg.getNodeId(), ResManager.loadKDString("录入人", "NoCodeWfDesignerPlugin_12", BOS_NOCODE_FORMPLUGIN)));
        }

        handlePageAndSearchQuery(arg, rowMeta, rows);
    }

    /**
     * Shared pager for the field lists. The search matches fieldName or fieldType, with quotes
     * doubled as in queryAppRole. The count, the page offset and the page total work as there, and
     * the reply goes through setQuery with the event under args.
     */
    private void handlePageAndSearchQuery(WfDesignerApproverEvent arg, RowMeta rowMeta, List<Object[]> rows) {
        Integer pageNo = (Integer) arg.getParam().get("page_no");
        Integer pageSize = (Integer) arg.getParam().get("page_size");
        String search = (String) arg.getParam().get("search");

        try (DataSet dataSet = Algo.create("queryFormUserField").createDataSet(rows, rowMeta)) {
            try (DataSet filterDataSet = StringUtils.isNotBlank(search) ?
                    dataSet.where(String.format("fieldName like '%s' OR fieldType like '%s'", "%" + search.replace("'", "''") + "%", "%" + search.replace("'", "''") + "%")) : dataSet) {
                int totalCount = filterDataSet.copy().count("id", false);
                try (DataSet pageDataSet = filterDataSet.range((pageNo - 1) * pageSize, pageSize)) {
                    int totalPage = ((totalCount - 1) / pageSize) + 1;
                    List<Map<String, Object>> resultRows = new ArrayList<>(rows.size());
                    while (pageDataSet.hasNext()) {
                        Row next = pageDataSet.next();
                        Map<String, Object> item = new HashMap<>(4);
                        item.put("id", next.getString("id"));
                        item.put("fieldName", next.getString("fieldName"));
                        item.put("fieldType", next.getString("fieldType"));
                        item.put("name", next.getString("name"));
                        resultRows.add(item);
                    }
                    Map<String, Object> result = new HashMap<>(16);
                    result.put(ARGS, arg);
                    RestApiQueryResult data = new RestApiQueryResult();
                    data.setRows(resultRows);
                    // lastPage compares pageNo with the computed page count, so a request past the
                    // end also reports the last page.
                    data.setLastPage(pageNo >= totalPage);
                    data.setPageNo(pageNo);
                    data.setPageSize(pageSize);
                    data.setTotalCount(totalCount);
                    result.put(DATA, data);
                    IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                    clientViewProxy.invokeControlMethod(
                            this.getDesignerKey(),
                            CALL_ACTION_SETQUERY, new Object[]{result});
                }
            }
        }
    }

    /**
     * 获取所有用户和组织字段信息
     *
     * @param userAndOrgFields 用户和组织字段
     * @return 所有用户和组织字段信息
     */
    @NotNull
    private List<UserOrOrgFieldInfo> getUserAndOrgFieldInfo(Stream<IDataEntityProperty> userAndOrgFields) {
        // Expands each reference field into two entries. A user field gives the field itself,
        // whose id is the field key, and its superior, whose id is the key followed by
        // HandlerFieldSuffixEnum.superior. Any other field is treated as an organisation and gives
        // the org and its manager.
        return userAndOrgFields.flatMap(e -> {
                    // The cast holds because filterUserAndOrgProp passes only INoCodeRefBillProp
                    // fields. It also guarantees that the else branch only sees admin-org
                    // references.
                    String billEntityNumber = ((INoCodeRefBillProp) e).getBillEntityNumber();
                    String fieldKey = e.getName();
                    String displayName = e.getDisplayName().getLocaleValue();

                    List<UserOrOrgFieldInfo> userAndOrgFieldInfos = new ArrayList<>(2);
                    if (BOS_USER.equalsIgnoreCase(billEntityNumber)) {
                        UserOrOrgFieldInfo userFieldInfo1 = new UserOrOrgFieldInfo();
                        userFieldInfo1.setFieldName(displayName);
                        userFieldInfo1.setFieldType(ResManager.loadKDString("关联表单：人员", "NoCodeWfDesignerPlugin_11", BOS_NOCODE_FORMPLUGIN));
                        userFieldInfo1.setName(displayName);
                        userFieldInfo1.setId(fieldKey);

                        UserOrOrgFieldInfo userFieldInfo2 = new UserOrOrgFieldInfo();
                        userFieldInfo2.setFieldName(displayName + HandlerFieldSuffixEnum.superior.getSuffixDesc());
                        userFieldInfo2.setFieldType(ResManager.loadKDString("关联表单：人员", "NoCodeWfDesignerPlugin_11", BOS_NOCODE_FORMPLUGIN));
                        userFieldInfo2.setName(displayName + HandlerFieldSuffixEnum.superior.getSuffixDesc());
                        userFieldInfo2.setId(fieldKey + HandlerFieldSuffixEnum.superior);

                        userAndOrgFieldInfos.add(userFieldInfo1);
                        userAndOrgFieldInfos.add(userFieldInfo2);
                    } else {
                        // Here even the plain org entry's id carries the org suffix. The manager
                        // entry uses the org_manager suffix and, unlike the org entry, is typed as
                        // a person.
                        UserOrOrgFieldInfo orgFieldInfo1 = new UserOrOrgFieldInfo();
                        orgFieldInfo1.setFieldName(displayName);
                        orgFieldInfo1.setFieldType(ResManager.loadKDString("关联表单：组织", "NoCodeWfDesignerPlugin_13", BOS_NOCODE_FORMPLUGIN));
                        orgFieldInfo1.setName(displayName);
                        orgFieldInfo1.setId(fieldKey + HandlerFieldSuffixEnum.org);

                        UserOrOrgFieldInfo orgFieldInfo2 = new UserOrOrgFieldInfo();
                        orgFieldInfo2.setFieldName(displayName + HandlerFieldSuffixEnum.org_manager.getSuffixDesc());
                        orgFieldInfo2.setFieldType(ResManager.loadKDString("关联表单：人员", "NoCodeWfDesignerPlugin_11", BOS_NOCODE_FORMPLUGIN));
                        orgFieldInfo2.setName(displayName + HandlerFieldSuffixEnum.org_manager.getSuffixDesc());
                        orgFieldInfo2.setId(fieldKey + HandlerFieldSuffixEnum.org_manager);

                        userAndOrgFieldInfos.add(orgFieldInfo1);
                        userAndOrgFieldInfos.add(orgFieldInfo2);
                    }

                    return userAndOrgFieldInfos.stream();
                }
        ).collect(Collectors.toList());
    }

    /**
     * 过滤引用对象是用户和组织的字段
     *
     * @param e 待过滤的字段
     * @return 所有引用对象是用户和组织的字段
     */
    private boolean filterUserAndOrgProp(Map.Entry<String, IDataEntityProperty> e) {
        // Null properties and ref-bill properties with a blank entity number are only logged at
        // debug level. A field is kept only when it is an INoCodeRefBillProp whose entity number
        // equals bos_user or bos_adminorg, ignoring case.
        IDataEntityProperty prop = e.getValue();
        if (Objects.isNull(prop)) {
            log.debug("筛选用户字段，发现prop为空，key={}。", e.getKey());
        } else if (prop instanceof INoCodeRefBillProp) {
            String billEntityNumber = ((INoCodeRefBillProp) prop).getBillEntityNumber();
            if (StringUtils.isBlank(billEntityNumber)) {
                log.debug("筛选用户字段，发现entityNumber为空，key={}。", e.getKey());
            }
        }
        return Objects.nonNull(prop)
                && prop instanceof INoCodeRefBillProp
                && (BOS_USER.equalsIgnoreCase(((INoCodeRefBillProp) prop).getBillEntityNumber())
                || BOS_ADMINORG.equalsIgnoreCase(((INoCodeRefBillProp) prop).getBillEntityNumber()));
    }

    /**
     * 查询数据
     *
     * @param arg
     */
    @Override
    public void listconfig(WfDesignerCommonEvent arg) {
        // Forms that no longer exist are ignored silently. Otherwise the list configuration is
        // fetched through RestApiWrap.listConfig and returned through setListConfig. Failures are
        // logged and shown only when they have a message.
        if(!NcEntityTypeUtil.isFormExist(arg.getRealFormId())){
            return ;
        }
        try {
            Map<String, Object> result = (Map<String, Object>) DispatchApiServiceHelper.invokeApiService(
                        "kd.bos.nocode.servicehelper",
                    "nocode_sys",
                    RestApiWrap.class.getSimpleName(),
                    "listConfig",
                    new Object[]{arg.getRealFormId(), arg.getParam()}
            );
            result.put(ARGS, arg);

            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                    CALL_ACTION_SETLISTCONFIG, new Object[]{result});
        } catch (Exception ex) {
            if (StringUtils.isNotBlank(ex.getMessage())) {
                this.getView().showErrorNotification(ex.getMessage());
            }
            log.warn(ex);
        }
    }

    /**
     * 获取表单树形字段
     *
     * @param arg
     */
    @Override
    public void listTreeConfig(WfDesignerCommonEvent arg) {
        // Tries a standard form first and an open API list item second. Each answers through
        // setListTreeConfig with the event under args and the columns under data. A blank id, an
        // empty column list or an id of neither kind gets no reply.
        String formId = arg.getRealFormId();
        if (StringUtils.isBlank(formId)) {
            return;
        }

        // 标准表单
        if (NcEntityTypeUtil.isFormExist(formId)) {
            // Builds the field tree with group containers and real field types, four levels deep.
            // It leaves out bill number, rich text, graphic display, attachment upload, image
            // upload and entry fields.
            FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formId);
            List<ShowColumnInfo> showColumns = fieldTreeBuilder
                    .withFeature(new FieldTreeBuilder.Feature[] {FieldTreeBuilder.Feature.GroupContainer,FieldTreeBuilder.Feature.UseRealType})
                    .withoutFieldTypes(
                            new FieldTreeBuilder.FieldType[] {
                                    FieldTreeBuilder.FieldType.NoCodeBillNoField,
                                    FieldTreeBuilder.FieldType.NoCodeRichTextField,
                                    FieldTreeBuilder.FieldType.NoCodeGraphicDisplayField,
                                    FieldTreeBuilder.FieldType.NoCodeAttachmentUploadField,
                                    FieldTreeBuilder.FieldType.NoCodeImageUploadField,
                                    FieldTreeBuilder.FieldType.NoCodeBillNoField,
                                    FieldTreeBuilder.FieldType.EntryField
                            })
                    .withLevel(4)
                    .build();

            if (showColumns == null || showColumns.isEmpty()) {
                return;
            }

            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            Map<String,Object> result = new HashMap<>();
            result.put(ARGS,arg);
            result.put(DATA,showColumns);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETLISTTREECONFIG, new Object[]{result});
            return;
        }

        // 开放api
        if (OpenApiUtil.isOpenApiListItem(formId)) {
            // For open API items the input parameters serve as the columns. The true flag is
            // passed through to getOpenApiInParams.
            List<ShowColumnInfo> showColumns = OpenApiUtil.getOpenApiInParams(formId, true);
            if (showColumns == null || showColumns.isEmpty()) {
                return;
            }

            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            Map<String,Object> result = new HashMap<>();
            result.put(ARGS,arg);
            result.put(DATA,showColumns);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETLISTTREECONFIG, new Object[]{result});
            return;
        }
    }

    private static List<ShowColumnInfo> getShowColumns2(String formId, String parentKey, String rootFormId) {
        // 引用无代码表单字段
        FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formId);
        List<ShowColumnInfo> showColumns = fieldTreeBuilder
                .withFeature(new FieldTreeBuilder.Feature[] {FieldTreeBuilder.Feature.GroupContainer,FieldTreeBuilder.Feature.UseRealType})
                .withoutFieldTypes(
                        new FieldTreeBuilder.FieldType[] {
                                FieldTreeBuilder.FieldType.NoCodeBillNoField,
                                FieldTreeBuilder.FieldType.NoCodeRichTextField,
                                FieldTreeBuilder.FieldType.NoCodeGraphicDisplayField,
                                FieldTreeBuilder.FieldType.NoCodeAttachmentUploadField,
                                FieldTreeBuilder.FieldType.NoCodeImageUploadField,
                                FieldTreeBuilder.FieldType.EntryField
                        })
                .withLevel(4)
                .build();
        return showColumns;
    }

    private static void setIdWithParentKey(ShowColumnInfo column, String parentKey) {
        if (column.getId().startsWith(parentKey)) {
            return;
        }

        String subParentKey = parentKey + "." + column.getId();
        column.setId(subParentKey);

        // 子分组id不变
        if ("group".equalsIgnoreCase(column.getType())) {
            subParentKey = parentKey;
        }

        // 递归处理孩子
        Object optionChildren = column.getOption().get("children");
        if (optionChildren instanceof List) {
            List<ShowColumnInfo> refColumns = (List<ShowColumnInfo>) optionChildren;
            if (refColumns == null || refColumns.isEmpty()) {
                return;
            }

            for (ShowColumnInfo refColumn : refColumns) {
                setIdWithParentKey(refColumn, subParentKey);
            }
        }
    }

    /**
     * Returns the main organisation of the user making the current request; saveData stores it as
     * the model's org.
     */
    private long getCurrentUserAdminOrg() {
        return UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
    }

    /**
     * Rebuilds the baseline from the cached ProcessModel JSON, returning the model and its data
     * deserialized into metadata. With no cached entry both items of the tuple are null.
     */
    private Tuple<ProcessModel, NoCodeWfMetaData> getOldWfMetaData() {
        String cacheOldData = getPageCache().get(WF_MODEL_OLD_DATA);
        if (StringUtils.isBlank(cacheOldData)) {
            return new Tuple<>(null, null);
        }

        ProcessModel oldProcessModel = SerializationUtils.fromJsonString(cacheOldData, ProcessModel.class);
        Map<String, Object> oldContent = SerializationUtils.fromJsonString(oldProcessModel.getData(), Map.class);
        NoCodeWfMetaData oldMetaData = NoCodeWfMetaHelper.deserializeFromMap(oldContent, null);

        return new Tuple<>(oldProcessModel, oldMetaData);
    }

    @Override
    public void getTriggerProcess(WfDesignerCommonEvent arg) {
        // The listener's default getTriggerProcess runs first. Then the processes bound to the
        // form's entity are sent through setTriggerProcess, and a blank form id gets no reply.
        NoCodeWfDesignerListener.super.getTriggerProcess(arg);

        String formId = arg.getRealFormId();
        if (StringUtils.isBlank(formId)) {
            return;
        }

        List<Map<String, Object>> ret = NoCodeWorkflowServiceUtil.getProcessesByEntityNumber(formId);

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                CALL_ACTION_SET_TRIGGER_PROCESS, new Object[]{ret});
    }

    @Override
    public void addNewRef(WfDesignerCommonEvent arg) {
        // Opens an add-new entry form for a referenced no-code bill. The form must exist, its real
        // entity must be a no-code bill and the user needs input permission. Otherwise a message
        // is shown and nothing opens.
        String formId = arg.getRealFormId();
        if (StringUtils.isBlank(formId)) {
            return;
        }

        if (!NcEntityTypeUtil.isFormExist(formId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("表单不存在，可能已经被删除", "NoCodeWfDesignerPlugin_14", BOS_NOCODE_FORMPLUGIN));
            return;
        }

        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);

        if (NcEntityTypeUtil.isNoCodeBill(entityNumber)) {
            boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, entityNumber);
            if (!check) {
                this.getView().showErrorNotification(ResManager.loadKDString("权限不足", "NoCodeWfDesignerPlugin_15", BOS_NOCODE_FORMPLUGIN));
                return;
            }

            // The nested form opens modally in ADDNEW status. saveCallbackProps carries this
            // page's id and controlKey carries the designer key.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_nocode_bill_nested2");

            // ServiceAppId is the app id of this form's data entity type prefixed with "bos.".
            String appId = getModel().getDataEntityType().getAppId();
            parameter.setCustomParam("ServiceAppId", "bos." + appId);

            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setParentPageId(getView().getPageId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("isAddRef", true);
            parameter.setCustomParam("targetFormId", entityNumber);
            parameter.setCustomParam("saveCallbackProps", getView().getPageId());
            parameter.setCustomParam("controlKey", getDesignerKey());
            parameter.setCustomParam("nested", true);
            parameter.setCustomParam("nestedType", "wfAddRef");
            parameter.setCustomParam("Status", OperationStatus.ADDNEW);
            parameter.setCaption(ResManager.loadKDString("录入", "NoCodeWfDesignerPlugin_16", BOS_NOCODE_FORMPLUGIN));

            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该表单暂时无法新增", "NoCodeWfDesignerPlugin_17", BOS_NOCODE_FORMPLUGIN));
        }
    }

    /**
     * Makes one real HTTP call for an API node and reports timing, status, headers and body to the
     * canvas through setTestApi. Variables in the headers are resolved with mock values against
     * the current canvas content, or against the cached baseline when the canvas is empty.
     */
    @Override
    public void testApi(NoCodeWfNodeApiInvoke apiNodeInfo) {
        // 读取设计器中的数据
        NoCodeWfDesigner designer = getDesigner();
        Map<String, Object> content = designer.getContent();
        NoCodeWfMetaData noCodeWfMetaData;
        if (content == null || content.isEmpty()) {
            noCodeWfMetaData = getOldWfMetaData().item2;
        } else {
            noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(content, null);
        }
        // 检查属性配置是否完整
        JSONArray errors = new JSONArray();
        // With the final flag set to true, checkProperties collects the node's property problems
        // into errors. Their messages are joined with a full-width comma, and the test stops
        // without sending a request.
        NoCodeWfNodeApiInvokeSync.checkProperties(apiNodeInfo, errors, true);
        if (CollectionUtils.isNotEmpty(errors)) {
            String errorMessage = errors.stream()
                    .map(e -> getErrorMessage((JSONObject) e))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining("，"));

            this.getView().showErrorNotification(errorMessage);
            return;
        }

        String method = apiNodeInfo.getMethod();
        String url = WfProcessUtils.removeVarSuffix(apiNodeInfo.getUrl());

        // oauth获取凭证地址
        if (WfProcessUtils.isOAuth2Node(apiNodeInfo)) {
            url = WfProcessUtils.removeVarSuffix(apiNodeInfo.getAccessTokenUrl());
        }
        // The URL is trimmed only after the variable suffix has been removed, and only when it is
        // non-empty.
        if (StringUtils.isNotEmpty(url)) {
            url = url.trim();
        }
        WfDesignerCtx ctx = WfDesignerCtxManager.use(getPageCache());
        // 请求头
        Map<String, String> headers = getHeaders(apiNodeInfo, ctx, noCodeWfMetaData);
        // 请求体
        RequestBody requestBody = apiNodeInfo.getRequestBody();
        // 超时
        int timeout = apiNodeInfo.getTimeout();
        // ssl认证
        boolean sslAuth = apiNodeInfo.isSslAuth();
        // 查询类型
        String queryNumber = apiNodeInfo.getQueryNumber();

        // 发送http请求
        Instant startTime = Instant.now();
        // The node timeout is in seconds and the client takes milliseconds, so 30 becomes 30000.
        WorkflowHttpResponse response = sendRequest(method, url, headers, requestBody, timeout * 1000, sslAuth);
        Instant endTime = Instant.now();
        // Elapsed time in seconds with millisecond precision: 1534 ms gives 1.534.
        double costSeconds = ((double) Duration.between(startTime, endTime).toMillis()) / 1000;

        // 构建返回数据
        WorkflowTestApiResponse testApiResponse = new WorkflowTestApiResponse();
        ZoneId zoneId = ZoneId.systemDefault();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(startTime, zoneId);
        WorkflowTestApiRequestInfo requestInfo = new WorkflowTestApiRequestInfo();
        // The request time is the start instant shown in the server's default time zone as
        // yyyy-MM-dd HH:mm:ss.
        requestInfo.setRequestTime(localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        requestInfo.setCost(String.valueOf(costSeconds));
        requestInfo.setStatusCode(response.getStatusCode());
        testApiResponse.setRequestInfo(requestInfo);

        Map<String, String> originHeaders = response.getOriginHeaders();

        // Every response header is reported with the same text type, and null values become empty
        // strings.
        List<NameValueTypePair> header = originHeaders
                .entrySet()
                .stream()
                .map(e -> {
                    String name = e.getKey();
                    Object value = e.getValue();
                    String type = NcEntityTypeUtil.getText();

                    return new NameValueTypePair(name, value == null ? "" : value.toString(), type);
                }).collect(Collectors.toList());

        testApiResponse.setHeader(header);

        String responseBody = response.getResponseBody();
        // A blank body is reported with the timing and headers only, without a body list.
        if (StringUtils.isBlank(responseBody)) {
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                    CALL_ACTION_SET_TEST_API, new Object[]{testApiResponse});
            return;
        }

        // The trimmed body decides the parse path, because both wrap methods check its first
        // character.
        String responseBodyStr = responseBody.trim();
        Map<String, Object> bodyMap;
        // The single query number expects one JSON object. Any other value reads the first row of
        // a list, taken either from the whole body or from the array at the multi-argument path.
        if (WfConsts.ApiQueryNumberEnum.single.toString().equals(queryNumber)) {
            bodyMap = wrapSingleResult(responseBodyStr);
        } else {
            bodyMap = wrapMultiResult(responseBodyStr, apiNodeInfo.getMultiArgName());
        }
        List<NameValueTypePair> body = bodyMap.entrySet()
                .stream().map(e -> {
                    String name = e.getKey();
                    Object value = e.getValue();

                    // The type is determined before nested lists and maps are turned into JSON
                    // strings, so they are still labelled as array or object.
                    String type = getValueType(value);

                    if (value instanceof Collection || value instanceof Map) {
                        value = SerializationUtils.toJsonString(value);
                    }

                    return new NameValueTypePair(name, value == null ? "" : value.toString(), type);
                }).collect(Collectors.toList());

        testApiResponse.setBody(body);

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                CALL_ACTION_SET_TEST_API, new Object[]{testApiResponse});
    }

    /**
     * msg is either a plain string or an object whose values are arrays of objects with their own
     * msg. For example {"url":[{"msg":"a"}],"headers":[{"msg":"b"}]} gives a and b joined with a
     * full-width comma, in the object's iteration order. Anything else falls back to toString, or
     * to an empty string.
     */
    private static String getErrorMessage(JSONObject errorObj) {
        Object o = errorObj.get("msg");
        if (o instanceof String) {
            return (String) o;
        }
        if (o instanceof JSONObject) {
            return ((JSONObject) o).values().stream()
                    .map(JSONArray.class::cast)
                    .flatMap(Collection::stream)
                    .map(JSONObject.class::cast)
                    .map(e -> e.getString("msg"))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining("，"));
        }
        return o == null ? "" : o.toString();
    }

    /**
     * Only settings that have both a name and a value are sent, and each value goes through
     * parseVar. Two settings with the same name make Collectors.toMap throw IllegalStateException.
     */
    private Map<String, String> getHeaders(NoCodeWfNodeApiInvoke apiNodeInfo, WfDesignerCtx ctx, NoCodeWfMetaData noCodeWfMetaData) {
        List<ParameterSetting> requestHeader = apiNodeInfo.getRequestHeader();
        return requestHeader.stream().filter(e -> StringUtils.isNotEmpty(e.getName())
                        && StringUtils.isNotEmpty(e.getValue()))
                .collect(Collectors.toMap(ParameterSetting::getName
                        , (settingItem) -> parseVar(settingItem.getValue(), apiNodeInfo, ctx, noCodeWfMetaData)));
    }

    /**
     * Resolves the expression with mock data for this node and content, then strips the variable
     * suffix the same way as for the URL and the body.
     */
    private String parseVar(String expression, NoCodeWfNodeApiInvoke apiNodeInfo, WfDesignerCtx ctx, NoCodeWfMetaData noCodeWfMetaData) {
        String parsedVar = ExpressDesignMetaHelper.tryMockAndParseExpression(expression, apiNodeInfo, ctx, noCodeWfMetaData);
        return WfProcessUtils.removeVarSuffix(parsedVar);
    }

    /**
     * GET sends headers only. POST sends either a JSON body, with the enctype matched ignoring
     * case, or form data, with the enctype matched exactly. Other methods or enctypes, and any
     * exception, return the empty WorkflowHttpResponse created first. The same millisecond value
     * is passed for both timeout arguments.
     */
    @NotNull
    private WorkflowHttpResponse sendRequest(String method, String url, Map<String, String> headers, RequestBody requestBody, int timeoutMillis, boolean sslAuth) {
        WorkflowHttpResponse workflowHttpResponse = new WorkflowHttpResponse();
        try {
            if (HttpMethodEnum.GET.toString().equalsIgnoreCase(method)) {
                workflowHttpResponse = WorkflowHttpClientUtils.get(url, headers, timeoutMillis, timeoutMillis, sslAuth);
            } else if (HttpMethodEnum.POST.toString().equalsIgnoreCase(method)) {
                String enctype = requestBody.getEnctype();
                if (RequestBodyTypeEnum.json.toString().equalsIgnoreCase(enctype)) {

                    String json = WfProcessUtils.removeVarSuffix(requestBody.getJson());
                    workflowHttpResponse = WorkflowHttpClientUtils.postJson(url, headers, json, timeoutMillis, timeoutMillis, sslAuth);
                } else if (RequestBodyTypeEnum.formData.toString().equals(enctype)) {
                    List<ParameterSetting> formDataList = requestBody.getFormData();

                    List<WorkflowHttpClientUtils.FormDataEntity> formDataEntityList = formDataList.stream()
                            .map(e -> new WorkflowHttpClientUtils.FormDataEntity(e.getName(), WfProcessUtils.removeVarSuffix(e.getValue()))).collect(Collectors.toList());

                    workflowHttpResponse = WorkflowHttpClientUtils.postFormData(url, headers, formDataEntityList, timeoutMillis, timeoutMillis, sslAuth);
                }
            }
        } catch (Exception e) {
            log.debug("sendRequest Error: {}", e.getMessage(), e);
        }
        return workflowHttpResponse;
    }

    /**
     * Returns the type labels shown in the body table; null and any other type fall back to text.
     */
    private String getValueType(Object value) {
        if (value instanceof String) {
            return ResManager.loadKDString("文本", "NoCodeWfDesignerPlugin_18", BOS_NOCODE_FORMPLUGIN);
        } else if (value instanceof Number) {
            return ResManager.loadKDString("数值", "NoCodeWfDesignerPlugin_19", BOS_NOCODE_FORMPLUGIN);
        } else if (value instanceof Collection) {
            return ResManager.loadKDString("数组", "NoCodeWfDesignerPlugin_20", BOS_NOCODE_FORMPLUGIN);
        } else if (value instanceof Map) {
            return ResManager.loadKDString("对象", "NoCodeWfDesignerPlugin_21", BOS_NOCODE_FORMPLUGIN);
        } else {
            return ResManager.loadKDString("文本", "NoCodeWfDesignerPlugin_18", BOS_NOCODE_FORMPLUGIN);
        }
    }

    /**
     * Without a multi-argument name, the body must be a JSON array and its first element is used.
     * With a name, the value at that path must be a list and its first row is used. An empty list
     * leaves an empty map, and a non-list or a parse failure gives buildErrorBodyMap of the raw
     * body. Example: the name data.items with body {"data":{"items":[{"a":1}]}} yields {a=1}.
     */
    private static Map<String, Object> wrapMultiResult(String responseBodyStr, String multiArgName) {
        Map<String, Object> bodyMap = new HashMap<>(16);
        try {
            if (StringUtils.isEmpty(multiArgName)) {
                if (responseBodyStr.startsWith("[")) {
                    List<Map<String, Object>> items = SerializationUtils.fromJsonStringToList(responseBodyStr, Map.class);
                    if (CollectionUtils.isNotEmpty(items)) {
                        bodyMap = items.get(0);
                    }
                } else {
                    bodyMap = WfProcessUtils.buildErrorBodyMap(responseBodyStr);
                }
            } else {
                Object data = getMultiArgData(SerializationUtils.fromJsonString(responseBodyStr, Map.class), multiArgName);
                if (data instanceof List) {
                    List<Map<String, Object>> rows = (List<Map<String, Object>>) data;
                    if (CollectionUtils.isNotEmpty(rows)) {
                        bodyMap = rows.get(0);
                    }
                } else {
                    bodyMap = WfProcessUtils.buildErrorBodyMap(responseBodyStr);
                }
            }
        } catch (Exception e) {
            bodyMap = WfProcessUtils.buildErrorBodyMap(responseBodyStr);
            log.debug("wrapSingleResult: {}", e.getMessage(), e);
        }
        return bodyMap;
    }

    /**
     * Only a body that starts with { is parsed as a JSON object; other text, or a parse failure,
     * becomes an error body map of the raw text.
     */
    private static Map<String, Object> wrapSingleResult(String responseBodyStr) {
        Map<String, Object> bodyMap;
        try {
            if (responseBodyStr.startsWith("{")) {
                bodyMap = SerializationUtils.fromJsonString(responseBodyStr, Map.class);
            } else {
                bodyMap = WfProcessUtils.buildErrorBodyMap(responseBodyStr);
            }
        } catch (Exception e) {
            bodyMap = WfProcessUtils.buildErrorBodyMap(responseBodyStr);
            log.debug("wrapSingleResult error: {}", e.getMessage(), e);
        }
        return bodyMap;
    }

    /**
     * Walks a dotted path with optional bracket indices, where each segment may start with a key
     * followed by one or more [index] parts. For example list[1].name takes the list key, then
     * element 1, then the name key. A missing key, an unclosed bracket or any exception yields
     * null.
     */
    private static Object getMultiArgData(Map<String, Object> data, String multiArgName) {
        try {
            Object current = data;
            for (String segment : multiArgName.trim().split("\\.")) {
                int bracket = segment.indexOf('[');
                String name = (bracket < 0 ? segment : segment.substring(0, bracket)).trim();
                // An empty name, as in a segment that is only [0], applies the index directly to
                // the current value.
                if (!name.isEmpty()) {
                    current = current instanceof Map ? ((Map<?, ?>) current).get(name) : null;
                }
                // Brackets chain, so rows[0][2] indexes twice. The search for the next bracket
                // starts after the closing one.
                while (bracket >= 0 && current != null) {
                    int end = segment.indexOf(']', bracket);
                    if (end < 0) {
                        return null;
                    }
                    current = getIndexedValue(current, segment.substring(bracket + 1, end).trim());
                    bracket = segment.indexOf('[', end);
                }
                if (current == null) {
                    return null;
                }
            }
            return current;
        } catch (Exception e) {
            log.debug("getMultiArgData Error: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Lists take a numeric index and return null outside 0 to size-1. A non-numeric index throws
     * NumberFormatException, which getMultiArgData turns into null. Maps take the index as a key
     * with one pair of matching single or double quotes removed, so ['a'], ["a"] and [a] all read
     * key a.
     */
    private static Object getIndexedValue(Object container, String index) {
        if (container instanceof List) {
            List<?> list = (List<?>) container;
            int i = Integer.parseInt(index);
            return i >= 0 && i < list.size() ? list.get(i) : null;
        }
        if (container instanceof Map) {
            String key = index;
            if (key.length() >= 2 && (key.startsWith("'") && key.endsWith("'") || key.startsWith("\"") && key.endsWith("\""))) {
                key = key.substring(1, key.length() - 1);
            }
            return ((Map<?, ?>) container).get(key);
        }
        return null;
    }

    @Override
    public void getNoCodeIpList() {
        // Replies with a fixed comma-separated string literal through setNoCodeIpList; nothing is
        // looked up.
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                CALL_ACTION_SET_NOCODE_IP_LIST, new Object[]{"203.0.113.10,203.0.113.11,203.0.113.12"});
    }
}
