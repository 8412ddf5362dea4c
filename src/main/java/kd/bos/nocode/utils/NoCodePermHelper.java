package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/**
 * 无代码权限工具类
 */
public class NoCodePermHelper {

    private NoCodePermHelper() {
        throw new IllegalStateException("NoCodePermHelper class");
    }

    /**
     * 校验当前用户能否管理应用，不能时抛出业务异常
     *
     * @param appId 应用id
     */
    public static void verifyManage(String appId) {
        if (!NoCodePermissionServiceHelper.isAppManager(RequestContext.get().getCurrUserId(), appId)) {
            throw new KDBizException(ResManager.loadKDString("您没有该应用的管理权限", "NoCodePermHelper_0", "bos-nocode-formplugin"));
        }
    }

    /**
     * 当前用户在表单上是否有该功能权限，应用管理员拥有应用内表单的全部权限
     *
     * @param permItem     权限项
     * @param entityNumber 表单编码
     * @return 有权限返回true
     */
    public static boolean checkFuncPermInNoCode(FuncPermItemEnum permItem, String entityNumber) {
        long userId = RequestContext.get().getCurrUserId();
        return NoCodePermissionServiceHelper.isAppManager(userId, FormMetaUtil.getAppIdByFormNumber(entityNumber))
                || NoCodePermissionServiceHelper.hasFuncPermission(userId, entityNumber, permItem.name());
    }

    /**
     * 角色的显示名称：多语言存储的名称（如 {"zh_CN":"经理"}）取当前语言的值，取不到时取第一个值，其他名称原样返回
     *
     * @param roleName 角色名称
     * @return 显示名称
     */
    public static String getRoleName(String roleName) {
        if (StringUtils.isBlank(roleName) || !roleName.trim().startsWith("{")) {
            return roleName;
        }
        JSONObject names = JSON.parseObject(roleName);
        String name = names.getString(Lang.get().name());
        if (StringUtils.isBlank(name) && !names.isEmpty()) {
            name = names.getString(names.keySet().iterator().next());
        }
        return name;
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
