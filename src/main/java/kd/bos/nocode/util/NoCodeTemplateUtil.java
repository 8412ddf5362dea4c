/*
 * Resolves the id of the app that holds form templates from its fixed number, and throws
 * RestApiException instead of returning null when that app is missing.
 */
package kd.bos.nocode.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 模板工具类
 */
public class NoCodeTemplateUtil {

    /**
     * 存放表单模板的应用
     */
    public static final String FORM_TEMPLATE_APP_NUMBER = "bos_nocode_template";

    private NoCodeTemplateUtil() {
        throw new IllegalStateException("NoCodeTemplateUtil class");
    }

    /**
     * 表单模板应用的id，应用不存在时抛出异常
     */
    public static String queryFormTemplateAppId() {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(FORM_TEMPLATE_APP_NUMBER);
        // Null means no app carries that number.
        if (appId == null) {
            throw new RestApiException(ResManager.loadKDString("表单模板应用不存在", "NoCodeTemplateUtil_0", "bos-nocode-formplugin"));
        }
        return appId;
    }
}
