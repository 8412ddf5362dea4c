package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;

import kd.bos.nocode.constant.WfConsts;

/**
 * <pre>
 * JSON 文本中的流程变量。流程引擎会把参数中的 ${...} 直接替换为值，值中的引号等会破坏 JSON，
 * 所以把 JSON 中的 ${proc.x} 写成 #{proc.x}，变量另作一个参数交引擎求值，由服务按 JSON 转义后填入
 * </pre>
 */
public class JsonVarHelper {

    private JsonVarHelper() {
        throw new IllegalStateException("JsonVarHelper class");
    }

    /**
     * e.g. {"a":"${proc.x}"} becomes {"a":"#{proc.x}"}.
     */
    public static String replaceProcVar2JsonVar(String json) {
        if (json == null) {
            return null;
        }
        Matcher matcher = WfConsts.varProcPattern.matcher(json);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement("#" + matcher.group().substring(1)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * The process variables of the text, each once, as a JSON array: ["${proc.x}"].
     */
    public static String extractJsonVar(String json) {
        Set<String> vars = new LinkedHashSet<>();
        Matcher matcher = WfConsts.varProcPattern.matcher(json == null ? "" : json);
        while (matcher.find()) {
            vars.add(matcher.group());
        }
        return JSON.toJSONString(vars);
    }
}
