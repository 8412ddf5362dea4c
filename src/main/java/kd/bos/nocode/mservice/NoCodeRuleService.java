/*
 * Turns designer-submitted data into a bos_nocode_rule object and returns it; nothing here saves
 * it. genRule first sets the resolved form and any existing id. It then fills either business-rule
 * fields from ruleInfo or form-rule fields from name, expression and trueaction. Both paths record
 * the fields the rule reads in depfldkeys and the fields it writes in affectfldkeys. Invalid input
 * stops with KDBizException.
 */
package kd.bos.nocode.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 无代码规则服务：由设计器提交的数据生成规则（bos_nocode_rule）
 * <p>
 * 业务规则（ruletype "1"）的 ruleInfo 为 {"valueType":1,"value":"公式"}（计算公式，公式中以 ${字段标识} 引用字段，
 * valuetype "1"），或 {"valueType":2,"value":{"relationFormId":..,"filterInfos":[{"fieldKey":..,"value":本表单字段}],
 * "result":{本表单字段:关联表单字段}}}（按表单字段取值，valuetype "0"）。
 * 表单规则（ruletype "0"）有 name、expression（条件：[{"fieldKey":..}]）和 trueaction（动作：[{"fieldKeys":[..]}]）。
 */
public class NoCodeRuleService {

    private static final String RULE_ENTITY = "bos_nocode_rule";
    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";
    private static final String ERROR_CODE = "5001";
    private static final int MAX_NAME_LENGTH = 50;
    /**
     * Matches ${key} where the key is word characters or dots, and captures the key. For example,
     * ${a} + ${b.c} captures a and b.c.
     */
    private static final Pattern FIELD_REF = Pattern.compile("\\$\\{([\\w.]+)}");

    /**
     * 生成规则，带 ruleId 时为修改该规则
     *
     * @param data 设计器提交的数据：formId、ruleId，业务规则的 fieldKey、ruleInfo，表单规则的 name、expression、trueaction
     * @param type 1 业务规则，2 表单规则
     * @return 规则；业务规则没有 ruleInfo 时为null
     */
    public DynamicObject genRule(Map<String, Object> data, int type) {
        String formId = (String) data.get("formId");
        String realFormId = NcEntityTypeUtil.getRealBillEntityId(formId);
        DynamicObject rule = new DynamicObject(EntityMetadataCache.getDataEntityType(RULE_ENTITY));
        // With a blank or missing ruleId the id stays unset. With one, the id is set, and
        // genFormRule uses it to leave this rule out of its duplicate-name check.
        if (StringUtils.isNotBlank(data.get("ruleId"))) {
            rule.set("id", data.get("ruleId"));
        }
        // The resolved id is stored, so name checks and the saved rule use the same form id
        // whatever code or id the client sent.
        rule.set("formid", realFormId);
        // Any type other than 1 builds a form rule.
        if (type == 1) {
            String ruleInfo = (String) data.get("ruleInfo");
            // A blank ruleInfo returns null before any business-rule field is set.
            if (StringUtils.isBlank(ruleInfo)) {
                return null;
            }
            genBizRule(rule, JSON.parseObject(ruleInfo), (String) data.get("fieldKey"));
            // The raw ruleInfo JSON becomes the expression; genBizRule only derives the rule type,
            // value type and key lists.
            rule.set("expression", ruleInfo);
        } else {
            genFormRule(rule, data);
        }
        return rule;
    }

