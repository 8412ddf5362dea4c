/*
 * Runs designer service calls from the theme, config, rules and associations fixtures and checks
 * the first argument of each client method sent back. It covers reading and setting the user theme
 * and its CSS, and the filter, list, tree, query and SVG line config. It also covers reading,
 * saving and deleting form and business rules with their error messages, plus association field
 * offers and state. firstArgs picks the first argument of each sent call, in order.
 */
package kd.bos.nocode.form.designer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.servicehelper.user.UserServiceHelper;

import org.junit.jupiter.api.Test;

import static kd.bos.nocode.form.designer.FormDesignerOpenTest.call;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.input;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.run;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.sent;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.shown;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FormDesignerServicesTest {

    private static List<Object> firstArgs(JSONArray out, String method) {
        return sent(out, method).stream().map(a -> a.get(0)).collect(Collectors.toList());
    }

    @Test
    void userThemeIsReadSetByIdOrNumberAndStyled() throws Exception {
        List<Object> themes = firstArgs(run(input("form-theme.json")), "getUserTheme");
        assertEquals(List.of("blue", "dark", "blue"), themes.subList(0, 3).stream()
                .map(t -> ((JSONObject) t).get("number")).collect(Collectors.toList()));
        // The fourth theme call lacks its themeNum parameter and gets the parse error text instead
        // of a theme.
        assertEquals("参数解析异常： 不存在参数 themeNum", themes.get(3));
        // The theme calls persist, so the theme stored for user 100 is read back after the run.
        assertEquals("blue", UserServiceHelper.getUserTheme(100L).get("number"));
        // A second run of the same fixture, read this time for its CSS.
        assertEquals(List.of(".nc{color:black}"), firstArgs(run(input("form-theme.json")), "getThemeCSS"));
    }

    @Test
    void filterListTreeQueryAndSvgLineReachTheDesigner() throws Exception {
        JSONArray out = run(input("form-config.json"));
        JSONObject look = (JSONObject) firstArgs(out, "filterItemLook").get(0);
        assertEquals("姓名", look.getJSONArray("data").getJSONObject(0).get("caption"));
        assertEquals("LEAVE01", look.getJSONObject("args").get("realFormId"));
        assertEquals(1, sent(out, "setListConfig").size());
        List<Object> trees = firstArgs(out, "setListTreeConfig");
        JSONArray stored = ((JSONObject) trees.get(0)).getJSONArray("data");
        // Referenced fields appear in the tree as options whose children are keyed field.property,
        // here cust.cname.
        assertEquals("cust.cname", stored.getJSONObject(3).getJSONObject("option").getJSONArray("children").getJSONObject(0).get("id"));
        JSONObject table = ((JSONObject) trees.get(1)).getJSONArray("data").getJSONObject(5);
        assertEquals("NoCodeRefBillTable", table.get("type"));
        // A reference table's children carry a suffix after the property, as in ctable.cname_tb1.
        assertEquals("ctable.cname_tb1", table.getJSONObject("option").getJSONArray("children").getJSONObject(0).get("id"));
        assertEquals("张三", ((JSONObject) firstArgs(out, "setQuery").get(0)).getJSONObject("data").getJSONArray("rows")
                .getJSONObject(0).get("name"));
        assertEquals(3, ((JSONObject) firstArgs(out, "getSvgLine").get(0)).getJSONArray("data").size());
    }

    @Test
    void rulesAreReadInFieldOrderSavedAndDeleted() throws Exception {
        JSONArray out = run(input("form-rules.json"));
        // bizRuleId must be the number 11 while ruleId is the string "12"; assertEquals fails if
        // either has the other type.
        assertEquals(11, ((JSONObject) firstArgs(out, "setDefValueForFormula").get(0)).get("bizRuleId"));
        assertEquals("12", ((JSONArray) firstArgs(out, "setBizRules").get(0)).getJSONObject(0).get("ruleId"));
        List<Object> order = ((JSONArray) firstArgs(out, "setFormRules").get(0)).stream()
                .map(r -> ((JSONObject) r).get("ruleName")).collect(Collectors.toList());
        assertEquals(List.of("显示客户", "隐藏开始"), order);
        List<Object> saved = firstArgs(out, "setRuleInfo");
        assertEquals("start", ((JSONObject) saved.get(0)).get("depfldkeys"));
        assertEquals("days", ((JSONObject) saved.get(1)).get("affectfldkeys"));
        // Two saves fail validation: no form was chosen to look up, and no rule name was given.
        assertEquals(List.of("请选择要查找的表单", "请输入规则名称"), shown(out, "showErrorNotification"));
        assertEquals(List.of("13"), firstArgs(out, "deleteFormRule"));
        assertEquals(List.of("12"), firstArgs(out, "deleteBizRule"));
        // The later read comes after the delete, so its result must be empty.
        JSONObject in = with(input("form-rules.json"), call("getBizRule", Map.of("formId", "LEAVE01", "fieldKey", "name")),
                call("deleteBizRule", Map.of("formId", "LEAVE01", "fieldKey", "name")),
                call("getBizRule", Map.of("formId", "LEAVE01", "fieldKey", "name")));
        assertTrue(((JSONObject) firstArgs(run(in), "setDefValueForFormula").get(1)).isEmpty());
    }

    @Test
    void ruleServiceErrorsBecomeTheirMessages() throws Exception {
        // 26 repeats of a two-character word make 52 characters, over the 50-character limit named
        // in the message.
        String longName = "规则".repeat(26);
        JSONObject in = with(input("form-rules.json"),
                call("saveFormRule", Map.of("formId", "LEAVE01", "name", longName)),
                call("saveFormRule", Map.of("formId", "LEAVE01", "name", "显示客户")),
                call("saveBizRule", Map.of("formId", "LEAVE01", "ruleInfo", "{\"valueType\":2,\"value\":{\"relationFormId\":\"NOPE\"}}")),
                call("saveBizRule", Map.of("formId", "LEAVE01", "ruleInfo", "{\"valueType\":2,\"value\":{\"relationFormId\":\"CUST01\"}}")),
                call("saveBizRule", Map.of("formId", "LEAVE01", "ruleInfo",
                        "{\"valueType\":2,\"value\":{\"relationFormId\":\"CUST01\",\"filterInfos\":[{\"value\":\"name\"}]}}")));
        // The messages follow the calls in order: a name too long, a name already used by a
        // fixture rule, a missing related form, a related form with no filter, and a filter with
        // no assigned field.
        assertEquals(List.of("规则名称最长支持50个字符", "规则名称“显示客户”已存在", "关联的表单不存在，可能已经被删除", "请录入筛选条件",
                "请录入赋值字段"), shown(run(in), "showErrorNotification"));
    }

    @Test
    void associationsOfferFreeRefFieldsAndRefuseATargetWithData() throws Exception {
        JSONArray out = run(input("form-associations.json"));
        List<Object> offers = firstArgs(out, "setAvailableAssociationFields");
        // The free reference fields cust and tags are offered, in that order.
        assertEquals(List.of("cust", "tags"), ((JSONObject) offers.get(0)).getJSONArray("data").stream()
                .map(c -> ((JSONObject) c).get("id")).collect(Collectors.toList()));
        assertEquals("tags", ((JSONObject) offers.get(1)).get("selected"));
        assertTrue(!((JSONObject) offers.get(2)).containsKey("selected"));
        List<Object> states = firstArgs(out, "updateAssociation");
        // The first association is refused because the target holds data; the next two succeed.
        assertEquals("表单内容已存在数据，无法关联", ((JSONObject) states.get(0)).get("message"));
        assertEquals(List.of("failure", "success", "success"), states.stream().map(s -> ((JSONObject) s).get("state"))
                .collect(Collectors.toList()));
        // the field-type switch sees the same row of the form's table
        JSONObject in = with(input("form-associations.json"), call("doCall", "canSwitchFieldTypes", List.of("cust", "NoCodeRefBillField")));
        // As in the fields test once a column holds data, cust may switch to no type here.
        assertEquals(List.of(), ((JSONObject) firstArgs(run(in), "setSwitchFieldTypes").get(0)).get("cust"));
    }
}
