/*
 * Constants and localised descriptions for no-code, kept in a class that cannot be instantiated.
 * The description methods load their text from the resource on every call, so the result follows
 * the current language. The element check is a fixed set lookup.
 */
package kd.bos.nocode.constant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 无代码公共常量
 */
public class CommonConstants {

    /**
     * 无代码许可分组
     */
    public static final String LICENSE_NOCODE_GROUP_ID = "nocode";

    /**
     * 领域模型中有、无代码尚未实现的元素类型
     */
    private static final Set<String> NON_IMPL_ELEMENTS = new HashSet<>(Arrays.asList("NoCodeSignatureField", "NoCodeLocationField"));

    /**
     * 元素类型是否尚未实现（设计器中不可用）
     */
    public static boolean isNonImplElement(String elementTypeId) {
        // An exact, case-sensitive match on the type id; null gives false.
        return NON_IMPL_ELEMENTS.contains(elementTypeId);
    }

    private CommonConstants() {
        // Throws even when invoked through reflection, so no instance can exist.
        throw new IllegalStateException("CommonConstants class");
    }

    /**
     * 无代码的描述，也是无代码流程消息的标签
     */
    public static String getBosNocodeDesc() {
        return ResManager.loadKDString("无代码", "CommonConstants_0", "bos-nocode-formplugin");
    }

    /**
     * 流程参与人类型：人员
     */
    public static String getUserDesc() {
        return ResManager.loadKDString("人员", "CommonConstants_1", "bos-nocode-formplugin");
    }

    /**
     * 流程参与人类型：组织
     */
    public static String getOrgDesc() {
        return ResManager.loadKDString("组织", "CommonConstants_2", "bos-nocode-formplugin");
    }

    /**
     * 流程参与人类型：组织负责人
     */
    public static String getOrgManagerDesc() {
        return ResManager.loadKDString("组织负责人", "CommonConstants_3", "bos-nocode-formplugin");
    }

    /**
     * 流程参与人类型：流程角色
     */
    public static String getAppRoleDesc() {
        return ResManager.loadKDString("流程角色", "CommonConstants_4", "bos-nocode-formplugin");
    }
}
