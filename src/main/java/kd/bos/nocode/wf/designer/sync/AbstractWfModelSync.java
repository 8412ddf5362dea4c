/*
 * Builds, for one workflow designer node of type T, the JSON lists of variables and validation
 * errors that the designer shows, keyed by node id. A subclass supplies hasVar, genVars and
 * genErrors. buildVariable and buildError call these and write the result into the variables or
 * errors object passed in. Shared helpers turn field metadata into variable entries: addVar makes
 * one entry, postSetVars nests owned fields under the single-record entry, and the expendChildren
 * methods attach child field lists for referenced forms or API outputs. The designer context and
 * workflow metadata given to the constructor are read when resolving process variable names and
 * trigger checks.
 */
package kd.bos.nocode.wf.designer.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.MultiRefBillInfo;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasTriggerProcess;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUpdateBill;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.OpenApiUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 抽象基类
 *
 * @param <T>
 */
public abstract class AbstractWfModelSync<T extends NoCodeWfGraphCell> implements IWfModelSync<T> {

	protected static final Log logger = LogFactory.getLog(AbstractWfModelSync.class);

	/**
	 * Sync event holding the parameter map and the init flag; buildVariable and buildError read
	 * isInit to decide whether an empty result is written.
	 */
	protected WfDesignerMetaSyncEvent syncArgs;

	protected NoCodeWfMetaData ncMetaData;


	protected static final String KEY_NODE_ID = "nodeId";

	protected static final String KEY_VAR = "var";
	protected static final String KEY_VALUE_FORMAT = "%s.%s";

	protected static final String KEY_TYPE_TEXT = "text";

	protected static final String KEY_ERRORS = "errors";

	/**
	 * Errors object taken from the event parameters under the ERRORS sync-type code; stays null
	 * when that key is absent.
	 */
	protected JSONObject errors;

	/**
	 * Variables object taken from the event parameters under the VARIABLES sync-type code; stays
	 * null when that key is absent.
	 */
	protected JSONObject variables;

	protected WfDesignerCtx ctx;

	public AbstractWfModelSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
		this.syncArgs = syncArgs;
		this.ctx = ctx;
		// The casts expect JSONObject values; any other value type under these keys throws
		// ClassCastException here.
		if (this.syncArgs.getParam().containsKey(WfConsts.SyncTypeEnum.VARIABLES.getCode())) {
			this.variables = (JSONObject) this.syncArgs.getParam().get(WfConsts.SyncTypeEnum.VARIABLES.getCode());
		}

		if (this.syncArgs.getParam().containsKey(WfConsts.SyncTypeEnum.ERRORS.getCode())) {
			this.errors = (JSONObject) this.syncArgs.getParam().get(WfConsts.SyncTypeEnum.ERRORS.getCode());
		}


