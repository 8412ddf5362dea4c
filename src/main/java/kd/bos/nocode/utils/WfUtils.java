package kd.bos.nocode.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;

/**
 * 流程变量工具类
 */
public class WfUtils {

    private WfUtils() {
        throw new IllegalStateException("WfUtils class");
    }

    /**
     * The variable of the id of the record the variable refers to: ${model.customer} gives
     * ${model.customer.id}, ${proc.Proc1.customer} gives ${proc.Proc1.customer_id}; one already of
     * an id, or a text that is no variable, is returned as it is.
     */
    public static String appendId(String var) {
        if (StringUtils.isBlank(var) || !WfConsts.varPattern.matcher(var).matches()
                || WfConsts.varModelWithIdPattern.matcher(var).matches() || WfConsts.varProcWithIdPattern.matcher(var).matches()) {
            return var;
        }
        String suffix = WfConsts.varModelPattern.matcher(var).matches() ? ".id" : "_id";
        return var.substring(0, var.length() - 1) + suffix + "}";
    }

    /**
     * Whether the text holds a variable.
     */
    public static boolean isVar(String text) {
        return text != null && WfConsts.varPattern.matcher(text).find();
    }
}
