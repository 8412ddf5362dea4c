/*
 * Builds the designer's process variables and validation errors for a workflow node that invokes
 * an HTTP API. genVars turns each non-empty macro item into a variable `${proc.<macro
 * number>.<item number>}`. For the QueryDataSet item, it first attaches one child variable per
 * response parameter, tied to the billEntityId item's variable. genErrors runs the static property
 * checks, which are also callable alone through checkProperties, and then checks the expressions
 * in fields that may hold variables. Every error goes into the caller's array as a JSON object
 * with type, msg and prop. A parameter list yields at most one grouped error whose msg maps each
 * parameter id to that parameter's own errors.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.MultiRefBillInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParameterSetting;
import kd.bos.nocode.ext.metadata.wf.info.RequestBody;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class NoCodeWfNodeApiInvokeSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeApiInvoke> {

    public NoCodeWfNodeApiInvokeSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genVars(NoCodeWfNodeApiInvoke node, JSONArray fieldVars) {
        super.genVars(node, fieldVars);
        // Without a macro for the node, only the variables added by super.genVars remain.
        NodeMacro macro = getMacroByNode(node);
        if (Objects.isNull(macro)) {
            return;
        }
        List<MacroItem> items = macro.getItems();
        for (MacroItem item : items) {
            if (isEmptyMacroItem(item)) {
                continue;
            }
            // The out param whose number matches the item number, ignoring case, supplies the
            // option map, and the first match wins. When none matches, a fresh empty map is used,
            // so expendChildren and addVar still get a writable map.
            Map<String, Object> option = node.getOutParams()
                    .stream()
                    .filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber()))
                    .map(OutParam::getOption)
                    .findFirst()
                    .orElseGet(HashMap::new);
            // For example, macro number "m1" and item number "code" give "${proc.m1.code}".
            String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
            // Only the QueryDataSet item, matched ignoring case, gets children. If the items hold
            // no billEntityId entry, the children are encoded with an empty form id.
            if ("QueryDataSet".equalsIgnoreCase(item.getNumber())) {
                String billEntityIdVarValue = getBillEntityIdVarValue(macro, items);
                expendChildren(option, node.getResponseParamsBase62(), billEntityIdVarValue, value, false);
            }
            String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
            addVar(NcEntityTypeUtil.getDataTitle(dataTypeCaption, item.getName()), value, item.getDataType(), option, fieldVars, node);
        }
    }


    /**
     * Returns the variable expression of the first non-empty item numbered billEntityId, ignoring
     * case, in the same `${proc.<macro>.<item>}` form. Returns the empty string when there is
     * none.
     */
    private String getBillEntityIdVarValue(NodeMacro macro, List<MacroItem> items) {
        String value = "";
        for (MacroItem item : items) {
            if (isEmptyMacroItem(item)) {
                continue;
            }
            if (!item.getNumber().equalsIgnoreCase("billEntityId")) {
                continue;
            }
            value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
            break;
        }
        return value;
    }


    /**
     * 展开子字段
     */
    private void expendChildren(Map<String, Object> option, List<ParameterSetting> responseParams, String formId, String value, boolean expendOnlyInExp) {
        // Each response parameter becomes a child whose title is its type caption followed by its
        // field name. Its value packs the form id, the parameter name and the parent variable
        // through MultiRefBillInfo. An empty response list still sets an empty children array.
        JSONArray fieldVars = new JSONArray(responseParams.size());
        for (ParameterSetting responseParam : responseParams) {
            JSONObject fieldVar = new JSONObject();
            fieldVar.put("title", String.format("%s%s", NcEntityTypeUtil.getDataTypeCaption(responseParam.getFieldType(), new HashMap<>()), responseParam.getFieldName()));
            fieldVar.put("value", MultiRefBillInfo.encodeMultiRefBillInfo(new MultiRefBillInfo(formId, responseParam.getName(), value)));
            fieldVar.put("type", responseParam.getFieldType());
            fieldVar.put("option", new HashMap(16));
            fieldVars.add(fieldVar);
        }
        // Any children already in the option map are replaced. isMulti and cannotAssign are always
        // set, but expendOnlyInExp is set only when the flag is true.
        option.put("children", fieldVars);
        option.put("isMulti", true);
        option.put("cannotAssign", true);
        if (expendOnlyInExp) {
            option.put("expendOnlyInExp", true);
        }
    }


    @Override
    protected void genErrors(NoCodeWfNodeApiInvoke node, JSONArray errors) {
        // Passing false means response parameters are validated as well, unlike the test-API path.
        checkProperties(node, errors, false);
        checkVarProperties(node, errors);

    }

    /**
     * With basic auth only username and password are checked, and the method returns early. The
     * URL, headers and body are then skipped.
     */
    private void checkVarProperties(NoCodeWfNodeApiInvoke node, JSONArray errors) {
        // username / password
        if (WfProcessUtils.isBasicAuthNode(node)) {
            super.checkExpressionErrors(node.getUsername(), errors, node, "username");
            super.checkExpressionErrors(node.getPassword(), errors, node, "password");
            return;
        }
        // url
        if (WfProcessUtils.isOAuth2Node(node)) {
            super.checkExpressionErrors(node.getAccessTokenUrl(), errors, node, "accessTokenUrl");
        } else {
            super.checkExpressionErrors(node.getUrl(), errors, node, "url");
        }
        // requestHeader
        for (ParameterSetting requestParam : node.getRequestHeader()) {
            if (StringUtils.isNotEmpty(requestParam.getValue())) {
                // Header scanning stops at the first value for which checkExpressionErrors returns
                // true, so later headers are not checked. Empty values are skipped.
                boolean checkRet = super.checkExpressionErrors(requestParam.getValue(), errors, node, "requestHeader");
                if (checkRet) {
                    break;
                }
            }
        }
        // Any enctype other than formData, ignoring case, takes the json branch, and that includes
        // a null enctype.
        RequestBody requestBody = node.getRequestBody();
        // formData
        if ("formData".equalsIgnoreCase(requestBody.getEnctype())) {
            List<ParameterSetting> formData = requestBody.getFormData();
            for (ParameterSetting requestParam : formData) {
                if (StringUtils.isNotEmpty(requestParam.getValue())) {
                    boolean checkRet = super.checkExpressionErrors(requestParam.getValue(), errors, node, "requestBody");
                    if (checkRet) {
                        break;
                    }
                }
            }
        } else {
            // json
            super.checkExpressionErrors(requestBody.getJson(), errors, node, "requestBody");
        }

    }

    /**
     * Being static and public, it runs without an instance. When fromTestApi is true, response
     * parameters are not checked. For a basic-auth node only name, username and password are
     * required. URL, header and body checks are skipped because of the early return.
     */
    public static void checkProperties(NoCodeWfNodeApiInvoke node, JSONArray errors, boolean fromTestApi) {

        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", ResManager.loadKDString("名称", "NoCodeWfNodeApiInvokeSync_0", "bos-nocode-formplugin", new Object[0]), errors);
        }
        if (WfProcessUtils.isBasicAuthNode(node)) {
            if (StringUtils.isBlank(node.getUsername())) {
                addRequiredErr("username", ResManager.loadKDString("用户名", "NoCodeWfNodeApiInvokeSync_1", "bos-nocode-formplugin", new Object[0]), errors);
            }
            if (StringUtils.isBlank(node.getPassword())) {
                addRequiredErr("password", ResManager.loadKDString("密码", "NoCodeWfNodeApiInvokeSync_2", "bos-nocode-formplugin", new Object[0]), errors);
            }
            return;
        }

        if (WfProcessUtils.isOAuth2Node(node)) {
            if (StringUtils.isBlank(node.getAccessTokenUrl())) {
                addRequiredErr("accessTokenUrl", "Access Token URL", errors);
            } else {
                // Format is checked only once the value is known to be non-blank, so an empty URL
                // yields just the required error.
                checkUrlValid(node.getAccessTokenUrl(), "accessTokenUrl", "Access Token URL", errors);
            }
        } else {
            if (StringUtils.isBlank(node.getUrl())) {
                addRequiredErr("url", ResManager.loadKDString("API的URL", "NoCodeWfNodeApiInvokeSync_3", "bos-nocode-formplugin", new Object[0]), errors);
            } else {
                checkUrlValid(node.getUrl(), "url", ResManager.loadKDString("API的URL", "NoCodeWfNodeApiInvokeSync_3", "bos-nocode-formplugin", new Object[0]), errors);
            }
        }
        checkRequestHeader(node.getRequestHeader(), errors);
        checkRequestBody(node.getRequestBody(), errors);
        if (!fromTestApi) {
            checkResponseParams(node.getResponseParams(), errors);
        }
    }

    /**
     * Only formData lists are validated, and each entry needs a name and a value. A json body may
     * be blank, and other enctypes produce no error.
     */
    private static void checkRequestBody(RequestBody requestBody, JSONArray errors) {
        String enctype = requestBody.getEnctype();
        if ("formData".equalsIgnoreCase(enctype)) {
            List<ParameterSetting> formData = requestBody.getFormData();
            checkParameterSettings(formData, "requestBody", errors, false);
        } else if ("json".equalsIgnoreCase(enctype)) {
            String json = requestBody.getJson();
            if (StringUtils.isBlank(json)) {
                // json正文可以为空
            }
        }
    }

    private static void checkUrlValid(String url, String prop, String propName, JSONArray errors) {
        // Values recognised as variables skip the format check, since they resolve only at run
        // time.
        if (WfUtils.isVar(url)) {
            return;
        }
        Pattern pattern = Pattern.compile("^(https?://)([^/:]+)(:([0-9]{1,5}))?(/.*)?(\\?.*)?$");
        if (!pattern.matcher(url).matches()) {
            JSONObject err = new JSONObject();
            err.put("type", "error");
            err.put("msg", String.format("%s%s", propName, ResManager.loadKDString("不合法", "NoCodeWfNodeApiInvokeSync_4", "bos-nocode-formplugin", new Object[0])));
            err.put("prop", prop);
            errors.add(err);
        }
    }


    private static void checkRequestHeader(List<ParameterSetting> requestHeader, JSONArray errors) {
        checkParameterSettings(requestHeader, "requestHeader", errors, false);
    }

    private static void checkParameterSettings(List<ParameterSetting> parameterSettings, String prop, JSONArray errors, boolean isResponseParam) {
        // Counts each non-null name across the whole list. This count is what marks every member
        // of a duplicate group, not just the second one.
        Map<String, Long> name2Count = parameterSettings.stream()
                .map(ParameterSetting::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        JSONObject msg = new JSONObject();
        for (ParameterSetting parameterSetting : parameterSettings) {
            JSONArray errs = new JSONArray();
            genErrors2ParameterSetting(parameterSetting, errs, isResponseParam, name2Count);
            if (CollectionUtils.isNotEmpty(errs)) {
                // Errors are keyed by parameter id, so two parameters with the same id keep only
                // the later list.
                msg.put(parameterSetting.getId(), errs);
            }
        }
        // When every parameter passes, nothing is added.
        if (MapUtils.isEmpty(msg)) {
            return;
        }
        JSONObject settingErr = new JSONObject();
        settingErr.put("type", "error");
        settingErr.put("msg", msg);
        settingErr.put("prop", prop);

        errors.add(settingErr);
    }

    private static void genErrors2ParameterSetting(ParameterSetting parameterSetting, JSONArray errs, boolean isResponseParam, Map<String, Long> name2Count) {
        String name = parameterSetting.getName();
        if (StringUtils.isBlank(name)) {
            addRequiredErr("name", ResManager.loadKDString("参数名", "NoCodeWfNodeApiInvokeSync_5", "bos-nocode-formplugin", new Object[0]), errs);
        }
        if (StringUtils.isNotBlank(name)) {
            // The lookup cannot miss here, because a non-blank name is non-null and so was
            // counted. Two parameters both named "token" have count 2, and each gets the duplicate
            // error.
            if (name2Count.get(name) > 1) {
                JSONObject err = new JSONObject();
                err.put("type", "error");
                err.put("msg", ResManager.loadKDString("参数名不能重复", "NoCodeWfNodeApiInvokeSync_6", "bos-nocode-formplugin", new Object[0]));
                err.put("prop", "name");
                errs.add(err);
            }
        }
        // Response parameters need a variable name, variable type and response type. Request
        // header and form parameters need a value instead.
        if (isResponseParam) {
            if (StringUtils.isBlank(parameterSetting.getFieldName())) {
                addRequiredErr("fieldName", ResManager.loadKDString("变量名称", "NoCodeWfNodeApiInvokeSync_7", "bos-nocode-formplugin", new Object[0]), errs);
            }
            if (StringUtils.isBlank(parameterSetting.getFieldType())) {
                addRequiredErr("fieldType", ResManager.loadKDString("变量类型", "NoCodeWfNodeApiInvokeSync_8", "bos-nocode-formplugin", new Object[0]), errs);
            }
            if (StringUtils.isBlank(parameterSetting.getResponseType())) {
                addRequiredErr("responseType", ResManager.loadKDString("响应类型", "NoCodeWfNodeApiInvokeSync_9", "bos-nocode-formplugin", new Object[0]), errs);
            }
        } else {
            if (StringUtils.isBlank(parameterSetting.getValue())) {
                addRequiredErr("value", ResManager.loadKDString("参数值", "NoCodeWfNodeApiInvokeSync_10", "bos-nocode-formplugin", new Object[0]), errs);
            }
        }
    }


    /**
     * The true flag switches the per-parameter checks to the response-parameter rules.
     */
    private static void checkResponseParams(List<ParameterSetting> responseParams, JSONArray errors) {
        checkParameterSettings(responseParams, "responseParams", errors, true);
    }
}
