package kd.bos.nocode.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 无代码公共常量
 */
public class CommonConstants {

    /**
     * 无代码许可分组
     */
    public static final String LICENSE_NOCODE_GROUP_ID = "nocode";

    private CommonConstants() {
        throw new IllegalStateException("CommonConstants class");
    }

    /**
     * 无代码的描述，也是无代码流程消息的标签
     */
    public static String getBosNocodeDesc() {
        return ResManager.loadKDString("无代码", "CommonConstants_0", "bos-nocode-formplugin");
    }
}
