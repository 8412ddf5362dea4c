/*
 * Maps three suffix constants to localized description texts loaded through MultiLangEnumBridge,
 * and looks up a description by constant name.
 */
package kd.bos.nocode.wf.designer.pojo;

import kd.bos.nocode.constant.MultiLangEnumBridge;

public enum HandlerFieldSuffixEnum {

    /**
     * 的直接上级
     */
    superior(new MultiLangEnumBridge("的直接上级", "HandlerFieldSuffixEnum_0", "bos-nocode-formplugin")),
    /**
     * 空
     */
    org(new MultiLangEnumBridge("", "HandlerFieldSuffixEnum_2", "bos-nocode-formplugin")),
    /**
     * 的负责人
     */
    org_manager(new MultiLangEnumBridge("的负责人", "HandlerFieldSuffixEnum_1", "bos-nocode-formplugin"));

    private final MultiLangEnumBridge bridge;

    HandlerFieldSuffixEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public String toString() {
        // Gives the constant name with a leading dollar sign, e.g. org_manager becomes
        // "$org_manager".
        return "$" + super.toString();
    }

    public String getSuffixDesc() {
        return bridge.loadKDString();
    }

    /**
     * Matches name(), ignoring case, so "SUPERIOR" finds superior but the "$"-prefixed toString()
     * form matches nothing; unknown or null input returns an empty string.
     */
    public static String getSuffixDescByConstant(String constant) {
        for (HandlerFieldSuffixEnum value : HandlerFieldSuffixEnum.values()) {
            if (value.name().equalsIgnoreCase(constant)) {
                return value.getSuffixDesc();
            }
        }
        return "";
    }
}
