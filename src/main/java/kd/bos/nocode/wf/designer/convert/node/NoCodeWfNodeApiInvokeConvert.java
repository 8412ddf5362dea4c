/*
 * Turns an API-call workflow node into the automatic micro-service form that the workflow runs,
 * through overrides of the base convert hooks. The display copy gets the request and auth
 * settings. The input side packs every HTTP, auth and runtime setting into one group of named
 * string parameters. The output side declares what later nodes can read: a basic-auth token, a
 * record set for multi-record queries, or one field per usable response setting. Last, the service
 * method is pointed at the API-invoke entry.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.ParameterSetting;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParam;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParams;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.utils.JsonVarHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

public class NoCodeWfNodeApiInvokeConvert extends WfModelAutoMicroServiceConvert<NoCodeWfNodeApiInvoke> {

	public NoCodeWfNodeApiInvokeConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
		super(ctx, ncMetaData);
	}

	@Override
	protected boolean convertTo_disp(NoCodeWfNodeApiInvoke node, NoCodeWfNodeApiInvoke disp) {

		disp.setMethod(node.getMethod());
		disp.setApiMode(node.getApiMode());
		disp.setAuthMode(node.getAuthMode());
		disp.setSslAuth(node.isSslAuth());
		disp.setQueryNumber(node.getQueryNumber());
		disp.setTimeout(node.getTimeout());
        disp.setTokenTimeout(node.getTokenTimeout());

		return true;
	}

	@Override
	protected boolean isNeedPublishNewVersion(NoCodeWfNodeApiInvoke node, NoCodeWfNodeApiInvoke oldNode) {

		return !Objects.equals(node, oldNode);
	}

	@Override
	protected void genInParams(NoCodeWfNodeApiInvoke node, NoCodeWfNodeApiInvoke oldNode) {
		List<InParams> result = node.getInParams();

		InParams inParams = new InParams();
		List<InParam> params = new ArrayList<>(10);
		InParam methodParam = new InParam();
		methodParam.setNumber("method");
		methodParam.setValue(node.getMethod());
		params.add(methodParam);

		InParam urlParam = new InParam();
		urlParam.setNumber("url");
		urlParam.setValue(node.getUrl());
		params.add(urlParam);

		InParam sslAuthParam = new InParam();
		sslAuthParam.setNumber("sslAuth");
		sslAuthParam.setValue(String.valueOf(node.isSslAuth()));
		params.add(sslAuthParam);

		// The header is serialized to JSON once and used twice. One copy has process-variable
		// references rewritten into JSON-variable form. The other is the list of JSON variables
		// extracted from the same text, so the runtime receives both the template and the
		// variables to fill it.
		String requestHeaderStr = SerializationUtils.toJsonString(node.getRequestHeader());
		InParam requestHeaderParam = new InParam();
		requestHeaderParam.setNumber("requestHeader");
		requestHeaderParam.setValue(JsonVarHelper.replaceProcVar2JsonVar(requestHeaderStr));
		params.add(requestHeaderParam);

		InParam requestHeaderJsonVarParam = new InParam();
		requestHeaderJsonVarParam.setNumber("requestHeaderJsonVar");
		requestHeaderJsonVarParam.setValue(JsonVarHelper.extractJsonVar(requestHeaderStr));
		params.add(requestHeaderJsonVarParam);


		// The body follows the same two-parameter pattern as the header, using the body's own
		// serialized JSON.
		String requestBodyStr = SerializationUtils.toJsonString(node.getRequestBody());
		InParam requestBodyParam = new InParam();
		requestBodyParam.setNumber("requestBody");
		requestBodyParam.setValue(JsonVarHelper.replaceProcVar2JsonVar(requestBodyStr));
		params.add(requestBodyParam);

		InParam requestBodyJsonVarParam = new InParam();
		requestBodyJsonVarParam.setNumber("requestBodyJsonVar");
		requestBodyJsonVarParam.setValue(JsonVarHelper.extractJsonVar(requestBodyStr));
		params.add(requestBodyJsonVarParam);

		InParam queryNumberParam = new InParam();
		queryNumberParam.setNumber("queryNumber");
		queryNumberParam.setValue(node.getQueryNumber());
		params.add(queryNumberParam);
		
		InParam topNumberParam = new InParam();
		topNumberParam.setNumber("topNumber");
		topNumberParam.setValue(String.valueOf(node.getTopNumber()));
		params.add(topNumberParam);

		InParam multiArgNameParam = new InParam();
		multiArgNameParam.setNumber("multiArgName");
		multiArgNameParam.setValue(node.getMultiArgName());
		params.add(multiArgNameParam);

		InParam timeoutParam = new InParam();
		timeoutParam.setNumber("timeout");
		timeoutParam.setValue(String.valueOf(node.getTimeout()));
		params.add(timeoutParam);

		InParam tokenTimeoutParam = new InParam();
		tokenTimeoutParam.setNumber("tokenTimeout");
		tokenTimeoutParam.setValue(String.valueOf(node.getTokenTimeout()));
		params.add(tokenTimeoutParam);

		InParam terminateFlowParam = new InParam();
		terminateFlowParam.setNumber("terminateFlow");
		terminateFlowParam.setValue(String.valueOf(node.isTerminateFlow()));
		params.add(terminateFlowParam);

		InParam responseParam = new InParam();
		responseParam.setNumber("responseParams");
		
		// The response settings travel as one JSON string, the same list that genOutParams reads
		// to declare output fields.
		responseParam.setValue(SerializationUtils.toJsonString(node.getResponseParamsBase62()));
		params.add(responseParam);
		
		InParam usernameParam = new InParam();
		usernameParam.setNumber("username");
		usernameParam.setValue(node.getUsername());
		params.add(usernameParam);

		InParam passwordParam = new InParam();
		passwordParam.setNumber("password");
		passwordParam.setValue(node.getPassword());
		params.add(passwordParam);
		
		InParam accessTokenUrl = new InParam();
		accessTokenUrl.setNumber("accessTokenUrl");
		accessTokenUrl.setValue(node.getAccessTokenUrl());
		params.add(accessTokenUrl);
		InParam apiMode = new InParam();
		apiMode.setNumber("apiMode");
		apiMode.setValue(node.getApiMode());
		params.add(apiMode);
		
		
		InParam authMode = new InParam();
		authMode.setNumber("authMode");
		authMode.setValue(node.getAuthMode());
		params.add(authMode);
		
		InParam entityNumberParam = new InParam();
		entityNumberParam.setNumber("entityNumber");
		// These are runtime expressions, not values. For example this one is the literal text
		// "${execution.entityNumber}", which is resolved per execution. In contrast, appId below
		// is fixed at conversion time from the designer context.
		entityNumberParam.setValue(String.format("${execution.%s}", "entityNumber"));
		params.add(entityNumberParam);

		InParam businessKeyParam = new InParam();
		businessKeyParam.setNumber("businessKey");
		businessKeyParam.setValue(String.format("${execution.%s}", "businessKey"));
		params.add(businessKeyParam);
		
		
		InParam appIdParam = new InParam();
		appIdParam.setNumber("appId");
		appIdParam.setValue(ctx.getAppId());
		params.add(appIdParam);
        
        InParam procInstId = new InParam();
        procInstId.setNumber("procInstId");
        procInstId.setValue(String.format("${execution.%s}", "procInstId"));
        params.add(procInstId);
		
		
		inParams.setParams(params);
		result.add(inParams);

	}

	@Override
	protected void genOutParams(NoCodeWfNodeApiInvoke node, NoCodeWfNodeApiInvoke oldNode) {
		List<OutParam> outParams = node.getOutParams();
		if (WfProcessUtils.isBasicAuthNode(node))
		{
		    //基础认证不允许设置参数
		    OutParam basicAuthTokenParam = new OutParam();
		    basicAuthTokenParam.setName(ResManager.loadKDString("基本认证凭证", "NoCodeWfNodeApiInvokeConvert_0", "bos-nocode-formplugin"));
	        basicAuthTokenParam.setNumber("BASIC_AUTH_TOKEN");
	        basicAuthTokenParam.setType("text");
	        outParams.add(basicAuthTokenParam);
		}else {
            // The query mode is matched against the multi constant's string ignoring case, so any
            // casing of that text selects the record-set branch.
            if (WfConsts.ApiQueryNumberEnum.multi.toString().equalsIgnoreCase(node.getQueryNumber())){
                OutParam apiDataSetParam = new OutParam();
                apiDataSetParam.setName("返回的记录");
                apiDataSetParam.setNumber("QueryDataSet");
                apiDataSetParam.setType("refbill");
                // The option map is taken from the parameter and filled in place, setting api true
                // and canJudge false on the record-set output.
                Map<String, Object> dataSetParamOption = apiDataSetParam.getOption();
                dataSetParamOption.put("api", Boolean.TRUE);
                dataSetParamOption.put("canJudge", Boolean.FALSE);
                outParams.add(apiDataSetParam);

                // The base helper receives the record-set parameter it belongs to, and its result
                // is added directly after that parameter.
                outParams.add(addRefBillIdOutParam(apiDataSetParam,Boolean.TRUE));
                OutParam billEntityIdParam = new OutParam();
                billEntityIdParam.setName(ResManager.loadKDString("关联表单ID", "NoCodeWfNodeApiInvokeConvert_1", "bos-nocode-formplugin"));
                billEntityIdParam.setNumber("billEntityId");
                billEntityIdParam.setType("text");
                // The entity id is declared with visible set to false.
                billEntityIdParam.getOption().put("visible",false);
                outParams.add(billEntityIdParam);
            }else{
                List<ParameterSetting> responseParams = node.getResponseParamsBase62();
                OutParam apiRootParam = new OutParam();
                apiRootParam.setName("id");
                apiRootParam.setNumber("id");
                apiRootParam.setType("pk");
                // ownerFormId ties the key and each response field to this node's id.
                apiRootParam.getOption().put("ownerFormId", node.getId());
                apiRootParam.getOption().put("canJudge", Boolean.TRUE);
                apiRootParam.getOption().put("cannotSelect", Boolean.TRUE);
                outParams.add(apiRootParam);
                for (ParameterSetting responseParam : responseParams)
                {
                    // A setting missing any one of field name, response type, field type or name
                    // is skipped. For example, one with a name but no field type yields no output.
                    if(StringUtils.isEmpty(responseParam.getFieldName())||
                            StringUtils.isEmpty(responseParam.getResponseType())||StringUtils.isEmpty(responseParam.getFieldType())
                            ||StringUtils.isEmpty(responseParam.getName())) {
                        continue;
                    }
                    OutParam outParam = new OutParam();
                    outParam.setName(responseParam.getFieldName());
                    outParam.setType(responseParam.getFieldType());
                    // The output number comes from getName, while the display name comes from
                    // getFieldName.
                    outParam.setNumber(responseParam.getName());
                    outParam.getOption().put("ownerFormId", node.getId());
                    // Any type equal to "Date" in any casing also gets formatType "0".
                    if("Date".equalsIgnoreCase(outParam.getType())) {
                        outParam.getOption().put("formatType", "0");
                    }
                    outParams.add(outParam);
                }
            }

            OutParam requestStatusParam = new OutParam();
            requestStatusParam.setName(ResManager.loadKDString("响应状态", "NoCodeWfNodeApiInvokeConvert_2", "bos-nocode-formplugin"));
            requestStatusParam.setNumber("RequestStatus");
            requestStatusParam.setType("combo");
            // The status combo offers exactly the two items built by getItems.
            requestStatusParam.getOption().put("valueItems", getItems());
            requestStatusParam.getOption().put("isResult", true);
            outParams.add(requestStatusParam);
            
            OutParam statusCodeParam = new OutParam();
            statusCodeParam.setName(ResManager.loadKDString("状态码", "NoCodeWfNodeApiInvokeConvert_3", "bos-nocode-formplugin"));
            statusCodeParam.setNumber("StatusCode");
            statusCodeParam.setType("text");
            outParams.add(statusCodeParam);
        }
	}

	
	/**
	 * Builds two items, success then fail. Each uses the status enum's getName for both the shown
	 * name and the stored value, so the stored value equals the text.
	 */
	public static List<ValueMapItem> getItems() {
		List<ValueMapItem> items = new ArrayList<>(2);

		ValueMapItem successItem = new ValueMapItem();
		successItem.setName(new LocaleString(WfConsts.RequestStatus.SUCCESS.getName()));
		successItem.setValue(WfConsts.RequestStatus.SUCCESS.getName());
		items.add(successItem);

		ValueMapItem failItem = new ValueMapItem();
		failItem.setName(new LocaleString(WfConsts.RequestStatus.FAIL.getName()));
		failItem.setValue(WfConsts.RequestStatus.FAIL.getName());
		items.add(failItem);

		return items;
	}

	@Override
	protected void genAutoService(NoCodeWfNodeApiInvoke node, NoCodeWfNodeApiInvoke oldNode) {
		super.genAutoService(node, oldNode);

		AutoService autoService = node.getAutoService();
		autoService.setMethodName(WfConsts.AutoServiceMethod.invokeApi.toString());
	}

	@Override
	protected NoCodeWfNodeApiInvoke convertTo_CreateNode() {
		return new NoCodeWfNodeApiInvoke();
	}

}
