/*
 * Form plugin that loads a no-code detail page for a workflow process instance into an iframe, and
 * closes the form when the embedded page asks for it. afterCreateNewData reads the form's custom
 * show parameters, requires entityNumber, businessKey and procInstId, and builds one of two URL
 * shapes. It builds the user-task shape when userTaskActivityId is given, and otherwise the task
 * shape. customEvent parses the event arguments as JSON and closes the view when
 * content.CloseWindow parses as true.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NcErrorUtil;

public class NoCodeApprovalPlugin extends AbstractFormPlugin {
	private static final String IFRAMEAP = "iframeap";
	private static final String CLOSEWINDOW = "CloseWindow";
	private static final String CONTENT = "content";
	private Log logger = LogFactory.getLog(NoCodeApprovalPlugin.class);

	@Override
    public void afterCreateNewData(EventObject e) {
        // The form must have an iframe control with the key "iframeap".
        IFrame iframe = (IFrame) this.getView().getControl(IFRAMEAP);
        FormShowParameter parameter = this.getView().getFormShowParameter();
		String entityNumber = (String) parameter.getCustomParam("entityNumber");
		if (StringUtils.isBlank(entityNumber)) {
			throw new KDBizException(ResManager.loadKDString("缺少参数:entityNumber", "NoCodeApprovalPlugin_0", "bos-nocode-formplugin", new Object[] {}));
		}

		// The entity number is mapped to the real bill entity id, which serves both the app id
		// lookup and the URL's form segment.
		String formId = NcEntityTypeUtil.getRealBillEntityIdByNumber(entityNumber);
		Object businessKey = parameter.getCustomParam("businessKey");
		if (businessKey == null) {
			throw new KDBizException(ResManager.loadKDString("缺少参数:businessKey", "NoCodeApprovalPlugin_1", "bos-nocode-formplugin", new Object[] {}));
		}
		Object procInstId = parameter.getCustomParam("procInstId");
		if (procInstId == null) {
			throw new KDBizException(ResManager.loadKDString("缺少参数:procInstId", "NoCodeApprovalPlugin_2", "bos-nocode-formplugin", new Object[] {}));
		}

		// taskId is optional; when it is null the task segment of the task-shaped URL is left
		// empty.
		final Object taskId = parameter.getCustomParam("taskId");
        final String formAppId = FormMetaUtil.getAppIdByFormId(formId);
        final String pageId = this.getView().getPageId();
			
			
			final Object userTaskActivityId = parameter.getCustomParam("userTaskActivityId");
			final Object userTaskBusinessKey = parameter.getCustomParam("userTaskBusinessKey");
			final Object userTaskCurrentUserId = parameter.getCustomParam("userTaskCurrentUserId");

			// userTaskUrl stays empty unless an activity id is given, and that emptiness later
			// picks the URL shape.
			String userTaskUrl = "";
			boolean isHandled = false;
			if (userTaskActivityId != null) {
				userTaskUrl = "/" + userTaskActivityId.toString();
				if (userTaskBusinessKey != null) {
					userTaskUrl += "/" + userTaskBusinessKey.toString();
				}
				// The assignee segment uses the passed user ids when they are not blank, and
				// otherwise the request's current user. For example, activity "A1", no business
				// key and user ids "7,9" give "/A1/7,9".
				if (StringUtils.isNotBlank(userTaskCurrentUserId)) {
					userTaskUrl += "/" + userTaskCurrentUserId.toString();
				} else {
					userTaskUrl += "/" + String.valueOf(RequestContext.get().getCurrUserId());
				}

				// Only "handled", in any case, opens the page in view mode; any other value, or
				// none, gives edit mode.
				String handleState = (String) parameter.getCustomParam("handleState");
				isHandled = "handled".equalsIgnoreCase(handleState);
			}

			String url;
			// For example, app "app", form "f", business key 5, instance 8, no taskId and page "p"
			// give nocode/app/detail/f/5/view/flow/8/task//cosmic?pageId=p.
			if (StringUtils.isBlank(userTaskUrl)) {
				// nocode/{appId}/detail/{formId}/{id}/view/flow/{procInstId}/task/{taskid}/cosmic?pageId={pageId}
				url = String.format("nocode/%s/detail/%s/%s/view/flow/%s/task/%s/cosmic?pageId=%s", formAppId,
						formId, businessKey.toString(), procInstId.toString(),
						taskId == null ? "" : taskId.toString(), pageId);
			} else {
				// nocode/{appId}/detail/{formId}/{id}/{edit/view}/flow/{procInstId}/cosmic/{taskDefId}/{id}/{currUserId}?pageId={pageId}
				url = String.format("nocode/%s/detail/%s/%s/%s/flow/%s/cosmic%s?pageId=%s", formAppId, formId,
						businessKey.toString(), isHandled ? "view" : "edit", procInstId.toString(), userTaskUrl, pageId);
			}
			iframe.setSrc(url);

    }

	@Override
    public void customEvent(CustomEventArgs args) {
		// The base handling runs first, whatever the arguments hold.
		super.customEvent(args);
		JSONObject obj = null;
		// Any exception while parsing or closing is only logged at debug level, so the form simply
		// stays open.
		try {
			obj = JSONObject.parseObject(args.getEventArgs());
			logger.debug("NoCodeFlowApprovalPlugin obj:" + obj);
			// Arguments that parse to null or to an empty object are ignored.
			if (obj == null || obj.isEmpty()) {
				logger.debug("NoCodeFlowApprovalPlugin obj is null");
				return;
			}

			JSONObject contentObj = obj.getJSONObject(CONTENT);
			if (contentObj == null || contentObj.isEmpty()) {
				return;
			}
			Object closeWindow = contentObj.get(CLOSEWINDOW);
			if (StringUtils.isBlank(closeWindow)) {
				return;
			}
			// The value is cast to String and parsed with Boolean.parseBoolean, so "TRUE" closes
			// the view and any other text leaves it open.
			boolean isClose = Boolean.parseBoolean((String)closeWindow);
			if (isClose) {
				this.getView().close();
			}

		} catch (Exception e) {
			logger.debug("NoCodeFlowApprovalPlugin is error: "+ NcErrorUtil.getStackTrace(e));
		}
	}

}
