/*
 * Single callback the designer uses during design to sync process variables and errors.
 */
package kd.bos.nocode.ext.wf.control;

import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;

/**
 * 流程设计器的同步监听：设计中请求流程变量和错误
 */
public interface WfDesignerSyncListener {

    void sync(WfDesignerMetaSyncEvent syncArgs);
}
