/*
 * Describes a calculation node: an automatic micro-service node that adds a list of calculation
 * settings to the service and parameters it inherits.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.info.CalcSettingItem;

/**
 * 运算节点
 */
public class NoCodeWfNodeCalculate extends NoCodeWfNodeAutoMicroSrv {

    /**
     * Empty rather than null until a setter replaces it.
     */
    private List<CalcSettingItem> setting = new ArrayList<>();

    public List<CalcSettingItem> getSetting() {
        return setting;
    }

    public void setSetting(List<CalcSettingItem> setting) {
        this.setting = setting;
    }
}
