/*
 * Base of the nodes that call a service, holding which service to call, groups of input
 * parameters, and the output parameters that become the node's result variables. Each starts
 * non-null, as an empty AutoService or an empty list. Subclasses and callers can therefore read
 * them before any setter runs.
 */
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

/**
 * 自动微服务节点：运行时调用一个服务，结果以输出参数放入节点的执行结果变量
 */
public class NoCodeWfNodeAutoMicroSrv extends NoCodeWfNode {

    private AutoService autoService = new AutoService();
    private List<InParams> inParams = new ArrayList<>();
    private List<OutParam> outParams = new ArrayList<>();

    public AutoService getAutoService() {
        return autoService;
    }

    public void setAutoService(AutoService autoService) {
        this.autoService = autoService;
    }

    public List<InParams> getInParams() {
        return inParams;
    }

    public void setInParams(List<InParams> inParams) {
        this.inParams = inParams;
    }

    public List<OutParam> getOutParams() {
        return outParams;
    }

    public void setOutParams(List<OutParam> outParams) {
        this.outParams = outParams;
    }
}
