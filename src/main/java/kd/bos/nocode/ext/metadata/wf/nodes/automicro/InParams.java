/*
 * A group of input parameters whose list starts empty rather than null.
 */
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组输入参数
 */
public class InParams {

    private List<InParam> params = new ArrayList<>();

    public List<InParam> getParams() {
        return params;
    }

    public void setParams(List<InParam> params) {
        this.params = params;
    }
}
