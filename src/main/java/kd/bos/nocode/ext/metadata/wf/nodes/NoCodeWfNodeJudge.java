/*
 * Describes a condition node on a branch, holding the filter conditions edited in the designer
 * beside the expression kept for run time.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;

/**
 * 分支上的判断条件节点；expression 是保存时由条件生成的运行时表达式
 */
public class NoCodeWfNodeJudge extends NoCodeWfNode {

    private List<FilterItem> filter = new ArrayList<>();
    /**
     * Nothing in this class derives this from filter; it stays null until set.
     */
    private String expression;

    public List<FilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<FilterItem> filter) {
        this.filter = filter;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
