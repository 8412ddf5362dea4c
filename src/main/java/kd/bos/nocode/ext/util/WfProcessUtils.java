package kd.bos.nocode.ext.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 流程工具类
 */
public class WfProcessUtils {

    private WfProcessUtils() {
        throw new IllegalStateException("WfProcessUtils class");
    }

    /**
     * 待办任务的类型描述：UserTask 是录入任务，其他是审批任务
     */
    public static String getToHandleTaskTypeDesc(String category) {
        if ("UserTask".equalsIgnoreCase(category)) {
            return ResManager.loadKDString("录入任务", "WfProcessUtils_0", "bos-nocode-formplugin");
        }
        return ResManager.loadKDString("审批任务", "WfProcessUtils_1", "bos-nocode-formplugin");
    }
}
