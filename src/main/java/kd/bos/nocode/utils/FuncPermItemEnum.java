package kd.bos.nocode.utils;

/**
 * 无代码表单的功能权限项
 */
public enum FuncPermItemEnum {
    /**
     * 录入
     */
    input
}