    private static void genBizRule(DynamicObject rule, JSONObject ruleInfo, String fieldKey) {
        rule.set("ruletype", "1");
        // getIntValue gives 0 for a missing valueType, so every value except 1 takes the
        // field-mapping path below.
        if (ruleInfo.getIntValue("valueType") == 1) {
            List<String> depKeys = new ArrayList<>();
            // A missing value becomes the text null, which holds no references, so depfldkeys ends
            // up empty.
            Matcher matcher = FIELD_REF.matcher(String.valueOf(ruleInfo.get("value")));
            while (matcher.find()) {
                depKeys.add(matcher.group(1));
            }
            rule.set("valuetype", "1");
            // Keys are joined in the order found. For example, ${price}*${qty} on field total
            // gives depfldkeys price,qty and affectfldkeys total.
            rule.set("depfldkeys", String.join(",", depKeys));
            rule.set("affectfldkeys", fieldKey);
            return;
        }
        JSONObject value = ruleInfo.getJSONObject("value");
        // A missing value object is handled the same as a missing relationFormId.
        String relationFormId = value == null ? null : value.getString("relationFormId");
        if (StringUtils.isBlank(relationFormId)) {
            throw new KDBizException("relationFormId is null");
        }
        // This check runs before the filters and result are checked, so a deleted related form
        // reports its own localized message with code 5001.
        if (!NcEntityTypeUtil.isFormExist(relationFormId)) {
            throw new KDBizException(new ErrorCode(ERROR_CODE, ResManager.loadKDString("关联的表单不存在，可能已经被删除",
                    "NoCodeRuleService_0", BOS_NOCODE_FORMPLUGIN)));
        }
        List<Map<String, Object>> filterInfos = (List<Map<String, Object>>) value.get("filterInfos");
        if (filterInfos == null || filterInfos.isEmpty()) {
            throw new KDBizException("filterInfos is null");
        }
        Map<String, Object> result = value.getJSONObject("result");
        if (result == null || result.isEmpty()) {
            throw new KDBizException("result is null");
        }
        rule.set("valuetype", "0");
        // Each filter's value, a field of this form, is a dependency, and each result key is an
        // affected field. For example, filter values f1, f1, f2 and result {g1: x, g2: y} give
        // f1,f2 and g1,g2.
        rule.set("depfldkeys", join(filterInfos.stream().map(f -> f.get("value")).collect(Collectors.toList())));
        rule.set("affectfldkeys", join(result.keySet()));
    }

    /**
     * 名称必填、不超过50个字符，且在表单的表单规则中不重复
     */
    private static void genFormRule(DynamicObject rule, Map<String, Object> data) {
        String name = (String) data.get("name");
        if (StringUtils.isBlank(name)) {
            throw new KDBizException("name is null");
        }
        // String length counts UTF-16 units, so a 50-character Chinese name passes and 51
        // characters fail.
        if (name.length() > MAX_NAME_LENGTH) {
            throw new KDBizException("name is too long");
        }
        // Looks for another form rule (ruletype 0) of the same form with the same name. The id
        // condition leaves out the rule being edited, so saving it under its own name passes.
        QFilter[] filters = new QFilter[]{new QFilter("formid", "=", rule.get("formid")), new QFilter("ruletype", "=", "0"),
                new QFilter("name", "=", name), new QFilter("id", "!=", rule.get("id"))};
        if (!QueryServiceHelper.query(RULE_ENTITY, "id", filters).isEmpty()) {
            throw new KDBizException(new ErrorCode(ERROR_CODE, ResManager.loadKDString("规则名称“%s”已存在",
                    "NoCodeRuleService_1", BOS_NOCODE_FORMPLUGIN, name)));
        }
        List<Map<String, Object>> expression = (List<Map<String, Object>>) data.get("expression");
        List<Map<String, Object>> trueAction = (List<Map<String, Object>>) data.get("trueaction");
        rule.set("ruletype", "0");
        rule.set("valuetype", "0");
        rule.set("name", name);
        rule.set("expression", JSON.toJSONString(expression));
        rule.set("trueaction", JSON.toJSONString(trueAction));
        // Each condition adds its fieldKey. Each action adds every entry of its fieldKeys list,
        // and an action without that list adds nothing.
        rule.set("depfldkeys", expression == null ? "" : join(expression.stream().map(c -> c.get("fieldKey")).collect(Collectors.toList())));
        rule.set("affectfldkeys", trueAction == null ? "" : join(trueAction.stream()
                .flatMap(a -> ((List<Object>) a.getOrDefault("fieldKeys", new ArrayList<>())).stream()).collect(Collectors.toList())));
    }

    /**
     * 不重复的非空值，以逗号连接
     */
    private static String join(Collection<?> keys) {
        // Entries failing isNotBlank are dropped, then duplicates are removed in first-seen order.
        // For example, [b, "", a, b] gives b,a.
        return keys.stream().filter(StringUtils::isNotBlank).map(Object::toString).distinct().collect(Collectors.joining(","));
    }
}
