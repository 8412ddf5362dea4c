/*
 * Runs the server side of the no-code form designer page: it loads a form's designer metadata into
 * the client designer control, saves the edited content, and answers the control's callbacks for
 * reference-field trees, field-type switching, filter and list configuration, business and form
 * rules, and form associations. The page cache is the shared state. afterBindData, or
 * cacheFallback when the snapshot is gone, fills it with id, bizappid, entityId, dbRoute,
 * localeItems and an "oldmetadata" snapshot. saveData compares the edited content against that
 * snapshot, and analyseSaveResult replaces the snapshot after each successful save. Most callbacks
 * compute a result and push it back to the designer with IClientViewProxy.invokeControlMethod
 * under the designer key, and report problems through NcErrorUtil notifications instead of
 * throwing.
 */
package kd.bos.nocode.form.designer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ExchangeRateGroupCreateUIElemntListener;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.events.NameCombineCreateUIElemntListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.DesignerCallListener;
import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.DesignerCallEvent;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.ExtEntityItemTypes;
import kd.bos.nocode.ext.defvalue.NoCodeFilterConfigEvent;
import kd.bos.nocode.ext.defvalue.NoCodeFilterConfigListener;
import kd.bos.nocode.ext.defvalue.RuleListener;
import kd.bos.nocode.ext.form.control.NoCodeFormDesigner;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.ext.metadata.entity.helper.DispProp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.mservice.NoCodeDesignMetadataService;
import kd.bos.nocode.mservice.NoCodeRuleService;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.RestApiWrap;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.servicehelper.AssociationServiceHelper;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NcErrorUtil;
import kd.bos.nocode.utils.NcRetryUtil;
import kd.bos.nocode.utils.NoCodeTreeNode;
import kd.bos.nocode.utils.NoCodeWorkflowServiceUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.wf.designer.helper.ExpressDesignMetaHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class NoCodeFormDesignerPlugin extends AbstractFormDesignerPlugin implements TabSelectListener,
        ShortCutKeyListener,  DesignerBarListener, DesignerCallListener, NoCodeFilterConfigListener, RuleListener {

    public final static String EXPRESSION = "expression";

    public final static String FORM_ISV = "FORM_ISV";

    /**
     * The pool is static, so every designer page in the process shares these three threads for the
     * log writing that analyseSaveResult queues after a save.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("NoCodeFormDesignerPlugin", 3);
    private static Log log = LogFactory.getLog(NoCodeFormDesignerPlugin.class);
    private static final String BIZ_APPID = "bizappid";
    private static final String GET_USER_THEME = "getUserTheme";

    public static final String NUMBER = "number";

    private static final String DB_ROUTE_R = "dbRoute";


    private static final String COMPATIBLE_TYPE = "CompatibleType";
    private static final String COMPATIBLE_TYPE_DATE="date";
    private static final String COMPATIBLE_TYPE_REFBILL="refbill";
    private static final String COMPATIBLE_TYPE_NUMBER="number";

    private static final String CATEGORY_GENERAL_CONTENT = "CategoryGeneralContent";
    private static final String CATEGORY_BIZ_CONTENT = "CategoryBizContent";
    private static final String CALL_ACTION_SETLISTCONFIG = "setListConfig";
    private static final String CALL_ACTION_SETLISTTREECONFIG = "setListTreeConfig";
    private static final String CALL_ACTION_FILTERITEMLOOK = "filterItemLook";

    private static final String ARGS = "args";
    private static final String DATA = "data";

    private static final String PREVIEW = "preview";
    private static final String PC_PREVIEW = "pc_preview";
    private static final String MOBILE_PREVIEW = "mobile_preview";
    private static final String EXPORT = "export";
    private static final String PUBLISH = "publish";
    private static final String SAVE = "save";
    private static final String SAVE_AND_VISIT = "saveandvisit";

    private static final String BTN_PC = "btnpc";
    private static final String BTN_MOBILE = "btnmobile";
    private static final String BTN_PC_LIST = "btnpclist";
    private static final String BTN_MOBILE_LIST = "btnmobilelist";
    private static final String BTN_XML = "btnxml";
    private static final String BTN_USER = "btnuser";

    private static final String NO_CODE_FORM_DESIGNER = "nocodeformdesigner";
    private static final String DESIGNER = "designer";
    private static final String MERGE_VERSION = "mergeVersion";
    private static final String CACHE_KEY_OLD_FORM_NUM = "cache_oldformnum";
    private static final String FORM_META = "formmeta";
    private static final String TABLE_NAME = "TableName";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";
    private static final String MULTI = "Multi";
    private static final String TYPE = "_Type_";
    private static final String NOCODE_MUL_REF_BILL_FIELD = "NoCodeMulRefBillField";
    private static final String BillEntityId = "BillEntityId";
    private static final String BillEntityIdEx = "BillEntityIdEx";
    private static final String DEFAULT = "default";
    private static final String PropsDisplay = "PropsDisplay";

    public static final String CACHE_KEY_ALLMETADATA = "cache_all_metadata";

    public static final String BOS_NOCODE_PREVIEW = "bos_nocode_preview";
    private static final String TARGET_FORM_ID = "targetFormId";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String MODEL_TYPE_U = "ModelType";
    private static final String ENTITY_ID = "entityId";
    private static final String KEY_SUCCESS = "success";
    private static final String MESSAGE = "message";

    private static final String SAVEASTEMPLATE = "saveAsTemplate";

    private static final String TEMPLATECONFIG = "templateConfig";

    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";

    /**
     * Holds the same key text as BillEntityIdEx. Both names are used below for the extended
     * reference-form id, while BillEntityId names the plain reference-form id.
     */
    private static final String BILL_ENTITY_ID = "BillEntityIdEx";

    private static final String ITEM_KEY = "itemKey";

    private String listTree_formId;
    /**
     * Holds the same key text as PropsDisplay. Both constants name the comma-separated list of
     * properties that a reference field displays.
     */
    private static final String PROPS_DISPLAY = "PropsDisplay";
    private static final String PROPS_INPUT_FORM = "InputForm";

    private static final String CALL_ACTION_SET_REF_BILL_DATA = "setRefBillData";
    private static final String CALL_ACTION_SET_REF_PROP_DISP = "setRefPropDisp";
    private static final String CALL_ACTION_SET_INPUT_FORM = "setInputForm";
    private static final String CALL_ACTION_SET_INPUT_CONTENT = "setInputContent";

    private static final String CALL_ACTION_CAN_SWITCH_FIELD_TYPES = "canSwitchFieldTypes";
    private static final String CALL_ACTION_SET_SWITCH_FIELD_TYPES = "setSwitchFieldTypes";

    private static final String CALL_ACTION_GET_TRIGGER_PROCESS = "getTriggerProcess";
    private static final String CALL_ACTION_GET_INPUT_CONTENT = "getInputContent";
    private static final String CALL_ACTION_SET_TRIGGER_PROCESS = "setTriggerProcess";

    /**
     * Used only as the initial capacity of the small map of page-cache values written after a
     * save.
     */
    public static final int NUMBER_OF_MAP = 10;
    /**
     * autoFormNumber truncates generated form numbers so that the tag and the counter fit within
     * this many characters.
     */
    public static final int MAX_FORM_NUMBER_LENGTH = 25;
    private static final String DEP_FLD_KEYS = "depfldkeys";
    private static final String AFFECT_FLD_KEYS = "affectfldkeys";

    private static final String CALL_ACTION_SETQUERY = "setQuery";

    private static final String KINGDEE = "kingdee";

    private static final String ERRORS = "errors";


    @Override
    protected String getDesignerKey() {
        return NO_CODE_FORM_DESIGNER;
    }

    /**
     * Copies the "id" and "number" custom parameters the page was opened with into the page cache.
     * afterBindData and cacheFallback read "id" from there, so a missing id makes them throw
     * "formId is empty".
     */
    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String id = (String)showParameter.getCustomParam("id");
        if (id != null) {
            this.getPageCache().put("id", id);
        }

        String number = (String) showParameter.getCustomParam("number");
        if (number != null) {
            this.getPageCache().put("number", number);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The order matters only for the listeners this class adds itself. Bar, call, shortcut,
        // form-designer and rule events all come back to this plugin, and the base class registers
        // its own listeners between them.
        NoCodeFormDesigner designer = this.getControl(getDesignerKey());
        designer.addCreateUIElemntListener(new NameCombineCreateUIElemntListener(this.getView()));

        //注册监听
        designer.addBarListener(this);
        designer.addCallListener(this);

        super.registerListener(e);

        // click only acts on save, preview and save-and-visit. The other registered keys reach the
        // default branch and do nothing here.
        this.addClickListeners(new String[]{SAVE,SAVE_AND_VISIT,PREVIEW,PC_PREVIEW,MOBILE_PREVIEW,EXPORT,PUBLISH,BTN_PC,BTN_MOBILE,BTN_PC_LIST,
                BTN_MOBILE_LIST,BTN_XML,BTN_USER});

        designer.addShortCutKeyListener(this);

        designer.addCreateUIElemntListener(new ExchangeRateGroupCreateUIElemntListener());

        designer.addFormDesignerListeners(this);

        designer.addRuleListener(this);

    }

    /**
     * Only warns while the platform is deploying. saveDataCheck repeats the same check, and there
     * it blocks the save.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        if (EnvTypeHelper.isDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试"
                    , "NoCodeFormDesignerPlugin_0", BOS_DESIGNER_PLUGIN);
            this.getView().showMessage(msg);
        }
    }

    /**
     * Property editors opened from this designer are marked with fromProFormDesigner. The
     * BasdataNumber editor is also given access rights, so it opens regardless of the user's own
     * permissions.
     */
    @Override
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
        super.beforeShowPropertyEdit(e, showParameter);
        if ("BasdataNumber".equals(e.getPropertName())) {
            showParameter.setHasRight(true);
        }
        showParameter.setCustomParam("fromProFormDesigner", "true");
    }

    /**
     * Loads the saved designer metadata for the cached id, enriches it with app and ISV data, and
     * opens the client designer with six arguments: model type, a true flag, the form entry, the
     * expression context, the reference-bill tree and the table metadata. It then caches what
     * later saves depend on. A missing id throws a KDBizException.
     */
    @Override
    public void afterBindData(EventObject e) {
        String id = this.getPageCache().get("id");
        String modelType = StringUtils.EMPTY;
        Map<String, Object> designerMetadata = null;
        String dbRoute = "";
        if (id != null) {
            String oldFormNum = FormMetaUtil.getFormNumberById(id);
            this.getPageCache().put(CACHE_KEY_OLD_FORM_NUM, oldFormNum);
            designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
            // Reference fields are pruned before the data reaches the client, so display
            // properties that no longer exist on the referenced form never appear in the designer.
            clearInvalidRefProp(designerMetadata);
            Map<String, Object> formMeta = (Map) designerMetadata.get(FORM_META);
            Object formIsv = formMeta.get("Isv");
            // The db route is read from the first form item. The cached value later lets
            // getCanSwitchFieldTypes query the business tables without reloading entity metadata.
            dbRoute = (String) ((Map) ((List) formMeta.get(ITEMS)).get(0)).get(DB_ROUTE_R);
            this.getPageCache().put(FORM_ISV, StringUtils.isBlank(formIsv) ? "" : formIsv.toString());
            this.getPageCache().put(MERGE_VERSION, (String) designerMetadata.get(MERGE_VERSION));

            modelType = (String) designerMetadata.get("modelType");
            this.getPageCache().put("modelType", modelType);

            // subSystem, isv, appNum and bizappid are added to the metadata map itself, so they
            // are also part of the oldmetadata snapshot cached below.
            designerMetadata.put("subSystem", 1);
            designerMetadata.put("isv", ISVService.getISVInfo().getId());
            String bizappId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
            // When the page was opened without a bizappid parameter, the app is looked up from the
            // form id, so later saves and menu syncs still know the app.
            if(StringUtils.isBlank(bizappId)){
                bizappId = FormMetaUtil.getAppIdByFormId(id);
            }
            //当前节点不能发布
            this.getView().setVisible(false, PUBLISH);
            designerMetadata.put("appNum", AppReader.getAppNumberById(bizappId));
            designerMetadata.put("bizappid", bizappId);
            this.getPageCache().put("bizappid", bizappId);

            Map<String,Object> formData = new HashMap<>();
            formData.put("id", FORM_META);
            formData.put("name",String.valueOf(designerMetadata.get("caption")));
            formData.put("isPC",true);
            formData.put(DATA,designerMetadata);
            formData.put("type",ResManager.loadKDString("表单", "NoCodeFormDesignerPlugin_1", BOS_NOCODE_FORMPLUGIN));

            // The table metadata, the expression design metadata and the reference-bill tree for
            // the whole app (root parentId "", ignoreCosmicForm "true") are computed once here and
            // handed to the client along with the form.
            List<Map<String, Object>> tableMetas = FormMetadataUtils.getTableMetas(designerMetadata);
            Map<String,Object> tableMetaData = new HashMap<>();
            tableMetaData.put("tableMetas",tableMetas);

            Map<String,Object>  immutableCtx = new HashMap<>();
            Map<String, Object> expressDesignMeta = ExpressDesignMetaHelper.getExpressDesignMeta(ENTITY_META, null, false);
            immutableCtx.put(EXPRESSION,expressDesignMeta);

            Map<String, Object> refBillData = new HashMap<>();
            NoCodeTreeNode root = NcEntityTypeUtil.buildRefBillTreeData(bizappId, "", "true");
            refBillData.put("refBillData",root);

            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod(getDesignerKey(), "open",
                    new Object[]{modelType, true,formData,immutableCtx,refBillData,tableMetaData});
            //缓存多语言信息
            this.getPageCache().put("localeItems", SerializationUtils.toJsonString(designerMetadata.remove("localeItems")));
            //缓存dbRoute
            this.getPageCache().put(DB_ROUTE_R, dbRoute);

            // entityId comes from the form's EntityId. entityModelType uses the entity's own
            // modelType when entity metadata exists, and falls back to the form's model type
            // otherwise.
            String entityId = ((Map<?, ?>) designerMetadata.get(FORM_META)).get("EntityId").toString();
            //设置entityModelType
            String entityModelType = modelType;
            if(designerMetadata.get(ENTITY_META)!=null){
                entityModelType = ((Map<?, Object>)designerMetadata.get(ENTITY_META)).getOrDefault("modelType",modelType).toString();
            }
            this.getPageCache().put("entityModelType",entityModelType);
            this.getPageCache().put("entityId", entityId);


            this.getView().setVisible(false, "back");

            this.getPageCache().remove("designer");
            // localeItems were removed from the map just before, and stored under their own cache
            // key, so this snapshot does not contain them. saveData re-attaches them from the
            // cache before saving, and getDeletedFieldKeys compares new content against this
            // snapshot.
            this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(designerMetadata));

            if (!designerMetadata.isEmpty()) {
                resourceCheck(designerMetadata);
            }
            // The preview language follows the current request language, such as zh_CN, so the
            // designer preview matches the user's UI language.
            switchPreviewLang(RequestContext.get().getLang().toString());

            String caption = ResManager.loadKDString("配置：%s", "NoCodeFormDesignerPlugin_2", BOS_NOCODE_FORMPLUGIN, designerMetadata.get("caption"));
            this.getView().executeClientCommand("setCaption", new Object[]{caption});
        } else {
            throw new KDBizException("formId is empty");
        }
    }

    /**
     * For every entity item that has both PropsDisplay and BillEntityId, keeps only the display
     * properties that still exist on the referenced entity. For example, "name,amount,gone"
     * becomes "name,amount" when "gone" was removed. If resolving the referenced entity throws a
     * KDException, the item keeps its original list.
     */
    private void clearInvalidRefProp(Map<String, Object> designerMetadata) {
        Map<String, Object> entityMeta = (Map<String, Object>) designerMetadata.get(ENTITY_META);
        List<Map<String,Object>> items = (List<Map<String,Object>>) entityMeta.get(ITEMS);
        for (Map<String, Object> item : items) {
            if (item.containsKey(PROPS_DISPLAY) && item.containsKey(BillEntityId)){
                String propsDisplay = (String) item.get(PROPS_DISPLAY);
                String[] props = propsDisplay.split(",");
                List<String> validProps = new ArrayList<>(props.length);
                try {
                    String realBillEntityId = NcEntityTypeUtil.getRealBillEntityId((String) item.get(BillEntityId));
                    MainEntityType dt = EntityMetadataCache.getDataEntityTypeById(realBillEntityId);
                    for (String prop : props) {
                        if (NcEntityTypeUtil.existProperty(dt, prop)){
                            validProps.add(prop);
                        }
                    }
                } catch (KDException ex) {
                    // The continue skips the put below, so a reference that can no longer be
                    // resolved leaves PropsDisplay untouched and does not empty it.
                    log.warn(ex);
                    continue;
                }
                item.put(PROPS_DISPLAY, String.join(",", validProps));
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        switch (btn.getKey()) {
            case SAVE:
                saveData(false);
                break;
            case PREVIEW:
                doPcPreview();
                break;
            case SAVE_AND_VISIT:
                doSaveAndVisit();
                break;
            default:
                break;
        }
    }


    @Override
    public void designerBarClick(DesignerBarEvent e) {
        if(DesignerBarAction.Click == e.getActionId()){
            String barItemKey = e.getBarItemKey().toLowerCase(Locale.ENGLISH);
            switch (barItemKey){
                case SAVE:
                    saveData(false);
                    break;
                case PREVIEW:
                case PC_PREVIEW:
                case MOBILE_PREVIEW:
                    doPcPreview();
                    break;
                case SAVE_AND_VISIT:
                    doSaveAndVisit();
                    break;
                default:
                    break;
            }
        }
    }

    private void doPcPreview() {
        // The preview is shown only when saveData reports success. fromPreview=true is passed down
        // to NoCodeDesignerData.save.
        boolean saveSuccess = saveData(true);
        if (saveSuccess) {
            String id = this.getPageCache().get("id");
            String domainContextUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            // Builds, for example, "<domain>?formId=bos_nocode_preview&targetFormId=<id>", which
            // the designer control shows through its showPreview method.
            String url = String.format("%s?formId=%s&%s=%s", domainContextUrl,BOS_NOCODE_PREVIEW,TARGET_FORM_ID, id);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "showPreview",
                    new Object[]{url});
        }
    }

    private void doSaveAndVisit() {
        boolean saveSuccess = saveData(false);
        if (saveSuccess) {
            String bizappId = this.getPageCache().get("bizappid");
            String id = this.getPageCache().get("id");
            String domainContextUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            // Produces "<domain>/nocode/<bizappId>/detail/<id>", using the app and form ids cached
            // by afterBindData or cacheFallback.
            String url = String.format("%s/nocode/%s/detail/%s",  domainContextUrl, bizappId, id);
            this.getView().openUrl(url);
        }
    }

    private boolean resourceCheck(Map<String, Object> content) {
        String currentIsv = ISVService.getISVInfo().getId();
        if(StringUtils.isBlank(currentIsv)) {
            currentIsv = KINGDEE;
        }
        String metadataIsv = this.getPageCache().get(FORM_ISV);
        if(KINGDEE.equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
            metadataIsv = currentIsv;
        }

        Boolean isDeveloper = (Boolean) content.get("isDeveloper");
        if(null != isDeveloper && !isDeveloper) {
            return true;
        }

        if(StringUtils.equals(currentIsv, metadataIsv)) {
            return true;
        }

        return true;
    }

    /**
     * Returns the last saved snapshot as a map. When the "oldmetadata" cache entry is missing,
     * cacheFallback reloads it from the database and caches it again.
     */
    private Map<String,Object> getOldContent(){
        String oldContent = this.getPageCache().get("oldmetadata");
        if (Objects.isNull(oldContent)) {
            oldContent = cacheFallback();
        }
        return SerializationUtils.fromJsonString(oldContent, Map.class);
    }

    /**
     * Returns true only when the designer content passes saveDataCheck and both NoCodeDesignerData
     * saves succeed. The order is fixed: content is normalised by fixupContent before saving, the
     * snapshot is read before the page cache is overwritten, and associations are cleaned up only
     * after a successful save. Error display and caching happen in analyseSaveResult.
     */
    private boolean saveData(boolean fromPreview) {
        NoCodeFormDesigner designer = this.getControl(NO_CODE_FORM_DESIGNER);
        Map<String, Object> content = designer.getContent();
        if(!saveDataCheck(content)){
            return false;
        }
        // fixupContent turns types such as "NoCodeMulRefBillField_<form>" into the base type. The
        // deleted-field check further down compares against the base type name, so this step must
        // come first.
        fixupContent(content);

        String modelType = (String)content.get("modelType");

        Map<String,Object> formMetaContent = (Map<String, Object>) content.get(FORM_META);
        // ModelType on the form metadata is only filled from the content's modelType when the
        // client left it empty.
        if(formMetaContent.get(MODEL_TYPE_U) == null) {
            formMetaContent.put(MODEL_TYPE_U, modelType);
        }

        NoCodeDesignerData designerData = new NoCodeDesignerData();

        //多语信息拼接
        Map<String,Object> allLocaleData = (Map<String,Object>)SerializationUtils.fromJsonString(this.getPageCache().get("localeItems"),Map.class);
        // localeItems were kept out of the client content and the snapshot by afterBindData. Here
        // they are put back so multilingual text is saved along with the form.
        content.put("localeItems", allLocaleData);

        // Both template flags are removed before the first save, so the normal save never sees
        // them. setUpTemplate puts them back only on the copy.
        Boolean isTemplate = (Boolean) content.remove(SAVEASTEMPLATE);
        Map<String, Object> templateConfig =  (Map<String, Object>) content.remove(TEMPLATECONFIG);
        
        Map<String,Object> oldContentMap = getOldContent();

        // Table metadata is both saved and synchronised with the form in this save. The snapshot
        // is the baseline that NoCodeDesignerData compares the new content against.
        designerData.setSaveTableMetas(true);
        designerData.setSyncTableMetas(true);
        Map<String, Object> result = designerData.save(content, oldContentMap,fromPreview);

        if ((Boolean)result.get(KEY_SUCCESS)) {
            if(isTemplate != null && isTemplate) {
                String sourceId = (String) content.get("id");
                // Saving as a template creates a second form. It gets a new URL-friendly id and is
                // built from the just-saved metadata reloaded from the database, not from the
                // client content.
                String id = kd.bos.nocode.utils.FormMetaUtil.genIdUrlFriendly();
                String local = RequestContext.get().getLang().toString();
                Map<String,Object> metadata = MetadataDao.loadDesignerMetadata(sourceId, local);
                FormMetadata formMeta = designerData.generateTemplateMeta(metadata, id);
                Map<String, Object> copy;
                try {
                    // setUpTemplate throws a RestApiException when the form still references other
                    // forms. The message is shown and false is returned, but the first save has
                    // already gone through.
                    copy = setUpTemplate(isTemplate, templateConfig, sourceId, formMeta);
                } catch(Exception e) {
                    NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), e.getMessage());
                    return false;
                }
                try {
                    // On success, result is replaced by the template save's result, so the
                    // association cleanup, refresh and analyseSaveResult below all act on the
                    // template save.
                    result = designerData.save(copy, true, fromPreview);
                } catch (Exception e) {
                    log.debug("designerData.save error: {}", e.getMessage(), e);
                    NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), e.getMessage());
                    return false;
                }
            }
        }

        // Top-level fields that were in the snapshot but are gone from the content, and whose type
        // is NoCodeMulRefBillField, have their form associations deleted under the current entity
        // id.
        if(result.containsKey(KEY_SUCCESS) && (Boolean)result.get(KEY_SUCCESS)){
            List<String> refBillKeys = new ArrayList<>();
            List<Map<String,Object>> deletedKeys = getDeletedFieldKeys(content, oldContentMap);
            for (Map<String, Object> item : deletedKeys) {
                String fieldType = item.get(TYPE) == null ? "" : item.get(TYPE).toString();
                if (StringUtils.isNotBlank(fieldType) && fieldType.equals(NOCODE_MUL_REF_BILL_FIELD)) {
                    refBillKeys.add((String)item.get("Key"));
                }
            }
            if (!refBillKeys.isEmpty()) {
                AssociationServiceHelper.deleteAssociations(getEntityId(), refBillKeys);
            }
        }

        // When the save result carries refreshPage=true, an f5Refresh action is queued so the
        // client reloads the page.
        if(result.containsKey(KEY_SUCCESS) && (Boolean)result.get(KEY_SUCCESS)){
            String refreshPage = result.get("refreshPage") == null ? "false" : result.get("refreshPage").toString();
            if (StringUtils.equals("true", refreshPage)) {
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.addAction("f5Refresh", null);
            }
        }

        return analyseSaveResult(content, result, fromPreview, isTemplate);
    }

    /**
     * Returns the snapshot items without a ParentId whose Key appears in no item of the new
     * content. Only top-level fields count, so a removed child of an entry entity or table is not
     * reported.
     */
    private List<Map<String, Object>> getDeletedFieldKeys(Map<String,Object> content, Map<String,Object> oldContent) {
        Map<String,Object> oldEntityMeta = (Map<String,Object>)oldContent.get(ENTITY_META);
        Map<String,Object> entityMeta = (Map<String,Object>)content.get(ENTITY_META);
        List<Map<String,Object>> oldItems = (List<Map<String,Object>>)oldEntityMeta.get(ITEMS);
        List<Map<String,Object>> items = (List<Map<String,Object>>)entityMeta.get(ITEMS);

        List<Map<String, Object>> deletedKeys = oldItems.stream()
                .filter(oldItem -> !oldItem.containsKey("ParentId"))
                .filter(oldItem -> items.stream().noneMatch(item -> item.get("Key").equals(oldItem.get("Key"))))
                .collect(Collectors.toList());
        return deletedKeys;
    }

    /**
     * For entity items whose type starts with "NoCodeMulRefBillField_", the suffix names a preset
     * element type. The type is reset to NoCodeMulRefBillField, and the editor defaults of that
     * preset fill any missing BillEntityIdEx/BillEntityId and PropsDisplay. Items that already
     * have both values are left alone apart from the type reset.
     */
    private void fixupContent(Map<String,Object> content) {
        Map<String,Object> em = (Map<String,Object>)content.get(ENTITY_META);
        List<Map<String,Object>> entityItems = (List<Map<String,Object>>)em.get(ITEMS);
        List<Map<String,Object>> bizFieldItems = entityItems.stream()
                .filter(i -> i.get(TYPE) != null && ((String) i.get(TYPE)).startsWith(NOCODE_MUL_REF_BILL_FIELD + "_"))
                .collect(Collectors.toList());
        if(!bizFieldItems.isEmpty()) {
            String entityId = this.getPageCache().get("entityId");
            // The domain model is loaded only when at least one suffixed item exists, and that
            // call goes to a remote API service.
            DomainModelType noCodeDomainModelType = getNoCodeDomainModelType(entityId, false);
            for(Map<String,Object> entityItem : bizFieldItems){
                String type = (String)entityItem.get(TYPE);
                entityItem.put(TYPE,NOCODE_MUL_REF_BILL_FIELD);
                if(entityItem.get(BILL_ENTITY_ID) != null && entityItem.get(PropsDisplay) != null) {
                    continue;
                }
                // The lookup uses the original suffixed type, captured before the put above
                // overwrote it. If that preset no longer exists, a KDBizException stops the save.
                ElementType elementType = noCodeDomainModelType.getElementType(type);
                if(elementType==null){
                    throw new KDBizException(ResManager.loadKDString("表单不存在，可能已经被删除"
                            , "NoCodeFormDesignerPlugin_3", BOS_NOCODE_FORMPLUGIN));
                }
                if(entityItem.get(BILL_ENTITY_ID) == null){
                    Optional<Property> firstBillEntityIdExProperty = elementType.getProperties().stream().filter(p -> BILL_ENTITY_ID.equalsIgnoreCase(p.getPropertyName())).findFirst();
                    if(firstBillEntityIdExProperty.isPresent()){
                        Property property = firstBillEntityIdExProperty.get();
                        Object defaultValue = property.getEditor().get(DEFAULT);
                        if (defaultValue != null){
                                // The same default goes to both BillEntityIdEx and BillEntityId,
                                // so the two keys agree for preset reference fields.
                                entityItem.put(BILL_ENTITY_ID, defaultValue);
                                entityItem.put(BillEntityId, defaultValue);
                        }
                    }
                }
                if(entityItem.get(PropsDisplay) == null) {
                    Optional<Property> firstPropsDisplayProperty = elementType.getProperties().stream().filter(p -> PropsDisplay.equalsIgnoreCase(p.getPropertyName())).findFirst();
                    if (firstPropsDisplayProperty.isPresent()) {
                        Property property = firstPropsDisplayProperty.get();
                        Object defaultValue = property.getEditor().get(DEFAULT);
                        if (defaultValue != null){
                            entityItem.put(PropsDisplay, defaultValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the NoCodeModel domain model for a form from the nocode_sys service as JSON. It is
     * deserialised with the current language's locale id so element captions are localised.
     * isSimple picks getNoCodeDomainModelSimple instead of getNoCodeDomainModel.
     */
    private DomainModelType getNoCodeDomainModelType(String targetFormId, boolean isSimple) {
        // The ThreadCache key holds only the form id. Within one thread, whichever variant (full
        // or simple) is loaded first is returned for later calls with either flag.
        return ThreadCache.get("nc.domainModelType." + targetFormId, () -> {
            String modelTypeStr = (String) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", "nocode_sys", NoCodeDesignMetadataService.class.getSimpleName(),
                    isSimple ? "getNoCodeDomainModelSimple" : "getNoCodeDomainModel", new Object[] { "NoCodeModel", targetFormId });
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(modelTypeStr, Map.class);
            List<IDataEntityType> dts = DomainModelType.getDomainModelTypeEntityTypes();
            DcJsonSerializer jser = new DcJsonSerializer(dts);
            String locale = Lang.get().getLocale().toString();

            jser.getBinder().setLCId(locale);
            DomainModelType modelType = (DomainModelType) jser.deserializeFromMap(map, null);
            return modelType;
        });
    }

    /**
     * Rebuilds the page-cache entries that afterBindData sets (old form number, ISV, merge
     * version, modelType, bizappid) and returns the JSON snapshot it also stores as oldmetadata.
     * Unlike afterBindData, it neither opens the designer nor strips localeItems from the
     * snapshot. A missing id throws "formId is empty".
     */
    private String cacheFallback(){
        String id = this.getPageCache().get("id");

        if (id != null) {
            String oldFormNum = FormMetaUtil.getFormNumberById(id);
            this.getPageCache().put(CACHE_KEY_OLD_FORM_NUM, oldFormNum);
            Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
            clearInvalidRefProp(designerMetadata);

            Map<String, Object> formMeta = (Map) designerMetadata.get(FORM_META);
            Object formIsv = formMeta.get("Isv");
            this.getPageCache().put(FORM_ISV, StringUtils.isBlank(formIsv) ? "" : formIsv.toString());
            this.getPageCache().put(MERGE_VERSION, (String) designerMetadata.get(MERGE_VERSION));

            String modelType = (String) designerMetadata.get("modelType");
            this.getPageCache().put("modelType", modelType);

            designerMetadata.put("subSystem", 1);
            designerMetadata.put("isv", ISVService.getISVInfo().getId());
            String bizappId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
            if(StringUtils.isBlank(bizappId)){
                bizappId = FormMetaUtil.getAppIdByFormId(id);
            }
            designerMetadata.put("appNum",AppReader.getAppNumberById(bizappId));
            designerMetadata.put("bizappid", bizappId);
            this.getPageCache().put("bizappid", bizappId);

            String oldContent = SerializationUtils.toJsonString(designerMetadata);
            this.getPageCache().put("oldmetadata", oldContent);
            return oldContent;
        } else {
            throw new KDBizException("formId is empty");
        }
     }

    /**
     * A save is refused with an error notification while the platform is deploying. Empty designer
     * content returns false without any message.
     */
    private boolean saveDataCheck(Map<String, Object> content) {
        if (EnvTypeHelper.isDeploying()) {
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试"
                    , "NoCodeFormDesignerPlugin_0", BOS_DESIGNER_PLUGIN);
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), errorMsg);
            return false;
        }
        return !content.isEmpty() && resourceCheck(content);
    }

    /**
     * Prepares a template copy of a saved form. Button trigger and input settings are cleared, the
     * copy moves to the template app, and table names are dropped so it does not reuse the source
     * form's tables. Reference fields are allowed only when they point at bos_user or
     * bos_adminorg, or have no target. Any other target shows a designer error and throws a
     * RestApiException. The caller's templateConfig is mutated by adding sourceId.
     */
    private Map<String, Object> setUpTemplate(Boolean isTemplate, Map<String, Object> templateConfig, String sourceId, FormMetadata formMeta) {
        formMeta.getItems().stream().filter(i -> i instanceof NoCodeBizButtonAp)
                .forEach(i -> {
                    ((NoCodeBizButtonAp) i).setTriggerProcess("");
                    ((NoCodeBizButtonAp) i).setTriggerProcessAfterInput("");
                    ((NoCodeBizButtonAp) i).setInputForm("");
                    ((NoCodeBizButtonAp) i).setInputContent("");
                });
        String bizappId = NoCodeTemplateUtil.queryFormTemplateAppId();
        formMeta.setBizappId(bizappId);
        formMeta.getEntityMetadata().setBizappId(bizappId);
        // The design map is built in the zh_CN locale, whatever the current request language is.
        Map<String, Object> copy = formMeta.buildDesignMeta("zh_CN");
        Map<String,Object> em = (Map<String,Object>)copy.get(ENTITY_META);
        List<Map<String,Object>> entityItems = (List<Map<String,Object>>)em.get(ITEMS);
        // Index 0 of both item lists is taken as the bill entity and the bill form, whose
        // TableName is removed.
        Map<String,Object> noCodeBillEntity = entityItems.get(0);
        noCodeBillEntity.remove(TABLE_NAME);

        Map<String,Object> fm = (Map<String,Object>)copy.get(FORM_META);
        List<Map<String,Object>> formItems = (List<Map<String,Object>>)fm.get(ITEMS);
        Map<String,Object> noCodeBillForm = formItems.get(0);
        noCodeBillForm.remove(TABLE_NAME);

        for(Map<String,Object> entityItem : entityItems){
            if(entityItem.containsKey(TYPE)) {
                if(entityItem.get(TYPE).equals("NoCodeRefBillField") ||
                        entityItem.get(TYPE).equals(NOCODE_MUL_REF_BILL_FIELD) ||
                        entityItem.get(TYPE).equals("NoCodeRefBillTable")) {
                    Object bill = entityItem.get(BillEntityId);
                    // References to bos_user or bos_adminorg are kept as they are. For any other
                    // reference, a non-null target stops the template, and a null target only has
                    // its reference keys stripped.
                    if(!"bos_user".equals(bill) && !"bos_adminorg".equals(bill)) {
                        if (bill != null) {
                            ErrorInfo e = new ErrorInfo(ResManager.loadKDString("当前表单存在关联表单或表格，无法保存为模板"
                                    , "NoCodeFormDesignerPlugin_4", BOS_NOCODE_FORMPLUGIN));
                            String showType = (entityItem.get("ShowType") == null)? null : (String)entityItem.get("ShowType");
                            String refTableId = (entityItem.get("RefTableId") == null)? null : (String)entityItem.get("RefTableId");
                            // A reference shown as a table (ShowType "2") with a RefTableId
                            // reports the error on the table's id, so the designer highlights the
                            // table and not the hidden field.
                            if (StringUtils.isNotBlank(refTableId) && "2".equals(showType)) {
                                e.setItemId(refTableId);
                            } else {
                                e.setItemId((String) entityItem.get("Id"));
                            }
                            this.showDesignerError(Lists.newArrayList(e));
                            throw new RestApiException(e.getError());
                        }
                        entityItem.remove(BILL_ENTITY_ID);
                        entityItem.remove(BillEntityId);
                        entityItem.remove(PropsDisplay);
                    }
                }
                // Attachment upload fields and entry entities own their own tables, so their
                // TableName is removed as well. Attachment form items are handled the same way
                // just below.
                if(entityItem.get(TYPE).equals("NoCodeAttachmentUploadField") ||
                        entityItem.get(TYPE).equals("NoCodeEntryEntity")) {
                    entityItem.remove(TABLE_NAME);
                }
            }
        }
        for(Map<String,Object> formItem : formItems){
            if(formItem.containsKey(TYPE) && formItem.get(TYPE).equals("NoCodeAttachmentUploadFieldAp")) {
                formItem.remove(TABLE_NAME);
            }
        }
        templateConfig.put("sourceId", sourceId);
        copy.put(TEMPLATECONFIG, templateConfig);
        copy.put(SAVEASTEMPLATE, isTemplate);
        return copy;
    }

    /**
     * On success it makes the saved content the new snapshot, caches the form's Id and Key as id
     * and number, syncs the app menu name, queues log writing, notifies the user and clears
     * designer errors. On failure it shows the error count and sends the errors to the designer.
     * The return value is the save's success flag.
     */
    private boolean analyseSaveResult(Map<String,Object> content, Map<String, Object> result, boolean fromPreview, Boolean isTemplate) {
        NoCodeFormDesigner designer = this.getControl(NO_CODE_FORM_DESIGNER);
        boolean success = (Boolean)result.get(KEY_SUCCESS);
        if (success) {
            // Replacing the snapshot here means the next save and its deleted-field check compare
            // against what was just saved.
            this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(content));
            String openformId = (String)((Map<?, ?>)content.get(FORM_META)).get("Key");
            Map<String,Object> contentMap = (Map<String,Object>)content.get(FORM_META);
            Map<String, String> cacheValues = new HashMap<>(NUMBER_OF_MAP);
            // The page cache is updated from FormMeta's Id and Key, so a renamed form number is
            // used by later previews and visits.
            cacheValues.put("id",(String)contentMap.get("Id"));
            cacheValues.put("number",(String)contentMap.get("Key"));
            this.getPageCache().put(cacheValues);

            //同步菜单名称
            String formName = (String)contentMap.get("Name");
            String bizappId = this.getPageCache().get("bizappid");
            // syncMenuName returns an empty map when no menu opens this form or the name is
            // unchanged. The predicate accepts only a non-empty result whose success is true.
            NcRetryUtil.withRetry(() -> syncMenuName(bizappId, openformId, formName), 3,
                    r -> !r.isEmpty() && Boolean.parseBoolean(r.get("success").toString()));
            // Both log writes run on the shared pool with the current RequestContext passed along.
            // Failures there do not affect the result returned to the user.
            pool.execute(()->{
                buildLogInfo(openformId);
                //添加元数据操作日志记录
                writeLog((String)contentMap.get("Id"),openformId);
            }, RequestContext.get());
            //提示信息(使用发布提醒)
            if(Boolean.TRUE.equals(result.get("warning"))){
                // A warning result shows the save's message as a tip, not as the success text.
                // Either way the designer's error markers are cleared with an empty list.
                this.getView().showTipNotification((String) result.get(MESSAGE));
                //清空错误信息
                this.showDesignerError(new ArrayList<>());
            } else{
                //显示发布成功
                String successMsg = ResManager.loadKDString("发布成功","NoCodeFormDesignerPlugin_5", BOS_NOCODE_FORMPLUGIN);
                // Template saves report "saved" in place of "published". The wording is chosen
                // here, since both paths share this method.
                if(isTemplate != null && isTemplate) {
                    successMsg = ResManager.loadKDString("保存成功","NoCodeFormDesignerPlugin_6", BOS_NOCODE_FORMPLUGIN);
                }
                this.getView().showSuccessNotification(successMsg);
                //清空错误信息
                this.showDesignerError(new ArrayList<>());
            }
            return true;
        } else {
            // The error list from the save drives both the count in the notification and the
            // per-item markers in the designer.
            List<ErrorInfo> errorList = (List<ErrorInfo>) result.get(ERRORS);
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), buildErrMsg(errorList));
            //显示错误
            this.showDesignerError(errorList);
            return false;
        }

    }

    /**
     * The ErrorInfo groups go through JSON and back, so the client receives plain maps keyed by
     * item id.
     */
    private void showDesignerError(List<ErrorInfo> errorList) {
        NoCodeFormDesigner designer = this.getControl(NO_CODE_FORM_DESIGNER);
        Map<String, List<ErrorInfo>> formatErrMsgMap = this.formatErrMsg(errorList);
        String strError = SerializationUtils.toJsonString(formatErrMsgMap);
        Map<String, Object> errorMap = SerializationUtils.fromJsonString(strError, Map.class);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(designer.getKey(), "showDesignerError", new Object[]{errorMap});
    }

    /**
     * Groups errors by item id, with a null id grouped under "". For example, errors on items A, A
     * and none give {"A": [2 errors], "": [1 error]}, so the designer can mark each item and keep
     * form-level errors apart.
     */
    private Map<String, List<ErrorInfo>> formatErrMsg(List<ErrorInfo> buildErrors) {
        return buildErrors.stream().collect(Collectors.groupingBy((e) -> {
            return Optional.ofNullable(e.getItemId()).orElse("");
        }));
    }


    /**
     * Finds the first app menu whose form id equals openformId, ignoring case. When the menu text
     * differs from the form name, ignoring case, the menu gets the form name as its locale value
     * and the app metadata is saved. The save result is returned, and an empty map is returned
     * when there is nothing to change.
     */
    private Map<String, Object> syncMenuName(String bizappId, String openformId, String formName) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizappId);

        Optional<AppMenuElement> first = appMetadata.getAppMenus().stream().filter(m -> openformId.equalsIgnoreCase(m.getFormId())).findFirst();
        if(!first.isPresent()){
            return Collections.emptyMap();
        }
        AppMenuElement appMenuElement = first.get();

        LocaleString name = appMenuElement.getName();
        if(!formName.equalsIgnoreCase(name.toString())){
            name.setLocaleValue(formName);
            appMenuElement.setName(name);
            return AppMetaServiceHelper.save(appMetadata);
        }
        return Collections.emptyMap();
    }

    /**
     * The full error list goes to the debug log. The user only sees the localised count message.
     */
    private String buildErrMsg(List<ErrorInfo> errorList) {
        log.debug("发布存在错误：{}",SerializationUtils.toJsonString(errorList));
        return ResManager.loadKDString("存在有%s条错误，请修复后再发布", "NoCodeFormDesignerPlugin_7", BOS_NOCODE_FORMPLUGIN, errorList.size());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String userIDStr = null;
        String themeIDStr = null;
        Long userID;
        Map<String, Object> theme;
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        switch(key) {
            // Returns the current user's theme to the page. A user id that cannot be parsed as a
            // long is logged and the event is ignored.
            case GET_USER_THEME:
                userIDStr = RequestContext.get().getUserId();
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    log.warn(ex);
                    return;
                }
                theme = UserServiceHelper.getUserTheme(userID);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(), GET_USER_THEME, new Object[]{theme});
                break;

            // A numeric theme id is saved as a number. Text that does not parse, and the value
            // "0", are saved through the string overload. The theme number is then cached in the
            // "bos" app cache as JSON {"themeNum": ...} under "theme" plus the user id.
            case "setUserTheme":
                userIDStr = RequestContext.get().getUserId();
                themeIDStr = e.getEventArgs();

                Long themeID;
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    log.warn(ex);
                    return;
                }

                try {
                    themeID = Long.parseLong(themeIDStr);
                } catch (Exception ex) {
                    log.warn(ex);
                    themeID = 0L;
                }

                if (themeID == 0L) {
                    UserServiceHelper.setUserTheme(userID, themeIDStr);
                } else {
                    UserServiceHelper.setUserTheme(userID, themeID);
                }

                Map<String, Object> result = new HashMap<>();
                result.put("themeNum", themeIDStr);

                AppCache.get("bos").put("theme" + userID, SerializationUtils.toJsonString(result));
                break;

            // An empty theme number sends a localised parameter error back to the page. Otherwise
            // the CSS text for that theme is returned under getThemeCSS.
            case "getThemeCSS":
                String themeNum = e.getEventArgs();
                if (StringUtils.isEmpty(themeNum)) {
                    String errorMessage = ResManager.loadKDString("参数解析异常： 不存在参数 themeNum", "NoCodeFormDesignerPlugin_8", "bos-designer-plugin");
                    clientViewProxy.invokeControlMethod(this.getView().getPageId(), GET_USER_THEME, new Object[]{errorMessage});

                    return;
                }

                String css = UserServiceHelper.getThemeCSS(themeNum);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getThemeCSS", new Object[]{css});
        }

    }


    @Override
    public void keyDown(KeyPressArgs keys) {
        if (keys.isCtrlKey()) {
            if (keys.getKeyCode() == 83) {
                saveData(false);
            }
        }
    }

    /**
     * Writes an operation log entry for a successful form metadata save through ILogService. It
     * runs on the pool thread, using the request context captured when the task was queued.
     */
    private void buildLogInfo(String formId) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        //记录表单元数据保存日志
        String msg = ResManager.loadKDString("表单元数据保存成功", "NoCodeFormDesignerPlugin_9", BOS_DESIGNER_PLUGIN);
        OpLogAppInfo logInfo = doBuildLogInfo(formId, msg);
        logService.addLog(logInfo);
    }

    /**
     * The log entry is filed under the app whose number is "ide", with the form id as the business
     * object and the current user, org, client type and login IP from the request context.
     */
    private OpLogAppInfo doBuildLogInfo(String formId, String msg){
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        // Looked up by app number on every call; the value is not cached.
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("ide"));
        logInfo.setBizObjID(formId);//操作的对象id
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());//操作时间
        logInfo.setClientType(RequestContext.get().getClient());//操作来源
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName("save", ResManager.loadKDString("保存表单元数据", "NoCodeFormDesignerPlugin_10", BOS_DESIGNER_PLUGIN));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * Adds a form-design entry to the metadata log under a freshly generated global id. Any
     * exception is swallowed and logged at debug level, so a logging failure never reaches the
     * user.
     */
    private void writeLog(String formId, String formNumber) {
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid, MetaType.Form.getValue());
        } catch (Exception e) {
            log.debug("保存元数据日志失败，err："+ ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Builds a form number within MAX_FORM_NUMBER_LENGTH (25). A number of 25 characters or fewer
     * gets the count appended when it is positive, so "bill" with count 2 becomes "bill2". A
     * longer number is cut to leave room for the tag and the count: with a 30-character number,
     * tag "_x" and count 12, it keeps 21 characters, then adds "_x" and "12".
     */
    public String autoFormNumber(String formNumber, String tag, String formId, String masterId) {
        int formCounts = this.getExtFormCounts(formId, masterId);
        if (formNumber.length() <= MAX_FORM_NUMBER_LENGTH) {
            if (formCounts > 0) {
                formNumber = formNumber + formCounts;
            }
        } else {
            // tagLen is subtracted before the substring, so tags longer than 25 characters would
            // make the end index negative.
            int tagLen = tag.length();
            formNumber = formNumber.substring(0, MAX_FORM_NUMBER_LENGTH - tagLen) + tag;
            if (formCounts > 0) {
                int iLen = String.valueOf(formCounts).length();
                formNumber = formNumber.substring(0, MAX_FORM_NUMBER_LENGTH - tagLen - iLen) + tag + formCounts;
            }
        }

        return formNumber;
    }

    /**
     * Runs "select 1 from T_META_FORMDESIGN where FMASTERID = ?" on the meta route, bound to
     * masterId or to formId when masterId is blank. It returns the integer in the first column of
     * the first row, or 0 when no row matches.
     */
    public int getExtFormCounts(String formId, String masterId) {
        String sql = String.format("select 1 from %s where FMASTERID = ? ", "T_META_FORMDESIGN");
        SqlParameter[] params = new SqlParameter[1];
        if (StringUtils.isBlank(masterId)) {
            params[0] = new SqlParameter(":FMASTERID", Types.VARCHAR, formId);
        } else {
            params[0] = new SqlParameter(":FMASTERID", Types.VARCHAR, masterId);
        }

        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Integer>() {
            public Integer handle(ResultSet rs) throws SQLException {
                int isvcount = 0;
                if (rs.next()) {
                    isvcount = rs.getInt(1);
                }

                return isvcount;
            }
        });
    }

    /**
     * Handles property-editor clicks from the designer. BillEntityIdEx returns reference-form data
     * (a tree or a flat list), PropsDisplay returns the referenced form's displayable fields, and
     * InputForm returns the tree of forms an input can target. Any other property name throws
     * IllegalStateException.
     */
    @Override
    public void click(PropertyEvent e) {
        String propertName = e.getPropertName();
        Map<String, Object> param = e.getParam();
        String bizappId = this.getPageCache().get("bizappid");
        String entityId = this.getPageCache().get("entityId");
        if(BILL_ENTITY_ID.equalsIgnoreCase(propertName)) {
            // When showTree is "true", a subtree of the app's reference forms under parentId is
            // sent through setRefBillTreeData. Otherwise the flat data built from the parameters
            // goes through setRefBillData.
            if (param.get("showTree") != null && param.get("showTree").toString().equals("true")) {
                String parentId = param.get("parentId") == null ? null : param.get("parentId").toString();
                String ignoreCosmicForm = param.get("ignoreCosmicForm") == null ? null : param.get("ignoreCosmicForm").toString();
                NoCodeTreeNode root = NcEntityTypeUtil.buildRefBillTreeData(bizappId, parentId, ignoreCosmicForm);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(getDesignerKey(), "setRefBillTreeData", new Object[]{root});
            } else {
                JSONObject data = NcEntityTypeUtil.buildRefBillData(param, bizappId);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_SET_REF_BILL_DATA, new Object[]{data});
            }

        } else if(PROPS_DISPLAY.equalsIgnoreCase(propertName)){
            // The client's BillEntityIdEx is first resolved to the real entity id, and the form
            // must still exist before its fields are listed.
            String billEntityId = (String)param.get(BILL_ENTITY_ID);
            billEntityId = NcEntityTypeUtil.getRealBillEntityId(billEntityId);
            String itemKey = (String)param.get(ITEM_KEY);
            if (StringUtils.isNotBlank(billEntityId)) {
                boolean valid = this.checkBillEntityIdValid(billEntityId);
                if (valid) {
                    JSONArray data = buildRefPropDisplayData(billEntityId, itemKey);
                    IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                    clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_SET_REF_PROP_DISP, new Object[]{data});
                } else {
                    NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), ResManager.loadKDString("表单不存在，可能已经被删除"
                            , "NoCodeFormDesignerPlugin_3", BOS_NOCODE_FORMPLUGIN));
                }
            }
        } else if(PROPS_INPUT_FORM.equalsIgnoreCase(propertName)){
            // Uses the cached entityId of the form being designed, not a parameter. Nothing is
            // sent when it is blank.
            if (StringUtils.isNotBlank(entityId)) {
                boolean valid = this.checkBillEntityIdValid(entityId);
                if (valid) {
                    NoCodeTreeNode root = buildInputFormList(entityId);
                    IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                    clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_SET_INPUT_FORM, new Object[]{root});
                } else {
                    NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), ResManager.loadKDString("表单不存在，可能已经被删除"
                            , "NoCodeFormDesignerPlugin_3", BOS_NOCODE_FORMPLUGIN));
                }
            }
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Builds the InputForm tree: a "current form" node whose value is "$" plus entityId, its
     * single-select reference fields from the unsaved designer content, and one more level read
     * from each referenced form's saved metadata. This node then replaces the entity's own entry
     * under the current app in the app reference tree.
     */
    private NoCodeTreeNode buildInputFormList(String entityId) {
        NoCodeTreeNode root = new NoCodeTreeNode(ResManager.loadKDString("当前表单", "NoCodeFormDesignerPlugin_11", BOS_NOCODE_FORMPLUGIN), "$" + entityId, null, new ArrayList<>());
        NoCodeFormDesigner designer = this.getControl(NO_CODE_FORM_DESIGNER);
        Map<String, Object> content = designer.getContent();
        // The current form is read from the client's content, so reference fields added but not
        // yet saved already appear. The second level passes null, which makes queryChildren load
        // saved metadata.
        this.queryChildren(root, content);
        root.getChildren().forEach(e -> queryChildren(e, null));
        String bizappId = this.getPageCache().get("bizappid");
        NoCodeTreeNode ret = NcEntityTypeUtil.buildRefBillTreeData(bizappId, null, "true");
        // User and admin-org forms are removed from the top level of the tree, matching their
        // exclusion in queryChildren.
        ret.getChildren().removeIf(n -> n.getValue().equals("bos_user"));
        ret.getChildren().removeIf(n -> n.getValue().equals("bos_adminorg"));
        // The current form's node is replaced only inside the app node whose value equals the
        // cached bizappid. If that app or entity is not found, the built root is not placed in the
        // tree.
        Optional<NoCodeTreeNode> first = ret.getChildren().stream().filter(s -> s.getValue().equals(bizappId)).findFirst();
        if(first.isPresent()){
            NoCodeTreeNode node = first.get();
            for(int i = 0 ; i < node.getChildren().size(); i++){
                if(node.getChildren().get(i).getValue().equals(entityId)){
                    node.getChildren().set(i, root);
                    break;
                }
            }
        }
        // The root and every top-level node are made unselectable, so only form nodes below an app
        // can be picked.
        ret.setSelectable(false);
        ret.getChildren().forEach(n->{
            n.setSelectable(false);
        });
        return ret;
    }

    /**
     * Adds one child per single-select reference field of the form named by root's value. The form
     * id is the last dotted segment of the path, with any "[field]" suffix and "$" removed. For
     * example, "$E1.E2[f1]" gives "E2", and "$E1" gives "E1". Non-empty content is used as the
     * metadata; otherwise the saved metadata is loaded.
     */
    private void queryChildren(NoCodeTreeNode root, Map<String, Object> content) {
        String path = root.getValue();
        String formId = path;
        if(formId.contains(".")) {
            String[] split = path.split("\\.");
            formId = split[split.length-1];
        }
        if(formId.contains("[")){
            formId = formId.substring(0, formId.indexOf('['));
        }
        if(formId.contains("$")) {
            formId = formId.replace("$", "");
        }

        Map<String, Object> meta;
        if(MapUtils.isEmpty(content)){
            meta = MetadataDao.loadDesignerMetadata(formId);
        } else {
            meta = content;
        }
        if(meta==null){
            return;
        }
        Map<String, Object> entityMeta = (Map<String, Object>) meta.get(ENTITY_META);
        List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get(ITEMS);
        // Fields whose ParentId is an entry entity are skipped, so fields inside entry rows never
        // become tree nodes. Children of other containers are kept.
        Set<Object> tables = items.stream().filter(i -> i.get(TYPE).equals("NoCodeEntryEntity")).map(i -> i.get("Id")).collect(Collectors.toSet());
        // Keeps NoCodeRefBillField and NoCodeMulRefBillField types and their suffixed variants. A
        // missing BillEntityIdEx is filled from the type suffix, so "NoCodeRefBillField_E2" yields
        // "E2"; this writes into the metadata maps themselves. Multi-select fields (Multi other
        // than "0"), fields without a target, and user or admin-org targets are dropped.
        List<Map<String, String>> collect = items.stream().filter(i -> !i.containsKey("ParentId") || !tables.contains(i.get("ParentId"))).filter(i -> {
            Object type = i.get(TYPE);
            if (type instanceof String) {
                String typeStr = (String) type;
                return typeStr.startsWith("NoCodeRefBillField") || typeStr.startsWith("NoCodeMulRefBillField");
            } else {
                return false;
            }
        }).peek(i -> {
            String type = (String) i.get(TYPE);
            if (!i.containsKey(BillEntityIdEx) && type.contains("_")) {
                String[] split = type.split("_");
                if (split.length > 1) {
                    i.put(BillEntityIdEx, split[1]);
                }
            }
        }).filter(i -> i.getOrDefault(MULTI, "0").equals("0")).filter(i -> i.containsKey(BillEntityIdEx)).filter(i -> !i.get(BillEntityIdEx).equals("bos_user")).filter(i -> !i.get(BillEntityIdEx).equals("bos_adminorg")).map(i -> Maps.of("ref", (String) i.get(BillEntityIdEx), "field", (String) i.get("Key"), "name", (String) i.get("Name"))).collect(Collectors.toList());
        for(Map<String,String> map : collect){
            String ref = map.get("ref");
            if (StringUtils.isNotEmpty(ref)) {
                String fieldName = map.get("name");
                // A ref holding a comma, such as "a,E2", uses the part after the first comma as
                // the form id.
                if (ref.contains(",")) {
                    ref = ref.split(",")[1];
                }
                try {
                    MainEntityType dt = EntityMetadataCache.getDataEntityType(ref);
                    String formName = dt.getDisplayName().getLocaleValue();
                    StringBuilder name = new StringBuilder();
                    name.append("[").append(formName).append("]").append(fieldName);
                    // The node value extends the parent's path. For example, root "$E1" and field
                    // f1 referencing E2 give "$E1.E2[f1]", with the label "[E2 display name]"
                    // followed by the field name. A form whose type cannot be loaded is logged and
                    // skipped.
                    String value = root.getValue() + "." + ref + "[" + map.get("field") + "]";
                    NoCodeTreeNode node = new NoCodeTreeNode(name.toString(), value, root.getValue(), new ArrayList<>());
                    root.getChildren().add(node);
                } catch (Exception e) {
                    log.warn(e);
                    continue;
                }
            }
        }
    }

    /**
     * Lists the fields of the referenced form that a reference field may display. Rich text,
     * graphic display, attachment, image, bill number and entry fields are excluded. When the form
     * references itself, the field being edited (itemKey) is left out as well. ListConfigUtils
     * then appends extra columns for reference bills.
     */
    private JSONArray buildRefPropDisplayData(String billEntityId, String itemKey) {
        JSONArray data = new JSONArray();
        String entityId = this.getPageCache().get("entityId");
        FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(billEntityId);
        List<ShowColumnInfo> showColumns = fieldTreeBuilder
                .withFeature(FieldTreeBuilder.Feature.AttachmentDetail, FieldTreeBuilder.Feature.UseRealType)
                .withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeRichTextField,
                        FieldTreeBuilder.FieldType.NoCodeGraphicDisplayField, FieldTreeBuilder.FieldType.NoCodeAttachmentUploadField,
                        FieldTreeBuilder.FieldType.NoCodeImageUploadField, FieldTreeBuilder.FieldType.NoCodeBillNoField,
                        FieldTreeBuilder.FieldType.EntryField)
                .build();
        if (showColumns != null && !showColumns.isEmpty()) {
            for (ShowColumnInfo showColumn : showColumns) {
                if(billEntityId.equalsIgnoreCase(entityId) && StringUtils.isNotBlank(itemKey) && itemKey.equalsIgnoreCase(showColumn.getId()) ) {
                    continue;
                }
                DispProp dispProp = new DispProp();
                dispProp.setProperyKey(showColumn.getId());
                dispProp.setPropertyCaption(showColumn.getCaption());
                data.add(dispProp);
            }
        }
        ListConfigUtils.addExtraFieldsForRefBill(billEntityId, data);
        return data;
    }

    private boolean checkBillEntityIdValid(String billEntityId) {
        return NcEntityTypeUtil.isFormExist(billEntityId);
    }

    public void tabSelected(TabSelectEvent evt) {
        throw new UnsupportedOperationException();
    }

    /**
     * Dispatches designer calls by action id, ignoring case. The three checks are independent ifs,
     * not else-ifs, so each action id is compared against all of them.
     */
    @Override
    public void doCall(DesignerCallEvent e) {
        // The parameter is a flat list alternating field key and client field type, for example
        // ["f1","NoCodeTextField","f2","NoCodeDecimalField"]. The answer maps each key to the type
        // ids it may switch to. Results are cached per thread under the keys joined with ".".
        if (CALL_ACTION_CAN_SWITCH_FIELD_TYPES.equalsIgnoreCase(e.getActionId())) {
            List<String> fieldKeys = (List<String>)e.getParam();
            if (!fieldKeys.isEmpty()){
                //缓存这个值
                String keyStr = String.join(".", fieldKeys);
                Map<String, List<String>> ret = ThreadCache.get("nc.canSwitch." + keyStr, () -> getCanSwitchFieldTypes(fieldKeys));
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_SET_SWITCH_FIELD_TYPES, new Object[] {ret});
            }
        }

        // Returns the workflows bound to the current entity, looked up by its cached id, through
        // setTriggerProcess.
        if (CALL_ACTION_GET_TRIGGER_PROCESS.equalsIgnoreCase(e.getActionId())) {
            String entityId = this.getEntityId();
            List<Map<String, Object>> ret = NoCodeWorkflowServiceUtil.getProcessesByEntityNumber(entityId);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_SET_TRIGGER_PROCESS, new Object[] {ret});
        }

        // The target is a tree path such as "$E1.E2[f1]". The last dotted segment is cut at "["
        // and "$" is removed, giving "E2", and that form's saved designer metadata is sent through
        // setInputContent. An empty target shows a "property must not be empty" error.
        if (CALL_ACTION_GET_INPUT_CONTENT.equalsIgnoreCase(e.getActionId())) {
            String target = (String)e.getParam();
            if (StringUtils.isEmpty(target)) {
                String errorMsg = ResManager.loadKDString("当前字段中的属性“%s”不可为空", "NoCodeFormDesignerPlugin_12", "nocode_system", BOS_NOCODE_FORMPLUGIN);
                NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), errorMsg);
                return;
            }
            if(target.contains(".")) {
                String[] split = target.split("\\.");
                target = split[split.length-1];
                target = target.substring(0,target.indexOf('['));
            }
            if(target.contains("$")) {
                target = target.replace("$", "");
            }
            boolean valid = this.checkBillEntityIdValid(target);
            if (valid) {
                Map<String,Object> metadata = MetadataDao.loadDesignerMetadata(target);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_SET_INPUT_CONTENT, new Object[] {metadata});
            } else{
                NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), ResManager.loadKDString("表单不存在，可能已经被删除"
                        , "NoCodeFormDesignerPlugin_3", BOS_NOCODE_FORMPLUGIN));
            }
        }
    }

    /**
     * Works out, for each field, which field types it may switch to. If the field's column already
     * holds data, only types sharing its CompatibleType are offered; otherwise every other type is
     * offered except date-to-number and date-to-reference pairs, in either direction. Rich text is
     * removed for fields inside an entry entity. Keys that resolve to no field are left out of the
     * result.
     */
    private Map<String, List<String>> getCanSwitchFieldTypes(List<String> fieldKeys) {
        // size becomes the number of key/type pairs. Four entries give two iterations; a single
        // entry, a key without a type, stays at one.
        int size = fieldKeys.size();
        //预估keys大小
        if (size > 1) {
            size = Math.floorDiv(size, 2);
        }
        Map<String, List<String>> ret = new HashMap<>(size);
        String entityId = this.getPageCache().get("entityId");
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        DomainModelType domainModelType = getNoCodeDomainModelType(entityId, true);

        // The route cached by afterBindData is preferred. When blank, the entity metadata's DB
        // route key is used.
        String dbRoute = this.getPageCache().get(DB_ROUTE_R);
        if (StringUtils.isBlank(dbRoute)){
            dbRoute = entityMetadata.getDBRouteKey();
        }
        List<Entity<?,?>> entitys = entityMetadata.getEntitys();
        List<ElementType> allFieldElementTypes = getAllFieldElementTypes(domainModelType);
        for (int i=0; i<size; i++) {
            // Keys sit at even indexes and types at odd ones. A missing type is read as null, and
            // getElementTypeByField then falls back to the field's class name.
            String fieldKey = fieldKeys.get(i*2);
            //有时候会缺失type字段 长度会少到1，需要兼容一下
            String fieldTypeFromClient = fieldKeys.size() <= (i * 2 + 1) ? null : fieldKeys.get(i*2 + 1);
            String searchKey = fieldKey;
            //如果是表格 需要取表格里面的对应字段去处理
            if ("NoCodeRefBillTable".equals(fieldTypeFromClient)) {
                // A reference table is judged by its underlying reference field (refBillKey),
                // treated as a multi-select reference, because the table item itself has no column
                // to check.
                Optional<EntityItem<?>> optional = entityMetadata.getItems().stream().filter(e -> fieldKey.equals(e.getKey())).findFirst();
                if(optional.isPresent()){
                    NoCodeRefBillTable item = (NoCodeRefBillTable) optional.get();
                    searchKey = item.getRefBillKey();
                    fieldTypeFromClient = "NoCodeMulRefBillField";
                }
            }

            // Resolves the field and the table holding its column. A null field means the key is
            // unknown or is a table without a resolved field, and the key is skipped.
            Tuple<String, Field<?>> tableFieldInfo = getTableFieldInfo(searchKey, entitys);
            String tableName = tableFieldInfo.item1;
            Field<?> field = tableFieldInfo.item2;
            if (field == null) {
                continue;
            }
            List<String> theFldCanSwitchTypes = new ArrayList<>(10);
            //查库看对应字段是否有值
            boolean existData = existBizValue(field, tableName, dbRoute);
            // A single "top 1" query per field decides the branch; see existBizValue.
            if (existData) {
                //有值只能筛选出兼容类型的
                for (ElementType allFieldElementType : getCompatibleFieldElementTypes(field, fieldTypeFromClient, allFieldElementTypes)) {
                    theFldCanSwitchTypes.add(allFieldElementType.getId());
                }
            } else {
                //无值则筛选出除自身类型的所有类型
                for (ElementType fieldElementType : getAllOtherFieldElementTypes(field, fieldTypeFromClient, allFieldElementTypes)) {
                    theFldCanSwitchTypes.add(fieldElementType.getId());
                }
            }

            //如果keys中有分录的字段 那么富文本不能切换
            boolean isEntryField = isEntryField(fieldKey, entityMetadata);
            // Rich text is never offered for fields whose parent is an entry entity, whether or
            // not data exists.
            if (isEntryField) {
                theFldCanSwitchTypes.removeIf(t -> t.equalsIgnoreCase("NoCodeRichTextField"));
            }
            ret.put(fieldKey, theFldCanSwitchTypes);
        }
        return ret;
    }

    /**
     * True only when the field exists, has a parent id, and that parent id resolves to an entry
     * entity in the same metadata.
     */
    private boolean isEntryField(String fieldKey, EntityMetadata entityMetadata) {
        Field<?> fieldByKey = entityMetadata.getFieldByKey(fieldKey);
        if (fieldByKey == null) {
            return false;
        } else {
            if (StringUtils.isBlank(fieldByKey.getParentId())) {
                return false;
            } else {
                EntryEntity entry = entityMetadata.getEntryById(fieldByKey.getParentId());
                return entry != null;
            }
        }
    }

    /**
     * Collects element types from CategoryGeneralContent first, then CategoryBizContent, keeping
     * only those whose base type is Field and which CommonConstants does not mark as
     * non-implemented. Later lookups take the first id match in this order.
     */
    private static List<ElementType> getAllFieldElementTypes(DomainModelType domainModelType) {
        List<ElementType> result = new ArrayList<>(10);
        //基础字段
        Category categoryGeneral = domainModelType.getCategories().stream()
                .filter(c -> CATEGORY_GENERAL_CONTENT.equalsIgnoreCase(c.getId()))
                .findFirst().orElse(null);
        if (categoryGeneral != null) {
            for (ElementType elementType : categoryGeneral.getElementTypes()) {
                if (!"Field".equalsIgnoreCase(elementType.getBaseType()) || CommonConstants.isNonImplElement(elementType.getId())) {
                    continue;
                }
                result.add(elementType);
            }
        }
        //业务字段
        Category categoryBiz = domainModelType.getCategories().stream()
                .filter(c -> CATEGORY_BIZ_CONTENT.equalsIgnoreCase(c.getId()))
                .findFirst().orElse(null);
        if (categoryBiz != null) {
            for (ElementType elementType : categoryBiz.getElementTypes()) {
                if (!"Field".equalsIgnoreCase(elementType.getBaseType()) || CommonConstants.isNonImplElement(elementType.getId())) {
                    continue;
                }
                result.add(elementType);
            }
        }
        return result;
    }

    /**
     * Searches every entity's items for the key, ignoring case. If the key names a reference
     * table, it returns at once with whatever was found so far, which is null/null unless an
     * earlier entity matched. The inner break only ends the current entity, so a later entity
     * holding the same key overwrites the result.
     */
    private Tuple<String, Field<?>> getTableFieldInfo(String fieldKey, List<Entity<?, ?>> entitys) {
        String tableName = null;
        Field<?> field = null;
        for (Entity<?, ?> entity : entitys) {
            List<EntityItem<?>> items = entity.getItems();
            for (EntityItem<?> item : items) {
                if (fieldKey.equalsIgnoreCase(item.getKey())) {
                    //是表格
                    if(item instanceof NoCodeRefBillTable) {
                        return new Tuple<>(tableName, field);
                    }
                    // Fields inside a single-select reference table use the table "t_nc_" plus the
                    // table's BillEntityIdEx, for example "t_nc_E2". Other fields ask the field
                    // for its table within that entity.
                    field = (Field<?>) item;
                    //是单选的主表 表名取的这个值
                    if(entity instanceof NoCodeRefBillTable) {
                        NoCodeRefBillTable table = (NoCodeRefBillTable)entity;
                        tableName = "t_nc_" + table.getBillEntityIdEx();
                        break;
                    } else {
                        tableName = field.getTableName(entity);
                        break;
                    }
                }
            }
        }
        return new Tuple<>(tableName, field);
    }

    /**
     * Returns true when the field's column holds at least one meaningful value. It returns false
     * for a blank table name, an unknown table schema, no columns, a null field, a blank column
     * name, or a column absent from the schema. Attachment fields check their own attachment table
     * before any of the column checks.
     */
    private boolean existBizValue(Field<?> field, String tableName, String dbRoute) {
        if (StringUtils.isBlank(tableName)){
            return false;
        }
        // The schema is read through AlterTableUtil on the given route, so the existence check
        // reflects the physical table, not the metadata.
        DbMetadataTable table = AlterTableUtil.getTableSchema(dbRoute, tableName, false);
        if (table == null || table.getColumns().isEmpty() || field == null) {
            return false;
        }
        String fieldName = field.getFieldName();
        // A date range is judged by its start-date column only.
        if (field instanceof NoCodeDateRangeField) {
            fieldName = ((NoCodeDateRangeField) field).getStartDateFieldName();
        } else if (field instanceof IAttachmentField) {
            //附件及附件多传字段
            return existBizValue2AttachmentField((IAttachmentField) field, dbRoute);
        }
        if (StringUtils.isBlank(fieldName)) {
            return false;
        }
        if (table.getColumns().get(fieldName) == null) {
            return false;
        }
        String whereClause;
        // Numeric and reference columns store 0 when empty, so "isnull(col,0) <> 0" counts only
        // real values. Other types count any non-null value.
        if (field instanceof DecimalField) {
            whereClause = String.format("isnull(%s,0) <> 0", fieldName);
        } else if (field instanceof BasedataField || field instanceof RefBillField){
            //BasedataNumber字段 查库对应字段只能为0或者null
            whereClause = String.format("isnull(%s,0) <> 0", fieldName);
        } else {
            whereClause = fieldName + " is not null";
        }
        // Column and table names are formatted into the SQL text. "top 1" stops at the first
        // match, so the query only tests for existence.
        String sql = String.format("select top 1 %s from %s where %s;", fieldName , tableName, whereClause);
        return DB.query(new DBRoute(dbRoute), sql, null, rs -> {
            if (rs.next()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        });
    }

    /**
     * An attachment field counts as having data when its attachment table has any row at all,
     * whichever record the row belongs to.
     */
    private boolean existBizValue2AttachmentField(IAttachmentField attachmentField, String dbRoute) {
        String sql = String.format("select top 1 fpkid from %s ;", attachmentField.getTableName());
        return DB.query(new DBRoute(dbRoute), sql, null, rs -> {
            if (rs.next()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        });
    }

    /**
     * With no data present, returns every collected field type except the field's own type and the
     * pairs isIncompatibleEvenNoData rules out. An unknown current type yields an empty list.
     */
    private List<ElementType> getAllOtherFieldElementTypes(Field<?> field, String fieldTypeFromClient, List<ElementType> allFieldElementTypes) {
        List<ElementType> result = new ArrayList<>(allFieldElementTypes.size());
        ElementType currentFieldElementType = getElementTypeByField(field, fieldTypeFromClient, allFieldElementTypes);
        if (currentFieldElementType == null) {
            return result;
        }
        for (ElementType fieldElementType : allFieldElementTypes) {
            if (!fieldElementType.getId().equalsIgnoreCase(currentFieldElementType.getId())
                    &&!isIncompatibleEvenNoData(currentFieldElementType, fieldElementType)) {
                result.add(fieldElementType);
            }
        }
        return result;
    }

    /**
     * 无数据时也不兼容切换的类型
     */
    private boolean isIncompatibleEvenNoData(ElementType srcElement, ElementType targetElement) {
        // Types without a CompatibleType entry in their accept map are never blocked here.
        if(srcElement ==null||srcElement.getAccept()==null||!srcElement.getAccept().containsKey(COMPATIBLE_TYPE)){
            return false;
        }
        if(targetElement ==null||targetElement.getAccept()==null||!targetElement.getAccept().containsKey(COMPATIBLE_TYPE)){
            return false;
        }
        String srcCompatibleType = (String) srcElement.getAccept().get(COMPATIBLE_TYPE);
        String targeCompatibleType = (String) targetElement.getAccept().get(COMPATIBLE_TYPE);
        // The pairs are symmetric: date↔number and date↔refbill cannot switch even when the column
        // is empty. Any other combination is allowed.
        if(COMPATIBLE_TYPE_DATE.equalsIgnoreCase(srcCompatibleType)&&COMPATIBLE_TYPE_NUMBER.equalsIgnoreCase(targeCompatibleType)){
            return true;
        }
        if(COMPATIBLE_TYPE_NUMBER.equalsIgnoreCase(srcCompatibleType)&&COMPATIBLE_TYPE_DATE.equalsIgnoreCase(targeCompatibleType)){
            return true;
        }
        if(COMPATIBLE_TYPE_DATE.equalsIgnoreCase(srcCompatibleType)&&COMPATIBLE_TYPE_REFBILL.equalsIgnoreCase(targeCompatibleType)){
            return true;
        }
        if(COMPATIBLE_TYPE_REFBILL.equalsIgnoreCase(srcCompatibleType)&&COMPATIBLE_TYPE_DATE.equalsIgnoreCase(targeCompatibleType)){
            return true;
        }
        return false;
    }

    /**
     * With data present, returns only other types whose CompatibleType equals the current one,
     * ignoring case. For example, if both a text type and a multi-line text type declare "text",
     * each may switch to the other. A current type without CompatibleType, or with "refbill",
     * yields an empty list.
     */
    private List<ElementType> getCompatibleFieldElementTypes(Field<?> field, String fieldTypeFromClient, List<ElementType> allFieldElementTypes) {
        List<ElementType> result = new ArrayList<>(allFieldElementTypes.size());
        ElementType currentFieldElementType = getElementTypeByField(field, fieldTypeFromClient, allFieldElementTypes);
        if (currentFieldElementType == null || currentFieldElementType.getAccept() == null
                || !currentFieldElementType.getAccept().containsKey(COMPATIBLE_TYPE)) {
            return result;
        }
        // Reference types ("refbill") return an empty list, so a reference field that already
        // holds data cannot switch type at all.
        String compatibleType = (String) currentFieldElementType.getAccept().get(COMPATIBLE_TYPE);
        //带参单选、带参多选不兼容任何类型
        if (COMPATIBLE_TYPE_REFBILL.equalsIgnoreCase(compatibleType)){
            return result;
        }
        for (ElementType fieldElementType : allFieldElementTypes) {
            Map<String, Object> accept = fieldElementType.getAccept();
            if (accept != null
                    && accept.containsKey(COMPATIBLE_TYPE)
                    && !fieldElementType.getId().equalsIgnoreCase(currentFieldElementType.getId())
                    && compatibleType.equalsIgnoreCase((String) accept.get(COMPATIBLE_TYPE))){
                result.add(fieldElementType);
            }
        }
        return result;
    }

    /**
     * The client-sent type wins. When it is blank, the field's simple class name is matched
     * against the element type ids, ignoring case; null is returned when nothing matches.
     */
    private ElementType getElementTypeByField(Field<?> field, String fieldTypeFromClient, List<ElementType> allFieldElementTypes) {
        String fieldTypeName = fieldTypeFromClient;
        if(StringUtils.isBlank(fieldTypeName)){
            fieldTypeName = field.getClass().getSimpleName();
        }
        for (ElementType fieldElementType : allFieldElementTypes) {
            if (fieldElementType.getId().equalsIgnoreCase(fieldTypeName)) {
                return fieldElementType;
            }
        }
        return null;
    }


    @Override
    public void getFilterItemLook(NoCodeFilterConfigEvent arg) {
        try {
            Map<String, Object> result = (Map<String, Object>) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",
                    "nocode_sys", RestApiWrap.class.getSimpleName(), "getFilterItemLook",
                    new Object[]{arg.getRealFormId(), arg.getParam()});
            result.put(ARGS, arg);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_FILTERITEMLOOK, new Object[]{result});
        } catch (Exception e) {
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), e.getMessage());
        }
    }

    @Override
    public void listconfig(NoCodeFilterConfigEvent arg) {
        try {
            if(!NcEntityTypeUtil.isFormExist(arg.getRealFormId())){
                return;
            }
            Map<String, Object> result = (Map<String, Object>) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",
                    "nocode_sys", RestApiWrap.class.getSimpleName(), "listConfig",
                    new Object[]{arg.getRealFormId(), arg.getParam()});
            result.put(ARGS, arg);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_SETLISTCONFIG, new Object[]{result});
        } catch (Exception e) {
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), e.getMessage());
        }
    }

    /**
     * Builds a four-level field tree for filter configuration and sends it through
     * setListTreeConfig. The source is the saved form when formId exists; otherwise it is the
     * unsaved designer content, converted to NoCode metadata; and when the client has no content,
     * it is the cached entityId. Encrypted and desensitised fields get restricted compare types
     * before sending. Errors are logged and shown, using the stack trace when the message is
     * blank.
     */
    @Override
    public void listTreeConfig(NoCodeFilterConfigEvent arg) {
        try {
            String formId = arg.getRealFormId();
            // Captured before the last branch can reassign formId, so customInfo always receives
            // the id from the event as the root form, even when the tree is built from entityId.
            final String finalFormId = formId;
            String sourceType = arg.getParam().get("sourceType") == null ? null : (String)arg.getParam().get("sourceType");
            List<ShowColumnInfo> showColumns;
            // A formula source type (sourceType "formula") makes customInfo expand reference
            // tables column by column; see customTableInfo2.
            if(StringUtils.isNotBlank(formId) && NcEntityTypeUtil.isFormExist(formId)) {
                this.listTree_formId = formId;
                FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formId);
                showColumns = fieldTreeBuilder.withFeature(
                        FieldTreeBuilder.Feature.GroupContainer, FieldTreeBuilder.Feature.AttachmentDetail,
                        FieldTreeBuilder.Feature.ExpMulRefBill, FieldTreeBuilder.Feature.UseRealType)
                        .withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeBillNoField, FieldTreeBuilder.FieldType.EntryField)
                        .withCustomInfo(ctx -> this.customInfo(finalFormId, ctx.getField(), ctx.getFormMeta(), ctx.getInfo(), null, isFormula(sourceType)), false, null)
                        .withLevel(4)
                        .build();
            } else {
                // Unsaved content is fixed up twice, by this class and then by NoCodeDesignerData
                // against the snapshot, before it can be converted into FormMetadata for the
                // builder.
                NoCodeFormDesigner designer = this.getControl(NO_CODE_FORM_DESIGNER);
                Map<String, Object> content = designer.getContent();
                if (content != null) {
                    NoCodeDesignerData designerData = new NoCodeDesignerData();
                    fixupContent(content);
                    Map<String, Object> oldContentMap = getOldContent();
                    Map<String, Object> fixupedContent = designerData.fixupContent(content, oldContentMap);
                    FormMetadata formMeta = (FormMetadata)designerData.convertTo(fixupedContent, "NoCodeModel");
                    FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formMeta);
                    showColumns = fieldTreeBuilder.withFeature(
                            FieldTreeBuilder.Feature.GroupContainer, FieldTreeBuilder.Feature.AttachmentDetail,
                            FieldTreeBuilder.Feature.ExpMulRefBill, FieldTreeBuilder.Feature.UseRealType)
                            .withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeBillNoField, FieldTreeBuilder.FieldType.EntryField)
                            .withCustomInfo(ctx -> this.customInfo(finalFormId, ctx.getField(), ctx.getFormMeta(), ctx.getInfo(), null, isFormula(sourceType)), false, null)
                            .withLevel(4)
                            .build();
                } else {
                    formId = this.getPageCache().get("entityId");
                    FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formId);
                    showColumns = fieldTreeBuilder.withFeature(
                            FieldTreeBuilder.Feature.GroupContainer, FieldTreeBuilder.Feature.AttachmentDetail,
                            FieldTreeBuilder.Feature.ExpMulRefBill, FieldTreeBuilder.Feature.UseRealType)
                            .withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeBillNoField, FieldTreeBuilder.FieldType.EntryField)
                            .withCustomInfo(ctx -> this.customInfo(finalFormId, ctx.getField(), ctx.getFormMeta(), ctx.getInfo(), null, isFormula(sourceType)), false, null)
                            .withLevel(4)
                            .build();
                }
            }
            // Adjusts compare types in place throughout the tree before it is sent.
            handleEncryptOrDesensitizeField(showColumns);

            if (showColumns != null && !showColumns.isEmpty()) {
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                Map<String, Object> result = new HashMap<>();
                result.put(ARGS, arg);
                result.put(DATA, showColumns);
                clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_SETLISTTREECONFIG, new Object[]{result});
            }
        } catch (Exception e) {
            log.warn(e);
            String msg = e.getMessage();
            if (StringUtils.isBlank(msg)) {
                msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            }
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), msg);
        }
    }

    private boolean isFormula(String sourceType) {
        return "formula".equals(sourceType);
    }

    /**
     *  脱敏字段不提供比较符，加密字段使用类型13的比较符
     */
    private static void handleEncryptOrDesensitizeField(List<ShowColumnInfo> showColumns) {
        // Desensitised fields get an empty compare-type list, so they cannot be filtered.
        // Encrypted fields get the compare types registered under "13" in the filter metadata.
        // Nested "children" lists are handled recursively.
        showColumns.forEach(sc -> {
            if (sc.getOption().containsKey("isDesensitizeField")) {
                sc.getOption().put("compareTypes", new ArrayList<>(0));
            } else if (sc.getOption().containsKey("isEncryptField")) {
                sc.getOption().put("compareTypes", NoCodeFilterMetadata.get().getCompareTypes("13"));
            }
            List<ShowColumnInfo> children = (List<ShowColumnInfo>)sc.getOption().get("children");
            if (CollectionUtils.isNotEmpty(children)) {
                handleEncryptOrDesensitizeField(children);
            }
        });
    }

    /**
     * Builds the nested column tree of another form for a reference expansion. rootFormId and
     * parentKey pass through to customInfo, so deeper references are prefixed and depth-limited
     * relative to the original form.
     */
    private List<ShowColumnInfo> getShowColumns(String formId, String parentKey, boolean isFormula, String rootFormId) {
        FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formId);
        List<ShowColumnInfo> showColumns = fieldTreeBuilder
                .withRootFormId(rootFormId)
                .withFeature(FieldTreeBuilder.Feature.GroupContainer, FieldTreeBuilder.Feature.AttachmentDetail,
                        FieldTreeBuilder.Feature.ExpMulRefBill, FieldTreeBuilder.Feature.UseRealType)
                .withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeBillNoField, FieldTreeBuilder.FieldType.EntryField)
                .withCustomInfo(ctx -> this.customInfo(rootFormId, ctx.getField(), ctx.getFormMeta(), ctx.getInfo(), parentKey, isFormula), false, parentKey)
                .withLevel(4)
                .build();
        return showColumns;
    }


    /**
     * Expands a reference field shown as a table (showType "2") into child columns on info. In
     * formula mode the children are the table's own columns, matched to the referenced form's
     * columns. Otherwise they are the referenced form's columns with prefixed ids. Nothing is
     * added when parentKey already has three or more segments, when the table or its items are
     * missing, or, outside formula mode, when the referenced form does not exist.
     */
    private void customTableInfo2(String rootFormId, INoCodeRefBillField refBillField, FormMetadata formMeta, ShowColumnInfo info, String parentKey, boolean isFormula) {
        // Depth limit: "a.b" (two segments) may still expand, while "a.b.c" stops. The same check
        // is repeated after the key is extended below.
        boolean isNeedExp = parentKey == null || (parentKey.split("\\.")).length < 3;
        if(!isNeedExp){
            return;
        }
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();
        String tableId = null;
        String tableKey = refBillField.getRefTableKey();
        // The table is found by the field's RefTableKey, and its items are the entity items whose
        // ParentId equals the table's id, ignoring case.
        Optional<EntityItem<?>> tableOpt = entityMetadata.getItems().stream().filter(i -> i.getKey().equals(tableKey)).findFirst();
        if(!tableOpt.isPresent()){
            return;
        }
        NoCodeRefBillTable refBillTable = (NoCodeRefBillTable)tableOpt.get();
        tableId = refBillTable.getId();
        //存储表格的来源表单信息
        info.getOption().put("sourceForm",refBillTable.getSourceForm());
        // Initial capacity only; the list grows as needed.
        List<EntityItem<?>> tableItems = new ArrayList<>(10);
        for(EntityItem<?> item : entityMetadata.getItems()){
            if (tableId != null && tableId.equalsIgnoreCase(item.getParentId())) {
                tableItems.add(item);
            }
        }
        if(tableItems.isEmpty()){
            return;
        }
        // A type caption containing "[]" gets the field name inside the brackets, for example
        // "Table[]" becomes "Table[Orders]".
        if (info.getTypeCaption().indexOf("[]") != -1) {
            String typeCaption = info.getTypeCaption().replace("[]", "[" + refBillField.getName().toString()  + "]");
            info.setTypeCaption(typeCaption);
        }
        //用于公式时按表格展开
        if (isFormula){
            // In formula mode the node stands for the table itself: its type becomes
            // NoCodeRefBillTable and its id the table key. Children are then keyed under the table
            // key, not under the field key.
            info.setType("NoCodeRefBillTable");
            info.setId(tableKey);
            parentKey = (parentKey==null) ? refBillTable.getKey() : parentKey + "." + refBillTable.getKey();
            if ((parentKey.split("\\.")).length >= 3) {
                return;
            }
            // With a referenced form configured, its columns are matched to the table's items.
            // Unmatched items fall back to the table's own field definitions via addCustomInfo.
            if(StringUtils.isNotBlank(refBillField.getBillEntityId())){
                List<ShowColumnInfo> refColumns = this.getShowColumns(refBillField.getBillEntityId(), parentKey, true, rootFormId);
                List<ShowColumnInfo> resColumns = new ArrayList<>();
                for(EntityItem<?> item : tableItems){
                    // Date range items are matched through their start and end keys with "_" plus
                    // the lower-cased table id stripped. For example, "d1_startdate_t1" becomes
                    // "d1_startdate" to find the referenced column, and the column then takes back
                    // the full table key.
                    if (item instanceof NoCodeDateRangeField) {
                        NoCodeDateRangeField dateRangeField = (NoCodeDateRangeField) item;
                        String startKey = dateRangeField.getStartDateFieldKey();
                        if (StringUtils.isNotBlank(item.getParentId())) {
                            startKey = startKey.replace("_" + item.getParentId().toLowerCase(),"");
                        }
                        String endKey = dateRangeField.getEndDateFieldKey();
                        if (StringUtils.isNotBlank(item.getParentId())) {
                            endKey = endKey.replace("_" + item.getParentId().toLowerCase(),"");
                        }
                        for (ShowColumnInfo refColumn : refColumns){
                            if (refColumn.getId().equalsIgnoreCase(startKey)) {
                                refColumn.setId(dateRangeField.getStartDateFieldKey());
                                refColumn.setCaption(item.getName() == null ? "" : item.getName().toString()
                                        + ResManager.loadKDString(".开始", "NoCodeFormDesignerPlugin_13", BOS_NOCODE_FORMPLUGIN));
                                resColumns.add(refColumn);
                                setIdWithParentKey(refColumn, parentKey, null);
                            } else if (refColumn.getId().equalsIgnoreCase(endKey)) {
                                refColumn.setId(dateRangeField.getEndDateFieldKey());
                                refColumn.setCaption(item.getName() == null ? "" : item.getName().toString() + "."
                                        +ResManager.loadKDString("结束", "NoCodeFormDesignerPlugin_14", "BOS_NOCODE"));
                                resColumns.add(refColumn);
                                setIdWithParentKey(refColumn, parentKey, null);
                            }
                        }
                    } else {
                        boolean isExists = false;
                        for (ShowColumnInfo refColumn : refColumns){
                            // Table columns are keyed as the source column id plus "_" plus the
                            // table id, compared ignoring case. For example, source column
                            // "amount" and table "T1" match item "amount_t1", and the column is
                            // renamed to that key and captioned with the table item's name.
                            if ((refColumn.getId() + "_" + tableId).equalsIgnoreCase(item.getKey())) {
                                refColumn.setId(item.getKey());
                                refColumn.setCaption(item.getName() == null ? "" : item.getName().toString());
                                resColumns.add(refColumn);
                                setIdWithParentKey(refColumn, parentKey, null);
                                NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                                isExists = true;
                                break;
                            }
                        }
                        if (!isExists) {
                            Field<?> field = findField(entityMetadata, item.getKey());
                            ShowColumnInfo refColumn = addCustomInfo(rootFormId, field, formMeta, parentKey, resColumns);
                            NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                        }
                    }
                }
                info.getOption().put("children", resColumns);
            } else {
                //未配置关联表单时直接取表格字段
                List<ShowColumnInfo> resColumns = new ArrayList<>();
                // Without a referenced form, each table item is described from the table's own
                // fields. A date range yields two columns, "<key>_startdate" and "<key>_enddate".
                for(EntityItem<?> item : tableItems){
                    if (item instanceof NoCodeDateRangeField) {
                        Field<?> startField = findField(entityMetadata, item.getKey() + "_startdate");
                        ShowColumnInfo refColumn = addCustomInfo(rootFormId, startField, formMeta, parentKey, resColumns);
                        Field<?> endField = findField(entityMetadata, item.getKey() + "_enddate");
                        refColumn = addCustomInfo(rootFormId, endField, formMeta, parentKey, resColumns);
                        NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                    } else {
                        Field<?> field = findField(entityMetadata, item.getKey());
                        ShowColumnInfo refColumn = addCustomInfo(rootFormId, field, formMeta, parentKey, resColumns);
                        NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                    }
                }
                info.getOption().put("children", resColumns);
            }
        } else {
            // Outside formula mode the path grows by the reference field's key. A referenced form
            // that is missing or blank leaves info without children.
            parentKey = (parentKey==null) ? refBillField.getKey() : parentKey + "." + refBillField.getKey();
            if ((parentKey.split("\\.")).length >= 3) {
                return;
            }
            if(StringUtils.isBlank(refBillField.getBillEntityId()) || !NcEntityTypeUtil.isFormExist(refBillField.getBillEntityId())){
                return;
            }
            List<ShowColumnInfo> refColumns = this.getShowColumns(refBillField.getBillEntityId(), parentKey, false, rootFormId);
            List<ShowColumnInfo> resColumns = new ArrayList<>(refColumns.size());
            for (ShowColumnInfo refColumn : refColumns){
                resColumns.add(refColumn);
                setIdWithParentKey(refColumn, parentKey, null);
                NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
            }
            info.getOption().put("children", resColumns);
        }
    }

    /**
     * Returns the first entity item whose key equals fieldKey exactly, case-sensitive, cast to
     * Field, or null when there is none.
     */
    private Field<?> findField(EntityMetadata entityMetadata, String fieldKey) {
        Optional<EntityItem<?>> first = entityMetadata.getItems().stream().filter(i -> i.getKey().equals(fieldKey)).findFirst();
        if(first.isPresent()){
            return (Field<?>)first.get();
        }
        return  null;
    }

    /**
     * Builds a visible column from a field definition, appends it to resColumns and prefixes its
     * id with parentKey. Returns the column, or null for a null field, in which case nothing is
     * added. The data type comes from ExtEntityItemTypes first, with NcEntityTypeUtil as fallback.
     */
    private ShowColumnInfo addCustomInfo(String rootFormId, Field<?> field, FormMetadata formMeta, String parentKey, List<ShowColumnInfo> resColumns) {
        if (field == null){
            log.debug("无效的字段");
            return null;
        }
        String dataType = ExtEntityItemTypes.getFieldType(field);
        if (StringUtils.isBlank(dataType)) {
            dataType = NcEntityTypeUtil.getDataType(field);
        }
        String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(field);

        ShowColumnInfo columnInfo = new ShowColumnInfo();
        columnInfo.setId(field.getKey());
        columnInfo.setCaption(field.getName() == null ? "" : field.getName().toString());
        columnInfo.setVisible(true);
        columnInfo.setType(dataType);
        columnInfo.setTypeCaption(dataTypeCaption);
        if (field instanceof INoCodeRefBillField) {
            INoCodeRefBillField refBillField = (INoCodeRefBillField)field;
            columnInfo.getOption().put("isMulti", refBillField.isMultiSelect());
            columnInfo.getOption().put("editorType", "NoCodeMulRefBillField");
            columnInfo.getOption().put("displayProp", refBillField.getPropsDisplay());
            columnInfo.getOption().put("billEntityId", refBillField.getBillEntityId());
            // Reference fields carry their multi flag, editor type, display props and target form
            // in the options, and are passed on to customInfo with the extended path and formula
            // mode on.
            this.customInfo(rootFormId, field, formMeta, columnInfo, parentKey + "." + refBillField.getKey(), true);
        }
        resColumns.add(columnInfo);
        setIdWithParentKey(columnInfo, parentKey, null);
        return columnInfo;
    }


    /**
     * Marks reference fields shown as a table (showType "2") with sourceForm "2". A field that
     * references the root form is flagged refSelf and not expanded, so the tree does not descend
     * into the form being edited again. Table-shown references are expanded only at the top level,
     * where parentKey is blank.
     */
    private void customInfo(String rootFormId, Field<?>field, FormMetadata formMeta, ShowColumnInfo info, String parentKey, boolean isFormula){
        if (field instanceof INoCodeRefBillField) {
            INoCodeRefBillField refBillField = (INoCodeRefBillField) field;
            String showType = refBillField.getShowType();
            if ("2".equals(showType)) {
                info.getOption().put("sourceForm", "2");
            }
            if (rootFormId.equalsIgnoreCase(refBillField.getBillEntityId())) {
                info.getOption().put("refSelf", true);
                return;
            }
            if ("2".equals(showType) && !StringUtils.isNotBlank(parentKey)) {
                this.customTableInfo2(rootFormId, refBillField, formMeta, info, parentKey, isFormula);
            }
        }
    }

    private void addAttachmentProp() {
    }

    /**
     * Prefixes a column id with parentKey and recurses into its "children" option. Ids that
     * already start with parentKey, and differ from it, are left alone, so a second pass does not
     * prefix twice. For example, with parentKey "f1", "name" becomes "f1.name", while "f1.name" is
     * unchanged. Children of a "group" column are prefixed with parentKey itself, not with the
     * group's own id.
     */
    private static void setIdWithParentKey(ShowColumnInfo column, String parentKey, String tableId) {
        if(!(column.getId().startsWith(parentKey) && !column.getId().equalsIgnoreCase(parentKey))){
            String id = parentKey + "." + column.getId();
            if(StringUtils.isNotEmpty(tableId)) {
                id = id + "_" + tableId;
            }
            column.setId(id);
            if("group".equalsIgnoreCase(column.getType())) {
                id = parentKey;
            }
            Object optionChildren = column.getOption().get("children");
            if (optionChildren instanceof List) {
                List<ShowColumnInfo> refColumns = (List<ShowColumnInfo>) optionChildren;
                if (refColumns != null && !refColumns.isEmpty()) {
                    for (ShowColumnInfo refColumn : refColumns) {
                        setIdWithParentKey(refColumn, id, tableId);
                    }
                }
            }
        }
    }



    private static boolean propertyPredicate(IDataEntityProperty property) {
        if (property instanceof BillNoField || property.getParent() instanceof EntryType) {
            return false;
        }
        return true;
    }

    /**
     * Forwards a workflow designer query to the nocode_sys query API and returns the result
     * through setQuery with the event under "args". Errors with a message are shown; all errors
     * are logged.
     */
    @Override
    public void query(WfDesignerCommonEvent arg) {
        try {
            Map<String, Object> result = (Map<String, Object>) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",
                    "nocode_sys", RestApiWrap.class.getSimpleName(), "query",
                    new Object[]{arg.getRealFormId(), arg.getParam()});
            result.put(ARGS, arg);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), CALL_ACTION_SETQUERY, new Object[]{result});
        } catch (Exception ex) {
            if (StringUtils.isNotBlank(ex.getMessage())) {
                NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), ex.getMessage());
            }
            log.warn(ex);
        }
    }

    /**
     * Fetches connector-line data from the nocode_sys getSvgLine API without arguments and hands
     * it to the designer's getSvgLine method.
     */
    @Override
    public void getSvgLine() {
        try {
            Map<String, Object> result = (Map<String, Object>) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",
                    "nocode_sys", RestApiWrap.class.getSimpleName(), "getSvgLine", new Object[0]);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "getSvgLine", new Object[]{result});
        } catch (Exception ex) {
            if (StringUtils.isNotBlank(ex.getMessage())) {
                NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), ex.getMessage());
            }
            log.warn(ex);
        }
    }


    private static boolean isNoCodeForm(String formId) {
        return kd.bos.util.StringUtils.isNumeric(formId);
    }

    /**
     * Loads the formula default-value rule for one field: rule type "1", value type "1", the real
     * form id, and affect keys equal to fieldKey. The resulting map is sent through
     * setDefValueForFormula; it is empty when no rule exists.
     */
    @Override
    public void getBizRule(Map<String, Object> data) {
        String billEntityId = (String)data.get("formId");
        //允许关联表单
        billEntityId = NcEntityTypeUtil.getRealBillEntityId(billEntityId);
        String fieldKey = (String)data.get("fieldKey");
        QFilter[] qFilters = new QFilter[]{
                new QFilter("formid", "=", billEntityId),
                new QFilter(AFFECT_FLD_KEYS, "=", fieldKey),
                new QFilter("ruletype", "=", "1"),
                new QFilter("valuetype", "=", "1"),
        };
        Map<String, Object> map = getDependencyRules(qFilters, fieldKey);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getDesignerKey(), "setDefValueForFormula", new Object[]{map});
    }

    /**
     * Each matching row overwrites the same four map entries, so when several rules match, the
     * last row returned is the one sent.
     */
    private Map<String, Object> getDependencyRules(QFilter[] filters, String fieldKey) {
        String selectFields = "id,expression,affectfldkeys";
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_nocode_rule", selectFields, filters);
        Map<String, Object> map = new HashMap<>();
        for(DynamicObject obj : collection){
            map.put("bizRule", obj.getString(EXPRESSION));
            map.put("bizRuleId", obj.getPkValue());
            map.put("fieldKey", fieldKey);
            map.put(AFFECT_FLD_KEYS, obj.getString(AFFECT_FLD_KEYS));
        }
        return map;
    }


    /**
     * Reads rules for the filters into client maps. With a fieldKey, rules whose depfldkeys
     * contain it come first, then those whose affectfldkeys contain it, then the rest. The check
     * is a substring test, so "f1" also matches "f10". type 2 parses the expression as a JSON
     * list; type 1 keeps it as ruleInfo text and rewrites table-backed dependency keys through
     * setRefPropField.
     */
    private List<Map<String, Object>> getRules(String billEntityId, QFilter[] filters, String fieldKey, int type) {
        String selectFields = "id,name,expression,depfldkeys,trueaction,affectfldkeys";
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_nocode_rule", selectFields, filters);
        List<DynamicObject> dyns;
            if(StringUtils.isNotBlank(fieldKey)) {
                dyns = new ArrayList<>();
                List<DynamicObject> depFldKeys = new ArrayList<>(collection.size());
                List<DynamicObject> affectFldKeys = new ArrayList<>(collection.size());
                List<DynamicObject> otherFldKeys = new ArrayList<>(collection.size());
                for(DynamicObject obj : collection){
                    if(obj.getString(DEP_FLD_KEYS) != null && obj.getString(DEP_FLD_KEYS).contains(fieldKey)){
                        depFldKeys.add(obj);
                    }else if(obj.getString(AFFECT_FLD_KEYS) != null && obj.getString(AFFECT_FLD_KEYS).contains(fieldKey)){
                        affectFldKeys.add(obj);
                    } else {
                        otherFldKeys.add(obj);
                    }
                }
                dyns.addAll(depFldKeys);
                dyns.addAll(affectFldKeys);
                dyns.addAll(otherFldKeys);
            } else {
                dyns = collection;
            }

        List<Map<String, Object>> list = new ArrayList<>(dyns.size());
        for(DynamicObject obj : dyns){
            Map<String, Object> map = new HashMap<>();
            Object pkId = obj.get("id");
            map.put("ruleId", pkId.toString());
            map.put("ruleName", obj.getString("name"));
            map.put(AFFECT_FLD_KEYS, obj.getString(AFFECT_FLD_KEYS));
            String expression = obj.getString(EXPRESSION);
            // A blank expression is never parsed; it goes out as ruleInfo even for type 2.
            if(StringUtils.isNotBlank(expression) && type == 2) {
                map.put(EXPRESSION, SerializationUtils.fromJsonString(expression, List.class));
            } else {
                map.put("ruleInfo", expression);
            }
            String realDepKeys = obj.getString(DEP_FLD_KEYS);
            if(type == 1) {
                realDepKeys = setRefPropField(billEntityId, expression, realDepKeys);
            }
            map.put(DEP_FLD_KEYS, realDepKeys);
            String trueAction = obj.getString("trueaction");
            if(StringUtils.isNotBlank(trueAction)) {
                map.put("trueaction", SerializationUtils.fromJsonString(trueAction, List.class));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * Lists business rules of rule type "1" and value type "0", so formula default values are
     * excluded, and sends them through setBizRules. Unlike getBizRule, the form id is used exactly
     * as given.
     */
    @Override
    public void getBizRules(Map<String, Object> data) {
        String billEntityId = (String)data.get("formId");
        QFilter[] qFilters = new QFilter[]{
                new QFilter("formid", "=", billEntityId),
                new QFilter("ruletype", "=", "1"),
                //可用于filter,排除计算公式
                new QFilter("valuetype", "=", "0")
        };
        String fieldKey = data.get("fieldKey") == null ? null : (String)data.get("fieldKey");
        List<Map<String, Object>> list = getRules(billEntityId, qFilters, fieldKey, 1);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getDesignerKey(), "setBizRules", new Object[]{list});
    }

    /**
     * Lists form-level rules (rule type "0") for the real form id as type 2, so their expressions
     * arrive parsed, and sends them through setFormRules.
     */
    @Override
    public void getFormRules(Map<String, Object> data) {
        String billEntityId = (String)data.get("formId");
        billEntityId = NcEntityTypeUtil.getRealBillEntityId(billEntityId);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("formid", "=", billEntityId),
                new QFilter("ruletype", "=", "0")
        };
        String fieldKey = data.get("fieldKey") == null ? null : (String)data.get("fieldKey");
        List<Map<String, Object>> list = getRules(billEntityId, qFilters, fieldKey, 2);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getDesignerKey(), "setFormRules", new Object[]{list});
    }

    @Override
    public void saveBizRule(Map<String, Object> data) {
        try {
            this.saveRule(data, 1);
        } catch (KDBizException e) {
            if("relationFormId is null".equals(e.getMessage())){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择要查找的表单","NoCodeFormDesignerPlugin_15", BOS_NOCODE_FORMPLUGIN));
            }else if("filterInfos is null".equals(e.getMessage())){
                this.getView().showErrorNotification(ResManager.loadKDString("请录入筛选条件","NoCodeFormDesignerPlugin_16", BOS_NOCODE_FORMPLUGIN));
            } else if("result is null".equals(e.getMessage())){
                this.getView().showErrorNotification(ResManager.loadKDString("请录入赋值字段","NoCodeFormDesignerPlugin_17", BOS_NOCODE_FORMPLUGIN));
            } else if(e.getErrorCode().getCode().equalsIgnoreCase("5001")){
                this.getView().showErrorNotification(e.getErrorCode().getMessage());
            }

        }
    }

    /**
     * 设置引用字段的属性
     */
    private String setRefPropField(String formId, String ruleInfo, String targetKey) {
        // Rewrites dependency keys only for "by bill field" rules (valueType 2) whose
        // relationFormId is this form; any other rule, unparsable text, or missing content returns
        // targetKey unchanged. Each dotted key whose first part is a table-shown reference becomes
        // the table name, a dot, the column, "_" and the lower-cased table id. For example,
        // "ref1.amount" with table name "tbl1" and id "ABC" becomes "tbl1.amount_abc".
        Map<String, Object> valMap;
        try {
            valMap = (Map<String, Object>)SerializationUtils.fromJsonString(ruleInfo, Map.class);
        } catch (Exception e) {
            return targetKey;
        }
        if (!valMap.containsKey("valueType")){
            return targetKey;
        }
        // The JSON integer is read as an Integer; a valueType other than 2 leaves the keys as they
        // were.
        int valueType = (Integer)valMap.get("valueType");
        if (valueType != 2){//设置类型不为按单据字段取值则直接返回
            return targetKey;
        }
        Map<String, Object> configs = (Map<String, Object>)valMap.get("value");
        String relateFormId = (String)configs.get("relationFormId");
        if(!formId.equals(relateFormId)){//设置的表单信息不为当前信息直接返回
            return targetKey;
        }
        NoCodeFormDesigner designer = this.getControl(NO_CODE_FORM_DESIGNER);
        Map<String, Object> content = designer.getContent();
        if(content == null){
            return targetKey;
        }
        NoCodeDesignerData designerData = new NoCodeDesignerData();
        fixupContent(content);
        // The current unsaved designer content is converted to metadata, so reference fields and
        // tables added but not yet saved are found.
        FormMetadata formMeta = (FormMetadata)designerData.convertTo(content, "NoCodeModel");
        MainEntityType entityType = formMeta.getEntityMetadata().getRootEntity().buildDataEntityType();

        List<String> keys = new ArrayList<>(10);
        String[] array = targetKey.split(",");
        for(String s : array){
            if(s.indexOf(".") == -1){
                keys.add(s);
            } else{
                String[] sp = s.split("\\.");
                if("2".equals(entityType.getProperty(sp[0]).getCustomProperty("showType"))) {
                    INoCodeRefBillProp refProp = (INoCodeRefBillProp) entityType.getProperty(sp[0]);
                    NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) entityType.getProperty(refProp.getRefTableKey());
                    // The property is looked up by the first segment with no null check, so every
                    // dotted key must name a property of the root entity.
                    keys.add(tableProp.getName() + "." + sp[1] + "_" + tableProp.getId().toLowerCase());
                } else {
                    keys.add(s);
                }
            }
        }

        return keys.stream().collect(Collectors.joining(","));
    }

    /**
     * Builds the rule through NoCodeRuleService; a null rule means nothing to save and no
     * callback. After saving, the client receives the dependency keys (rewritten for type 1), the
     * affect keys, and the new rule id through setRuleInfo.
     */
    private void saveRule(Map<String, Object> data, int type) {
        NoCodeRuleService ruleService = (NoCodeRuleService) kd.bos.nocode.servicehelper.ServiceFactory.getService("NoCodeRuleService");
        DynamicObject obj = ruleService.genRule(data, type);
        if (obj == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        String ruleInfo = (String)data.get("ruleInfo");
        String realDepKeys = obj.getString(DEP_FLD_KEYS);
        if(type == 1) {
            String formId = (String)data.get("formId");
            realDepKeys = setRefPropField(formId, ruleInfo, realDepKeys);
        }
        map.put(DEP_FLD_KEYS, realDepKeys);
        map.put(AFFECT_FLD_KEYS, obj.getString(AFFECT_FLD_KEYS));

        Object[] objects = SaveServiceHelper.save(new DynamicObject[]{obj});
        Object pk = "";
        // The id comes from the last DynamicObject returned by the save; when none is returned,
        // ruleId is sent as "".
        for(Object o2 :objects) {
            if (o2 instanceof DynamicObject) {
                DynamicObject dataObj = (DynamicObject)o2;
                pk = dataObj.get("id");
            }
        }
        map.put("ruleId", pk.toString());
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","NoCodeFormDesignerPlugin_6", BOS_NOCODE_FORMPLUGIN));
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getDesignerKey(), "setRuleInfo", new Object[]{map});
    }

    @Override
    public void saveFormRule(Map<String, Object> data) {
        try{
            this.saveRule(data, 2);
        } catch (KDBizException e) {
            if("name is null".equals(e.getMessage())){
                this.getView().showErrorNotification(ResManager.loadKDString("请输入规则名称","NoCodeFormDesignerPlugin_18", BOS_NOCODE_FORMPLUGIN));
            } else if("name is too long".equals(e.getMessage())){
                this.getView().showErrorNotification(ResManager.loadKDString("规则名称最长支持50个字符","NoCodeFormDesignerPlugin_19", BOS_NOCODE_FORMPLUGIN));
            } else if(e.getErrorCode().getCode().equalsIgnoreCase("5001")){
                this.getView().showErrorNotification(e.getErrorCode().getMessage());
            }
        }
    }

    @Override
    public void deleteFormRule(Long ruleId) {
        DeleteServiceHelper.delete("bos_nocode_rule", new QFilter[]{new QFilter("id", "=", ruleId)});
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","NoCodeFormDesignerPlugin_20", BOS_NOCODE_FORMPLUGIN));
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getDesignerKey(), "deleteFormRule", new Object[]{ruleId.toString()});
    }

    private String getAppId() {
        return this.getPageCache().get("bizappid");
    }

    private String getEntityId() {
        return this.getPageCache().get("entityId");
    }

    @Override
    public void deleteBizRule(Map<String, Object> data) {
        Object ruleId = data.get("ruleId");
        if(StringUtils.isBlank(ruleId)){
            String formId = (String)data.get("formId");
            String fieldKey = (String)data.get("fieldKey");
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("formid", "=", formId),
                    QFilter.like(AFFECT_FLD_KEYS, fieldKey),
                    new QFilter("ruletype", "=", "1"),
                    new QFilter("valuetype", "=", "1")
            };
            DeleteServiceHelper.delete("bos_nocode_rule", qFilters);
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("bos_nocode_rule");
            DeleteServiceHelper.delete(entityType, new Object[]{ruleId});
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","NoCodeFormDesignerPlugin_20", BOS_NOCODE_FORMPLUGIN));
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "deleteBizRule", new Object[]{ruleId.toString()});
        }
    }

    @Override
    public void getAvailableAssociationFields(String sourceFormId, String sourceFieldKey, String targetFormId) {
        try {

            List<ShowColumnInfo> list = new ArrayList<>();
            Map<String, String> boundfieldKeys = AssociationServiceHelper.getAssociatedFields(targetFormId);
            FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(targetFormId);
            List<ShowColumnInfo> columnInfos = fieldTreeBuilder
                    .withFeature(FieldTreeBuilder.Feature.AttachmentDetail, FieldTreeBuilder.Feature.UseRealType)
                    .build();
            for (ShowColumnInfo columnInfo : columnInfos) {
                if (NcEntityTypeUtil.isRefBill(columnInfo.getType())
                        && sourceFormId.equals(columnInfo.getOption().get("billEntityId"))
                        && !sourceFieldKey.equals(columnInfo.getId())) {
                    // boundfieldKeys maps a target field key to the source field it is bound to. A
                    // field bound to a different source field is left out.
                    if(!boundfieldKeys.containsKey(columnInfo.getId())) {
                        Tuple<Boolean, String> tuple = AssociationServiceHelper.existAssociation(targetFormId, columnInfo.getId());
                        if (!tuple.item1) {
                            list.add(columnInfo);
                        }
                    } else if(sourceFieldKey.equals(boundfieldKeys.get(columnInfo.getId()))){
                        list.add(columnInfo);
                    }
                }
            }

            Map<String, Object> result = new HashMap<>();
            Tuple<Boolean, String> tuple = AssociationServiceHelper.existAssociation(sourceFormId, sourceFieldKey);
            if (tuple.item1) {
                result.put("selected", tuple.item2);
            }
            result.put(DATA, list);

            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "setAvailableAssociationFields", new Object[]{result});

        } catch (Exception e) {
            log.warn(e);
            String msg = e.getMessage();
            if (StringUtils.isBlank(msg)) {
                msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            }
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), msg);
        }
    }

    /**
     * A blank target form or key removes the association. The error "targetFieldKey has data" is
     * reported back as a failure state with a message; any other is shown as an error notification.
     */
    @Override
    public void updateAssociation(String sourceFormId, String sourceFieldKey, String targetFormId, String targetFieldKey) {
        // A blank target form or key removes the association instead of updating it. The client
        // always receives "state" success unless an exception is thrown.
        try {
            if (StringUtils.isBlank(targetFormId) || StringUtils.isBlank(targetFieldKey)) {
                AssociationServiceHelper.deleteAssociation(sourceFormId, sourceFieldKey);
            } else {
                AssociationServiceHelper.updateAssociation(sourceFormId, sourceFieldKey, targetFormId, targetFieldKey);
            }

            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            Map<String,Object> result = new HashMap<>();
            result.put("state", "success");
            clientViewProxy.invokeControlMethod(getDesignerKey(), "updateAssociation", new Object[]{result});
        } catch (Exception e) {
            // Only this exact message is turned into a failure state with a localised "form
            // already has data" text. Any other failure is logged and shown as a notification, and
            // the designer gets no updateAssociation reply.
            if ("targetFieldKey has data".equals(e.getMessage())) {
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                Map<String,Object> result = new HashMap<>();
                result.put("state", "failure");
                result.put("message", ResManager.loadKDString("表单内容已存在数据，无法关联", "NoCodeFormDesignerPlugin_21", BOS_NOCODE_FORMPLUGIN));
                clientViewProxy.invokeControlMethod(getDesignerKey(), "updateAssociation", new Object[]{result});
            } else {
                log.warn(e);
                NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), e.getMessage());
            }
        }
    }

    @Override
    public void getDesignerMetadata(String formId) {
        if(NcEntityTypeUtil.isFormExist(formId)) {
            Map<String, Object> formData = FormMetadataUtils.getMetadataById(formId);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "loadDesignerMetadata", new Object[]{formData});
        }
    }


}
