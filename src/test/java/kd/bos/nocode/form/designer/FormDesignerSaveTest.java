/*
 * Drives the designer's save from the form-save.json fixture and checks its effects. After a
 * successful save it checks the stored metadata, the app menu name, both logs, the cleared
 * associations and the table column. It also checks the bar item and Ctrl+S as other triggers,
 * counted and marked validation errors, and a warning for a removed field with a refresh after a
 * number change. Further cases are refusal while deploying, save as template, and the preview and
 * visit URLs. content and items reach into the first request's posted content, so a test can edit
 * the form before run.
 */
package kd.bos.nocode.form.designer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.ILogServiceImpl;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.service.metadata.MetadataLogServiceImpl;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

import org.junit.jupiter.api.Test;

import static kd.bos.nocode.form.designer.FormDesignerOpenTest.call;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.input;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.run;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.sent;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.shown;
import static kd.bos.nocode.form.designer.FormDesignerOpenTest.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FormDesignerSaveTest {

    /**
     * form-save.json with its save alone: the content posted, then the save button.
     */
    private static JSONObject saveInput() throws Exception {
        JSONObject in = input("form-save.json");
        JSONArray requests = in.getJSONObject("form").getJSONArray("requests");
        return with(in, requests.get(0), requests.get(1));
    }

    private static JSONObject content(JSONObject in) {
        // The posted content is the first argument of the first request's call and holds formmeta
        // and entitymeta.
        return in.getJSONObject("form").getJSONArray("requests").getJSONObject(0).getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    private static List<JSONObject> items(JSONObject content) {
        return content.getJSONObject("entitymeta").getJSONArray("Items").toJavaList(JSONObject.class);
    }

    @Test
    void saveStoresTheFormRenamesItsMenuLogsAndDropsRemovedAssociations() throws Exception {
        // Both log lists are static and outlive a single test, so they are cleared to make index 0
        // this save's entry.
        ILogServiceImpl.LOGS.clear();
        MetadataLogServiceImpl.LOGS.clear();
        JSONArray out = run(saveInput());
        assertEquals(List.of("发布成功"), shown(out, "showSuccessNotification"));
        Map<String, Object> stored = MetadataDao.loadDesignerMetadata("LEAVE01");
        assertEquals("请假申请", stored.get("caption"));
        // Item 8 of the stored items is the multi-reference field, which must keep its type, both
        // entity ids and its displayed property.
        JSONObject clients = items(new JSONObject(stored)).get(8);
        assertEquals(List.of("NoCodeMulRefBillField", "CUST01", "CUST01", "cname"), List.of(clients.get("_Type_"),
                clients.get("BillEntityIdEx"), clients.get("BillEntityId"), clients.get("PropsDisplay")));
        assertEquals("请假申请", AppMetaServiceHelper.loadAppMetadataById("app01").getAppMenus().get(0).getName().getLocaleValue());
        assertEquals("LEAVE01", ILogServiceImpl.LOGS.get(0).getBizObjID());
        assertEquals("LEAVE01", MetadataLogServiceImpl.LOGS.get(0).get("id"));
        assertTrue(QueryServiceHelper.getRecords("bos_nocode_association").isEmpty());
        assertNotNull(AlterTableUtil.getTableSchema("sys", "t_nc_leave01", false).getColumns().get("freason"));
    }

    @Test
    void barItemAndCtrlSSaveToo() throws Exception {
        JSONObject in = saveInput();
        JSONArray requests = in.getJSONObject("form").getJSONArray("requests");
        // keyDown 83 is the S key. Three triggers give only two successes: the bar item and, by
        // the test name, the keyDown with its flag set.
        with(in, requests.get(0), call("designerBarClick", "Save"), call("keyDown", 83, false), call("keyDown", 83, true));
        assertEquals(List.of("发布成功", "发布成功"), shown(run(in), "showSuccessNotification"));
    }

    @Test
    void saveWithErrorsCountsThemAndMarksTheirItems() throws Exception {
        JSONObject in = saveInput();
        List<JSONObject> items = items(content(in));
        // Key DAYS clashes with days regardless of case, and item 3 loses its name, giving two
        // errors reported on items f2 and f3.
        items.get(1).put("Key", "DAYS");
        items.get(3).remove("Name");
        // Putting the list back makes the edits part of the posted content.
        content(in).getJSONObject("entitymeta").put("Items", items);
        JSONArray out = run(in);
        assertEquals(List.of("存在有2条错误，请修复后再发布"), shown(out, "showErrorNotification"));
        JSONObject marked = sent(out, "showDesignerError").get(0).getJSONObject(0);
        assertEquals("标识“days”重复", marked.getJSONArray("f2").getJSONObject(0).get("error"));
        assertEquals("标识为“start”的元素名称不能为空", marked.getJSONArray("f3").getJSONObject(0).get("error"));
        // The stored caption is still the old one, so nothing was saved.
        assertEquals("请假单", MetadataDao.loadDesignerMetadata("LEAVE01").get("caption"));
    }

    @Test
    void saveWarnsOfRemovedFieldsWithDataAndRefreshesForANewNumber() throws Exception {
        JSONObject in = saveInput();
        JSONObject content = content(in);
        // A new form number plus removing field f1, whose column holds data: the save succeeds
        // with a tip, asks for a refresh, and stores LEAVE02 as the number of id LEAVE01.
        content.getJSONObject("formmeta").put("Key", "LEAVE02");
        content.getJSONObject("entitymeta").put("Items", items(content).stream().filter(i -> !"f1".equals(i.get("Id")))
                .collect(Collectors.toList()));
        JSONArray out = run(in);
        assertEquals(List.of("发布成功，已删除的字段“姓名”中的数据将不再显示"), shown(out, "showTipNotification"));
        assertTrue(out.stream().anyMatch(l -> "f5Refresh".equals(((JSONObject) l).get("name"))));
        assertEquals("LEAVE02", MetadataDao.getNumberById("LEAVE01"));
    }

    @Test
    void saveIsRefusedWhileDeploying() throws Exception {
        JSONObject in = saveInput();
        // With the deploying flag in the seed the save is refused and the stored caption stays
        // unchanged.
        in.getJSONObject("seed").put("deploying", true);
        assertEquals(List.of("平台正在进行系统升级，暂不允许进行此操作，请稍后再试"), shown(run(in), "showErrorNotification"));
        assertEquals("请假单", MetadataDao.loadDesignerMetadata("LEAVE01").get("caption"));
    }

    @Test
    void saveAsTemplateCopiesTheFormIntoTheTemplateAppWithItsOwnTables() throws Exception {
        JSONArray out = run(input("form-template.json"));
        assertEquals(List.of("保存成功"), shown(out, "showSuccessNotification"));
        // The template gets a new form id, found by its app apptpl in the metadata table.
        String id = DB.query(DBRoute.meta, "select FID from T_META_FORMDESIGN where FBIZAPPID = 'apptpl'", null,
                rs -> rs.next() ? rs.getString(1) : null);
        // the form tree of the template app: its own node, empty before the save
        List<JSONObject> trees = sent(out, "setRefBillTreeData").stream().map(a -> a.getJSONObject(0)).collect(Collectors.toList());
        // Both trees are for the template app; the second one, sent after the save, lists the new
        // form.
        assertEquals(List.of("apptpl", "apptpl"), List.of(trees.get(0).get("value"), trees.get(1).get("value")));
        assertTrue(trees.get(0).getJSONArray("children").isEmpty());
        assertEquals(id, trees.get(1).getJSONArray("children").getJSONObject(0).get("value"));
        Map<String, Object> template = MetadataDao.loadDesignerMetadata(id);
        assertEquals("请假申请", template.get("caption"));
        assertEquals("LEAVE01", ((Map<?, ?>) template.get("templateConfig")).get("sourceId"));
        // The template's tables are named from its own lowercased id: the main table, then the
        // _ent1 and _f8 suffixes in item order, and each must exist.
        String table = "t_nc_" + id.toLowerCase();
        List<Object> tables = items(new JSONObject(template)).stream().map(i -> i.get("TableName")).filter(t -> t != null)
                .collect(Collectors.toList());
        assertEquals(List.of(table, table + "_ent1", table + "_f8"), tables);
        tables.forEach(t -> assertNotNull(AlterTableUtil.getTableSchema("sys", (String) t, false)));
    }

    @Test
    void saveAsTemplateRefusesAFormReferringToAnotherForm() throws Exception {
        JSONObject in = saveInput();
        // The leave form has a reference field, so saving it as a template is refused and item f4
        // is marked.
        content(in).put("saveAsTemplate", true);
        JSONArray out = run(in);
        assertEquals(List.of("当前表单存在关联表单或表格，无法保存为模板"), shown(out, "showErrorNotification"));
        assertTrue(sent(out, "showDesignerError").get(0).getJSONObject(0).containsKey("f4"));
    }

    @Test
    void previewAndSaveAndVisitOpenTheFormAfterSaving() throws Exception {
        // The full fixture runs here, not saveInput, so its later preview and visit requests
        // follow the save.
        JSONArray out = run(input("form-save.json"));
        assertEquals(List.of("http://localhost:8080?formId=bos_nocode_preview&targetFormId=LEAVE01"),
                sent(out, "showPreview").get(0));
        // The visit URL is on the last entry of the output.
        assertEquals("http://localhost:8080/nocode/app01/detail/LEAVE01", out.getJSONObject(out.size() - 1).get("url"));
    }
}
