/*
 * The text is resolved on each call of `loadKDString`, not when the bridge is built, so enum
 * constants holding one show the language current at call time.
 */
package kd.bos.nocode.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：保存默认文本和资源标识，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, project);
    }
}
