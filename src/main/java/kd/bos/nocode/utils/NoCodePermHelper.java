package kd.bos.nocode.utils;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 无代码权限工具类
 */
public class NoCodePermHelper {

    private NoCodePermHelper() {
        throw new IllegalStateException("NoCodePermHelper class");
    }

    /**
     * Whether the app may use the form: a form of the app itself or of the platform (of no app). A
     * form id may name its app, "&lt;appId&gt;.&lt;formId&gt;"; a blank or unknown form is left to
     * the existence checks.
     */
    public static boolean checkPublishEnt(String appId, String formId) {
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(formId)) {
            return true;
        }
        String formAppId = FormMetaUtil.getAppIdByFormId(formId.substring(formId.lastIndexOf('.') + 1));
        return StringUtils.isBlank(formAppId) || formAppId.equals(appId);
    }
}
