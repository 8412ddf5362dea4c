package kd.bos.nocode.wf;

/**
 * 无代码流程的微服务：自动微服务节点运行时由流程引擎调用，方法见
 * {@link kd.bos.nocode.constant.WfConsts.AutoServiceMethod}
 */
public interface NoCodeWfService {
}
