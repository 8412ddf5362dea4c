/*
 * Implementations write one node's results into the shared JSON objects they are given rather than
 * returning them; WfModelSync calls both methods per node.
 */
package kd.bos.nocode.wf.designer.sync;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;

/**
 * 一类节点的同步：生成节点的变量和错误，按节点id放入结果
 *
 * @param <T> 节点类型
 */
public interface IWfModelSync<T extends NoCodeWfGraphCell> {

    void buildVariable(JSONObject variables, T node);

    void buildError(JSONObject errors, T node);
}
