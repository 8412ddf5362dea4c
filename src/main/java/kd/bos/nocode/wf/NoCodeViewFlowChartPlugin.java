/*
 * Form plugin that loads the flow chart of one process instance into the form's "iframeap" iframe.
 * It requires a procInstId show parameter and looks up the process definition from that instance.
 * It then builds the page URL from the app of the definition's entity, the definition's model id
 * and the instance id.
 */
package kd.bos.nocode.wf;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;

public class NoCodeViewFlowChartPlugin extends AbstractFormPlugin {

	private static final String IFRAMEAP = "iframeap";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		IFrame iframe = (IFrame) this.getView().getControl(IFRAMEAP);
        FormShowParameter parameter = this.getView().getFormShowParameter();
		Object procInstId = parameter.getCustomParam("procInstId");
		if (procInstId == null) {
			throw new KDBizException(ResManager.loadKDString("缺少参数:procInstId", "NoCodeViewFlowChartPlugin_0", "bos-nocode-formplugin", new Object[] {}));
		}

		// The process definition is looked up by the process instance, whose id must parse as a
		// long.
		long lWfProcInstId = Long.parseLong(procInstId.toString());
		// If no definition is found, the error message has the instance id appended to it.
		ProcessDefinitionInfo procDefInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(lWfProcInstId);
		if (procDefInfo == null) {
			throw new KDBizException(ResManager.loadKDString("流程定义获取失败:", "NoCodeViewFlowChartPlugin_1", "bos-nocode-formplugin", new Object[] {}) + procInstId.toString());
		}
		Long modelId = procDefInfo.getModelId();
		String entityId = procDefInfo.getEntityId();

		// The app id comes from the definition's entity, not from any show parameter.
		String appId = FormMetaUtil.getAppIdByFormId(entityId);

		// For example, app "app", model 12 and instance "34" give nocode/app/flow/12/34/cosmic.
		String url = String.format("nocode/%s/flow/%s/%s/cosmic", appId, modelId, procInstId.toString());
		iframe.setSrc(url);
	}
}
