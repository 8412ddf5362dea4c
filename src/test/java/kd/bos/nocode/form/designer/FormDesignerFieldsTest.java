/*
 * Runs the form designer on the form-fields.json fixture through the FormDesignerOpenTest helpers
 * and checks what it sends back. That covers referenced fields for property editors, the
 * form-missing notification, the reference tree and data, input-form paths, trigger processes and
 * input content, and which types each field may switch to. switchTypes asks canSwitchFieldTypes
 * about five fields after appending SQL to the seed, so a test can fill their columns before the
 * check.
 */
package kd.bos.nocode.form.designer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static kd.bos.nocode.form.designer.FormDesignerOpenTest.call;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.input;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.run;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.sent;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.shown;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FormDesignerFieldsTest {

    /**
     * A flat list read in key and type pairs: name, days, start, cust and item, where item has the
     * same declared type as name.
     */
    private static final List<String> KEYS_AND_TYPES = List.of("name", "NoCodeTextField", "days", "NoCodeDecimalField",
            "start", "NoCodeDateField", "cust", "NoCodeRefBillField", "item", "NoCodeTextField");

    /**
     * Returns the first object of the first setSwitchFieldTypes sent, mapping each field key to
     * the list of types it may switch to.
     */
    private static Map<String, Object> switchTypes(String... sql) throws Exception {
        JSONObject in = with(input("form-fields.json"), call("doCall", "canSwitchFieldTypes", KEYS_AND_TYPES));
        in.getJSONObject("seed").getJSONArray("sql").addAll(List.of(sql));
        return sent(run(in), "setSwitchFieldTypes").get(0).getJSONObject(0);
    }

    @Test
    void propertyEditorsListTheReferencedFieldsAndTheInputForms() throws Exception {
        JSONArray out = run(input("form-fields.json"));
        List<Object> keys = sent(out, "setRefPropDisp").get(0).getJSONArray(0).stream().map(p -> ((JSONObject) p).get("properyKey"))
                .collect(Collectors.toList());
        assertEquals(List.of("days", "start", "cust", "tags", "creator", "createtime", "modifier", "modifytime"), keys);
        assertEquals("表单不存在，可能已经被删除", shown(out, "showErrorNotification").get(0));
        assertEquals("CUST01", sent(out, "setRefBillTreeData").get(0).getJSONObject(0).getJSONArray("children").getJSONObject(1).get("value"));
        assertEquals(1, sent(out, "setRefBillData").get(0).getJSONObject(0).get("totalCount"));
        JSONObject app = sent(out, "setInputForm").get(0).getJSONObject(0).getJSONArray("children").getJSONObject(0);
        JSONObject current = app.getJSONArray("children").getJSONObject(0);
        assertEquals("$LEAVE01", current.get("value"));
        JSONObject cust = current.getJSONArray("children").getJSONObject(0);
        assertEquals("[客户]客户", cust.get("name"));
        // Paths chain form and field: from LEAVE01 through its cust field into CUST01, then
        // through owner back into LEAVE01.
        assertEquals("$LEAVE01.CUST01[cust].LEAVE01[owner]", cust.getJSONArray("children").getJSONObject(0).get("value"));
        assertEquals("$LEAVE01.CUST01[payer]", current.getJSONArray("children").getJSONObject(1).get("value"));
        JSONObject in = input("form-fields.json");
        // Pointing the first seeded form's EntityId at GONE01 adds a second form-missing
        // notification to the one the unchanged fixture already shows.
        in.getJSONObject("seed").getJSONArray("forms").getJSONObject(0).getJSONObject("formmeta").put("EntityId", "GONE01");
        assertEquals(List.of("表单不存在，可能已经被删除", "表单不存在，可能已经被删除"), shown(run(in), "showErrorNotification").subList(0, 2));
    }

    @Test
    void fieldsSwitchToCompatibleTypesOnlyWhenTheirColumnHoldsData() throws Exception {
        Map<String, Object> types = switchTypes();
        // With empty columns the text field name may switch only to rich text, while the other
        // fields get the full list minus a few types.
        assertEquals(List.of("NoCodeRichTextField"), types.get("name"));
        List<String> all = List.of("NoCodeTextField", "NoCodeRichTextField", "NoCodeDecimalField", "NoCodeDateField",
                "NoCodeDateRangeField", "NoCodeComboField", "NoCodeCheckBoxField", "NoCodeAttachmentUploadField",
                "NoCodeImageUploadField", "NoCodeRefBillField", "NoCodeMulRefBillField", "NoCodeBillNoField");
        assertEquals(all.stream().filter(t -> !t.equals("NoCodeDecimalField") && !t.equals("NoCodeDateField"))
                .collect(Collectors.toList()), types.get("days"));
        assertEquals(all.stream().filter(t -> !t.equals("NoCodeDateField") && !t.equals("NoCodeDecimalField")
                && !t.contains("RefBill")).collect(Collectors.toList()), types.get("start"));
        assertEquals(all.stream().filter(t -> !t.equals("NoCodeRefBillField") && !t.equals("NoCodeDateField"))
                .collect(Collectors.toList()), types.get("cust"));
        // item, declared as text like name, is offered every type except text and rich text.
        assertEquals(all.stream().filter(t -> !t.equals("NoCodeTextField") && !t.equals("NoCodeRichTextField"))
                .collect(Collectors.toList()), types.get("item"));
        // a field sent without its type is known by its class
        JSONObject in = with(input("form-fields.json"), call("doCall", "canSwitchFieldTypes", List.of("start")));
        // Sending only the key start must give the same list as sending it together with its date
        // type.
        assertEquals(types.get("start"), sent(run(in), "setSwitchFieldTypes").get(0).getJSONObject(0).get("start"));
    }

    @Test
    void numbersAndReferencesWithDataSwitchToNothingAndEntryFieldsNeverToRichText() throws Exception {
        // Neither update has a where clause, so every row of t_nc_leave01 gets days and cust
        // values, and the entry table gets one row with item filled.
        Map<String, Object> types = switchTypes("update t_nc_leave01 set fdays = 2, fcust = 7",
                "insert into t_nc_ent1 (fentryid, fid, fitem) values (1, 1, 'a')");
        // Once their columns hold data, days, cust and item may switch to no type; name and start
        // are not checked here.
        assertEquals(List.of(), types.get("days"));
        assertEquals(List.of(), types.get("cust"));
        assertEquals(List.of(), types.get("item"));
    }

    @Test
    void triggerProcessesAndInputContentOfATargetPath() throws Exception {
        JSONArray out = run(input("form-fields.json"));
        assertEquals("Proc_leave", sent(out, "setTriggerProcess").get(0).getJSONArray(0).getJSONObject(0).get("number"));
        assertEquals(1, sent(out, "setTriggerProcess").get(0).getJSONArray(0).size());
        assertEquals("客户", sent(out, "setInputContent").get(0).getJSONObject(0).get("caption"));
        // Index 1 is read because the first notification is the form-missing message checked in
        // the first test.
        assertTrue(shown(out, "showErrorNotification").get(1).startsWith("当前字段中的属性"));
    }
}