		this.ncMetaData = ncMetaData;
	}

	@Override
	public void buildVariable(JSONObject variables, T node) {
		boolean hasV = hasVar(node);
		// 流程初始化, 不存在变量, 直接返回
		if (!hasV && this.syncArgs.isInit()) {
			return;
		}
		// Outside initialization a node without variables still gets this empty array, which
		// replaces whatever was stored under its id before.
		JSONArray fieldVars = new JSONArray();
		if (hasV) {
			// 当前节点有变量则重建
			genVars(node, fieldVars);
			// Must run after genVars, because it regroups the entries that genVars appended.
			postSetVars(node, fieldVars);
		}
		// 节点变量
		if (!StringUtils.isNotBlank(node.getId())) {
			return;
		}
		variables.put(node.getId(), fieldVars);
	}


	/**
	 * 是否有变量
	 *
	 * @return
	 */
	protected abstract boolean hasVar(T node);

	/**
	 * 生成变量
	 */
	protected abstract void genVars(T node, JSONArray fieldVars);


	/**
	 * 扫尾设置叶子菜单
	 *
	 * @param node
	 * @param fieldVars
	 */
	protected void postSetVars(T node, JSONArray fieldVars) {
		// Nests child entries under the first single-record entry; an empty list has nothing to
		// regroup.
		if (fieldVars.size() <= 0) {
			return;
		}
		// addVar sets isRec on visible pk entries of form nodes, so such an entry is the usual
		// parent; only the first match is used.
		JSONObject refField = (JSONObject) fieldVars.stream().filter(f -> f instanceof JSONObject && isRec((JSONObject) f)).findFirst().orElseGet(() -> null);
		if (refField == null) {
			return;
		}
		Map<String, Object> option = (Map<String, Object>) refField.get("option");
		String ownerFormId = (String) option.get("ownerFormId");
		// Without an ownerFormId on the parent, nothing can be matched to it and the list is left
		// flat.
		if (!StringUtils.isNotBlank(ownerFormId)) {
			return;
		}
		// Children are the non-record entries whose ownerFormId equals the parent's, ignoring
		// case; with parent "a", entries marked "A" and "a" move and one marked "b" stays.
		List<Object> collect = fieldVars.stream().filter(f -> f instanceof JSONObject && !isRec((JSONObject) f) && isOwner((JSONObject) f, ownerFormId)).collect(Collectors.toList());
		if (collect.isEmpty()) {
			return;
		}
		JSONArray childFieldVars = new JSONArray(collect.size());
		childFieldVars.addAll(collect);
		// The option map belongs to the parent entry, so putting children here changes that entry
		// inside fieldVars directly.
		option.put("children", childFieldVars);
		option.put("isMulti", false);
		option.put("cannotAssign", false);
		// Moved entries are removed from the top level so each appears once, only under the
		// parent.
		fieldVars.removeAll(collect);
	}

	/**
	 * A missing option or missing isRec key gives false; a present isRec must be a Boolean or the
	 * cast fails.
	 */
	private boolean isRec(JSONObject fieldVar) {
		Map<String, Object> option = (Map<String, Object>) fieldVar.get("option");
		if (option == null) {
			return false;
		}
		return option.containsKey("isRec") && (boolean) (option.get("isRec"));
	}

	private boolean isOwner(JSONObject fieldVar, String ownerFormId) {
		Map<String, Object> option = (Map<String, Object>) fieldVar.get("option");
		if (option == null) {
			return false;
		}
		// An entry without ownerFormId yields false, since equalsIgnoreCase returns false for
		// null.
		return ownerFormId.equalsIgnoreCase((String) option.get("ownerFormId"));
	}


	/**
	 * Builds one variable entry, appends it to fieldVars and returns it so callers can adjust it;
	 * a blank type is stored as "unknown".
	 */
	protected JSONObject addVar(String title, String value, String type, Map<String, Object> option,
								JSONArray fieldVars,
								T node) {
		JSONObject fieldVar = new JSONObject();
		fieldVar.put("title", title);
		fieldVar.put("value", value);
		fieldVar.put("type", StringUtils.isBlank(type) ? "unknown" : type);
		if (option == null) {
			// A non-null caller map is changed in place by the steps below, so the caller sees the
			// added keys.
			option = new HashMap<>();
		}
		if (StringUtils.isNotBlank(type) && type.startsWith("combo")) {
			// Types starting with "combo" get their selectable items turned into name/value JSON
			// objects.
			fixupValueItems(type, option);
		}
		// 引用单据(单条)
		if ("pk".equalsIgnoreCase(type) && node instanceof IHasFormId) {
			// For a pk entry on a node with a target form, the title is rebuilt from the form
			// caption, the single-record label and a node label; query, update, new, API and start
			// nodes use fixed labels, others their own name.
			IHasFormId theNode = (IHasFormId) node;
			// An entry marked visible false keeps its given title and is not flagged isRec, so
			// postSetVars will not use it as a parent.
			if (!option.containsKey("visible") || (boolean) (option.get("visible"))) {
				String nodeName = ((NoCodeWfNode) node).getName();
				if (node instanceof NoCodeWfNodeQueryData) {
					nodeName = ResManager.loadKDString("查找", "AbstractWfModelSync_0", "bos-nocode-formplugin");
				} else if (node instanceof NoCodeWfNodeUpdateBill) {
					nodeName = ResManager.loadKDString("修改", "AbstractWfModelSync_1", "bos-nocode-formplugin");
				} else if (node instanceof NoCodeWfNodeNewBill) {
					nodeName = ResManager.loadKDString("新增", "AbstractWfModelSync_2", "bos-nocode-formplugin");
				} else if (node instanceof NoCodeWfNodeApiInvoke) {
					nodeName = ResManager.loadKDString("返回", "AbstractWfModelSync_3", "bos-nocode-formplugin");
				} else if (node instanceof NoCodeWfNodeStart) {
					nodeName = ResManager.loadKDString("触发流程", "AbstractWfModelSync_4", "bos-nocode-formplugin");
				}
				fieldVar.put("title", String.format(WfConsts.getNodeBillIdTitleFormat(), theNode.getTargetFormCaption(), ResManager.loadKDString("单条", "AbstractWfModelSync_5", "bos-nocode-formplugin"), nodeName));
				option.put("isRec", true);
			}
			// billEntityId is set for every pk entry of a form node, visible or not.
			option.put("billEntityId", theNode.getTargetFormId());
			// With no displayProp given, the first five show columns of the target form, pk
			// included, are joined by commas; columns id,name,number,f1,f2,f3 give
			// "id,name,number,f1,f2".
			if (StringUtils.isEmpty((String) option.get("displayProp"))) {
				List<ShowColumnInfo> showColumnInfos = VariableHelper.getShowColumnsIncludePk(theNode.getTargetFormId());
				String displayProps = showColumnInfos.stream().limit(5).map(ShowColumnInfo::getId).collect(Collectors.joining(","));
				option.put("displayProp", displayProps);
			}
		}
		// API调用返回值
		else if ("pk".equalsIgnoreCase(type) && node instanceof NoCodeWfNodeApiInvoke) {
			// Reached only for API-invoke nodes that are not IHasFormId, since the branch above is
			// taken first; the title uses the fixed caption "API".
			String rootNodeName = String.format(WfConsts.getNodeBillIdTitleFormat(),
					"API", ResManager.loadKDString("单条", "AbstractWfModelSync_5", "bos-nocode-formplugin"),
					ResManager.loadKDString("返回", "AbstractWfModelSync_3", "bos-nocode-formplugin"));

			fieldVar.put("title", rootNodeName);
			option.put("isRec", true);
		}

		if ("date".equalsIgnoreCase(type)) {
		}

		// The option key is written only when the map holds something, so plain entries carry no
		// option.
		if (!option.isEmpty()) {
			fieldVar.put("option", option);
		}
		fieldVars.add(fieldVar);
		return fieldVar;
	}

	/**
	 * A valueItems value that is present but not an ArrayList is left untouched.
	 */
	private void fixupValueItems(String type, Map<String, Object> option) {
		Object valueItemsObj = option.get("valueItems");
		if (valueItemsObj != null && !(valueItemsObj instanceof ArrayList)) {
			return;
		}
		// When absent, items are looked up from the type code; a present ArrayList is taken to
		// hold ValueMapItem elements.
		List<ValueMapItem> valueItems = valueItemsObj == null ? NcEntityTypeUtil.getSelectItems(type) : (List<ValueMapItem>) valueItemsObj;
		if (valueItems == null || valueItems.isEmpty()) {
			return;
		}
		JSONArray items = new JSONArray();
		for (ValueMapItem valueItem : valueItems) {
			// Hidden items are dropped, so the designer only offers visible choices.
			if (!valueItem.isItemVisible()) {
				continue;
			}
			JSONObject item = new JSONObject();
			item.put("name", valueItem.getName().toString());
			item.put("value", valueItem.getValue());
			items.add(item);
		}
		option.put("valueItems", items);
	}

	/**
	 * Returns null and adds nothing when the node id is blank, metadata is missing or no process
	 * variable name resolves; otherwise adds a text entry such as "${proc.x}" for variable name x.
	 */
	protected JSONObject addNodeNameVar(T node, JSONArray fieldVars) {
		if (StringUtils.isBlank(node.getId())) {
			return null;
		}
		if (this.ncMetaData == null) {
			return null;
		}
		String nodeNameVar = VariableHelper.getNodeNameVar(node.getId(), this.ctx, ncMetaData);
		if (StringUtils.isBlank(nodeNameVar)) {
			return null;
		}
		JSONObject fieldVar = new JSONObject();
		fieldVar.put("title", NcEntityTypeUtil.getDataTitle(NcEntityTypeUtil.getDataTypeTextCap(), ResManager.loadKDString("节点名称", "AbstractWfModelSync_6", "bos-nocode-formplugin")));
		fieldVar.put("value", String.format("${proc.%s}", nodeNameVar));
		fieldVar.put("type", KEY_TYPE_TEXT);
		fieldVars.add(fieldVar);
		return fieldVar;
	}

	/**
	 * 设置错误
	 *
	 * @param errors
	 * @param node
	 */
	@Override
	public void buildError(JSONObject errors, T node) {
		// Without a node id there is no key, so no errors are built.
		if (StringUtils.isBlank(node.getId())) {
			return;
		}
		JSONArray theErrors = new JSONArray();
		genErrors(node, theErrors);
		// Same rule as for variables: during initialization an empty list is not written;
		// otherwise the list, even empty, replaces the node's previous errors.
		if (theErrors.isEmpty() && this.syncArgs.isInit()) {
			return;
		}
		errors.put(node.getId(), theErrors);
	}

	/**
	 * 生成错误信息
	 *
	 * @param node
	 * @param errors
	 */
	protected abstract void genErrors(T node, JSONArray errors);

	/**
	 * Each error is an object with type, msg and the property it belongs to.
	 */
	protected void addErr(String type, String msg, String property, JSONArray errors) {
		JSONObject err = new JSONObject();
		err.put("type", type);
		err.put("msg", msg);
		err.put("prop", property);
		errors.add(err);
	}

	/**
	 * Severity is fixed to "error" and the message is the field title followed by the must-input
	 * text.
	 */
	protected static void addRequiredErr(String property, String title, JSONArray errors) {
		JSONObject err = new JSONObject();
		err.put("type", "error");
		err.put("msg", String.format("%s%s", title, WfConsts.getMustInput()));
		err.put("prop", property);
		errors.add(err);
	}

	/**
	 * Maps data type codes to localized captions; filled once in the static block below.
	 */
	private static final Map<String, String> MAPPING_DICT_DATA_TYPE = new HashMap<>();

	static {
		MAPPING_DICT_DATA_TYPE.put("text", ResManager.loadKDString("文本", "AbstractWfModelSync_7", "bos-nocode-formplugin"));
		MAPPING_DICT_DATA_TYPE.put("bool", ResManager.loadKDString("逻辑", "AbstractWfModelSync_8", "bos-nocode-formplugin"));
		MAPPING_DICT_DATA_TYPE.put("date", ResManager.loadKDString("日期:年月日", "AbstractWfModelSync_9", "bos-nocode-formplugin"));
		MAPPING_DICT_DATA_TYPE.put("time", ResManager.loadKDString("日期:时分秒", "AbstractWfModelSync_10", "bos-nocode-formplugin"));
		MAPPING_DICT_DATA_TYPE.put("number", ResManager.loadKDString("数字", "AbstractWfModelSync_11", "bos-nocode-formplugin"));
		MAPPING_DICT_DATA_TYPE.put("person", ResManager.loadKDString("人员", "AbstractWfModelSync_12", "bos-nocode-formplugin"));
		MAPPING_DICT_DATA_TYPE.put("org", ResManager.loadKDString("组织", "AbstractWfModelSync_13", "bos-nocode-formplugin"));
	}

	/**
	 * Returns null for any code not put in the map above.
	 */
	protected String getDataTypeCaption(String dataType) {
		return MAPPING_DICT_DATA_TYPE.get(dataType);
	}

	/**
	 * 生成触发流程的错误
	 *
	 * @param node
	 * @param errors
	 */
	protected void genErrors_TriggerProcess(IHasTriggerProcess node, JSONArray errors) {
		// Flags a node whose trigger-process list names this same process, unless the context
		// lists it as belonging to a gateway node.
		NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(this.ncMetaData);
		if (node == null || startNode == null) {
			return;
		}
		if (StringUtils.isBlank(node.getTriggerProcess())) {
			return;
		}

		String nodeId = ((NoCodeWfGraphCell) node).getId();
		// Entries are split on commas without trimming, so an id with surrounding spaces does not
		// match.
		String[] procs = node.getTriggerProcess().split(",");
		for (String proc : procs) {
			boolean isSameThis = this.ncMetaData.getId().equalsIgnoreCase(proc);
			if (!isSameThis) {
				continue;
			}
			// A non-empty gateway list for the node suppresses the error; the return after adding
			// ensures at most one error is added.
			List<Tuple<String, String>> tuples = this.ctx.getBelongToGatewayNode().get(nodeId);
			if (tuples == null || tuples.isEmpty()) {
				addErr("error",
						ResManager.loadKDString("触发流程引用了本流程，可能导致流程无限循环，请检查",
								"AbstractWfModelSync_14", "bos-nocode-formplugin"), "triggerProcess", errors);
				return;
			}
		}
	}

	/**
	 * Gives option a children list for every non-pk show column of the form, each value encoding
	 * form id, column id and the parent value; blank form id or no columns leave option unchanged.
	 */
	protected void expendChildrenToSimpleRefBill(Map<String, Object> option, String formId, String value, boolean expendOnlyInExp) {
		if (StringUtils.isBlank(formId)) {
			return;
		}
		List<ShowColumnInfo> showColumns = VariableHelper.getShowColumnsIncludePk(formId);
		if (showColumns == null || showColumns.isEmpty()) {
			return;
		}
		JSONArray fieldVars = new JSONArray(showColumns.size());
		for (ShowColumnInfo showColumn : showColumns) {
			if ("pk".equalsIgnoreCase(showColumn.getType())) {
				continue;
			}
			JSONObject fieldVar = new JSONObject();
			String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(showColumn.getType(), showColumn.getOption());
			fieldVar.put("title", String.format("%s%s", dataTypeCaption, showColumn.getCaption()));

			fieldVar.put("value", MultiRefBillInfo.encodeMultiRefBillInfo(new MultiRefBillInfo(formId, showColumn.getId(), value)));
			fieldVar.put("type", showColumn.getType());

			// Each child gets its own copy of the column option map.
			Map<String, Object> newOption = new HashMap<>(showColumn.getOption());
			fieldVar.put("option", newOption);

			fieldVars.add(fieldVar);
		}

		option.put("children", fieldVars);
		option.put("isMulti", false);
		// Single-record children are marked not multiple and not assignable.
		option.put("cannotAssign", true);
		option.put("billEntityId", formId);
		if (expendOnlyInExp) {
			option.put("expendOnlyInExp", true);
		}
	}

	/**
	 * Like the single version, but the pk column also becomes an entry titled with the form
	 * caption, typed by getRefType and flagged isRec, and the children are marked multiple.
	 */
	protected void expendChildrenToMultiRefBill(Map<String, Object> option, String formId, String value, boolean expendOnlyInExp) {
		if (StringUtils.isBlank(formId)) {
			return;
		}
		List<ShowColumnInfo> showColumns = VariableHelper.getShowColumnsIncludePk(formId);
		if (showColumns == null || showColumns.isEmpty()) {
			return;
		}
		JSONArray fieldVars = new JSONArray(showColumns.size());
		String formCaption = NcEntityTypeUtil.getFormCaption(formId);
		for (ShowColumnInfo showColumn : showColumns) {
			JSONObject fieldVar = new JSONObject();
			if ("pk".equalsIgnoreCase(showColumn.getType())) {
				fieldVar.put("title", String.format("[%s]%s", formCaption, ResManager.loadKDString("关联的记录", "AbstractWfModelSync_15", "bos-nocode-formplugin")));
				fieldVar.put("value", MultiRefBillInfo.encodeMultiRefBillInfo(new MultiRefBillInfo(formId, showColumn.getId(), value)));
				fieldVar.put("type", getRefType(formId));
				Map<String, Object> pkOption = new HashMap<>();
				pkOption.put("billEntityId", formId);
				pkOption.put("isMulti", false);
				pkOption.put("cannotAssign", true);
				pkOption.put("isRec", true);

				fieldVar.put("option", pkOption);
			} else {

				String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(showColumn.getType(), showColumn.getOption());
				fieldVar.put("title", String.format("%s%s", dataTypeCaption, showColumn.getCaption()));
				fieldVar.put("value", MultiRefBillInfo.encodeMultiRefBillInfo(new MultiRefBillInfo(formId, showColumn.getId(), value)));
				fieldVar.put("type", showColumn.getType());

				Map<String, Object> newOption = new HashMap<>(showColumn.getOption());
				fieldVar.put("option", newOption);
			}
			fieldVars.add(fieldVar);
		}
		option.put("children", fieldVars);
		option.put("isMulti", true);
		option.put("cannotAssign", true);
		option.put("billEntityId", formId);
		if (expendOnlyInExp) {
			option.put("expendOnlyInExp", true);
		}
	}

	/**
	 * Children come from the API's output parameters; formId is only checked for blank and used in
	 * encoded values and billEntityId.
	 */
	protected void expendChildrenToMultiByApi(Map<String, Object> option, String apiId, String formId, String value, boolean expendOnlyInExp) {
		if (StringUtils.isBlank(formId)) {
			return;
		}
		List<ShowColumnInfo> openApiOutParams = OpenApiUtil.getOpenApiOutParams(apiId);
		if (openApiOutParams == null || openApiOutParams.isEmpty()) {
			return;
		}
		JSONArray fieldVars = new JSONArray(openApiOutParams.size());
		for (ShowColumnInfo showColumn : openApiOutParams) {
			JSONObject fieldVar = new JSONObject();
			fieldVar.put("title", String.format("%s%s", showColumn.getTypeCaption(), showColumn.getCaption()));
			String propName = showColumn.getId();
			// An Api_OutPropName option overrides the column id as the encoded property name.
			if (showColumn.getOption().containsKey("Api_OutPropName")) {
				propName = (String) showColumn.getOption().get("Api_OutPropName");
			}

			fieldVar.put("value", MultiRefBillInfo.encodeMultiRefBillInfo(new MultiRefBillInfo(formId, propName, value)));
			fieldVar.put("type", showColumn.getType());

			Map<String, Object> newOption = new HashMap<>(showColumn.getOption());
			fieldVar.put("option", newOption);

			fieldVars.add(fieldVar);
		}
		option.put("children", fieldVars);
		option.put("isMulti", true);
		option.put("cannotAssign", true);
		option.put("billEntityId", formId);
		if (expendOnlyInExp) {
			option.put("expendOnlyInExp", true);
		}
	}

	/**
	 * User forms are checked before org forms; any other form is "refbill".
	 */
	private String getRefType(String formId) {
		boolean isUser = NcEntityTypeUtil.isRefBillOfUser(formId);
		if (isUser) {
			return "user";
		}
		boolean isOrg = NcEntityTypeUtil.isRefBillOfOrg(formId);
		if (isOrg) {
			return "org";
		}
		return "refbill";
	}

	/**
	 * 节点是否输出查询数据集(QueryDataSet)
	 *
	 * @param nodeId
	 * @return
	 */
	protected boolean isMultiQueryDataset(String nodeId) {
		// True only when the first node with this id, ignoring case, is an auto micro-service node
		// with an output parameter numbered QueryDataSet.
		Optional<NoCodeWfNode> first = this.ncMetaData.getNodes().stream().filter(n -> n.getId().equalsIgnoreCase(nodeId)).findFirst();
		if (!first.isPresent()) {
			return false;
		}
		NoCodeWfNode noCodeWfNode = first.get();
		if (noCodeWfNode instanceof NoCodeWfNodeAutoMicroSrv) {
			NoCodeWfNodeAutoMicroSrv autoNode = (NoCodeWfNodeAutoMicroSrv) noCodeWfNode;
			return autoNode.getOutParams().stream().anyMatch(p -> "QueryDataSet".equalsIgnoreCase(p.getNumber()));
		}
		return false;
	}


	/**
	 * Adds two user entries with the same title for the node's assignee variable: one holding the
	 * user reference and one holding its name.
	 */
	protected void addAssigneeVar(String varCaption, T node, JSONArray fieldVars) {
		String nodeAssigneeVar = VariableHelper.getNodeAssigneeVar(node.getId(), this.ctx, this.ncMetaData);
		Map<String, Object> option = new HashMap<>(1);
		Map<String, Object> optionName = new HashMap<>(1);
		option.put("billEntityId", "bos_user");

		// The field tree leaves out rich text, graphic display, attachment, image upload, bill
		// number and entry fields; its first five field ids become displayProp.
		FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder("68bde9ca00000eac");
		List<ShowColumnInfo> showColumnInfos = fieldTreeBuilder.withFeature(FieldTreeBuilder.Feature.AttachmentDetail).
				withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeRichTextField, FieldTreeBuilder.FieldType.NoCodeGraphicDisplayField,
						FieldTreeBuilder.FieldType.NoCodeAttachmentUploadField, FieldTreeBuilder.FieldType.NoCodeImageUploadField,
						FieldTreeBuilder.FieldType.NoCodeBillNoField, FieldTreeBuilder.FieldType.EntryField).build();
		String displayProps = showColumnInfos.stream().limit(5).map(ShowColumnInfo::getId).collect(Collectors.joining(","));
		option.put("displayProp", displayProps);
		optionName.put("billEntityId", "bos_user");
		String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption("user", option);
		this.addVar(NcEntityTypeUtil.getDataTitle(dataTypeCaption, varCaption), String.format("${proc.%s}", nodeAssigneeVar), "user", option, fieldVars, node);
		// The type is "user", not "pk", so addVar's pk branch never runs and these options pass
		// through as set here.
		optionName.put("visible", false);
		// The second entry's value appends ".name", e.g. "${proc.x.name}" for assignee variable x.
		this.addVar(NcEntityTypeUtil.getDataTitle(dataTypeCaption, varCaption), String.format("${proc.%s}", nodeAssigneeVar + ".name"), "user", optionName, fieldVars, node);
	}
}
