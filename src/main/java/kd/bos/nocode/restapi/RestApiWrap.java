/*
 * Serves the no-code data API, with each result wrapped in a map under a single data key. It
 * returns pages of form records, display text for filter conditions, list columns and divider-line
 * styles. Every form-based call first checks that the form exists and resolves its real id.
 * Records are read in full, then searched and paged in memory by toPage. toPage is public, so
 * other callers can page their own rows with it.
 */
package kd.bos.nocode.restapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 无代码数据接口：表单记录的分页查询、筛选条件的显示值和列表的列。结果都放在 "data" 下
 */
public class RestApiWrap {

    private static final String DATA = "data";
    private static final String ID = "id";
    private static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * 表单记录的一页
     *
     * @param formId 表单id或编码
     * @param param  page_no（从1起）、page_size、search（在查询的字段中查找）、selectProperties（查询的字段，默认为表单的显示属性）
     * @return {"data": RestApiQueryResult}
     */
    public Map<String, Object> query(String formId, Map<String, Object> param) {
        String realFormId = getRealFormId(formId);
        Object select = param == null ? null : param.get("selectProperties");
        // When selectProperties is given it must be a String. A blank or absent value falls back
        // to the form's display properties.
        String selectProperties = StringUtils.isBlank((String) select) ? NcEntityTypeUtil.getDisplayProperties(realFormId) : (String) select;
        // The null filter reads every record of the form; search and paging apply only afterwards.
        List<Map<String, Object>> rows = QueryServiceHelper.query(NcEntityTypeUtil.getRealBillEntityNumber(realFormId), selectProperties, null)
                .stream().map(DynamicObject::getValues).collect(Collectors.toList());
        // Search covers every selected field except id, trimmed. For example, "id, name ,code"
        // searches name and code.
        String[] searchFields = Arrays.stream(selectProperties.split(",")).map(String::trim).filter(f -> !ID.equals(f)).toArray(String[]::new);
        return result(toPage(rows, param, searchFields));
    }

    /**
     * 筛选条件的显示：每个条件（param 的 filter：[{fieldName, compareType, value}]）加上字段的标题
     * caption 和值的显示 valueText（选项的名称，关联表单记录的显示属性，其他为值本身）
     *
     * @return {"data": [条件]}
     */
    public Map<String, Object> getFilterItemLook(String formId, Map<String, Object> param) {
        Map<String, ShowColumnInfo> columns = new HashMap<>();
        // Indexes the form's full field tree by field id; if two columns share an id, the later
        // one replaces the earlier.
        new FieldTreeBuilder(getRealFormId(formId)).build().forEach(c -> columns.put(c.getId(), c));
        List<Map<String, Object>> looks = new ArrayList<>();
        Object filter = param == null ? null : param.get("filter");
        // A missing or non-list filter yields an empty data list.
        for (Object item : filter instanceof List ? (List<?>) filter : new ArrayList<>()) {
            // Each condition is copied, so the caller's maps stay unchanged; every entry must be a
            // map.
            Map<String, Object> look = new LinkedHashMap<>((Map<String, Object>) item);
            String value = look.get("value") == null ? null : look.get("value").toString();
            ShowColumnInfo column = columns.get(String.valueOf(look.get("fieldName")));
            // A field not found in the tree keeps its fieldName as caption and its raw value as
            // valueText.
            look.put("caption", column == null ? look.get("fieldName") : column.getCaption());
            look.put("valueText", column == null || StringUtils.isBlank(value) ? value : getValueText(column, value));
            looks.add(look);
        }
        return result(looks);
    }

    private static String getValueText(ShowColumnInfo column, String value) {
        // For option fields, the value must equal an item's value exactly. The first match's
        // localized name is used, otherwise the value itself.
        Object valueItems = column.getOption().get("valueItems");
        if (valueItems instanceof List) {
            return ((List<ValueMapItem>) valueItems).stream().filter(i -> value.equals(i.getValue()))
                    .map(i -> i.getName().getLocaleValue()).findFirst().orElse(value);
        }
        Object billEntityId = column.getOption().get("billEntityId");
        // If no related form is set, or the related form no longer exists, the raw value is shown.
        if (billEntityId == null || !NcEntityTypeUtil.isFormExist(billEntityId.toString())) {
            return value;
        }
        String displayProp = (String) column.getOption().get("displayProp");
        if (StringUtils.isBlank(displayProp)) {
            String[] props = NcEntityTypeUtil.getDisplayProperties(billEntityId.toString()).split(",");
            // Without a displayProp, the second display property is used, or the only one there
            // is. For example, "id,name,code" gives name, and "name" gives name.
            displayProp = props[Math.min(1, props.length - 1)];
        }
        String number = NcEntityTypeUtil.getRealBillEntityNumber(billEntityId.toString());
        List<String> texts = new ArrayList<>();
        // The value is a comma-separated list of record ids, each looked up with its own query. An
        // id with no record shows as itself, so "1,2" with only record 1 found gives record 1's
        // text followed by ,2.
        for (String pk : value.split(",")) {
            DynamicObjectCollection records = QueryServiceHelper.query(number, displayProp, new QFilter[]{new QFilter(ID, "=", pk.trim())});
            texts.add(records.isEmpty() ? pk : records.get(0).getString(displayProp));
        }
        return String.join(",", texts);
    }

    /**
     * 表单列表的列：表头字段
     *
     * @return {"data": [列]}
     */
    public Map<String, Object> listConfig(String formId, Map<String, Object> param) {
        // Unlike the filter lookup, this leaves out fields of type EntryField.
        return result(new FieldTreeBuilder(getRealFormId(formId)).withoutFieldTypes(FieldTreeBuilder.FieldType.EntryField).build());
    }

    /**
     * 分割线的样式：实线、虚线、点线，每种带 id、name 和画出该线的 svg
     *
     * @return {"data": [样式]}
     */
    public Map<String, Object> getSvgLine() {
        // Each row holds an id, a localized name and a stroke-dasharray value; none draws a solid
        // line.
        String[][] styles = {{"solid", ResManager.loadKDString("实线", "RestApiWrap_1", "bos-nocode-formplugin"), "none"},
                {"dashed", ResManager.loadKDString("虚线", "RestApiWrap_2", "bos-nocode-formplugin"), "8,4"},
                {"dotted", ResManager.loadKDString("点线", "RestApiWrap_3", "bos-nocode-formplugin"), "2,3"}};
        List<Map<String, Object>> lines = new ArrayList<>(styles.length);
        for (String[] style : styles) {
            Map<String, Object> line = new LinkedHashMap<>(4);
            line.put(ID, style[0]);
            line.put("name", style[1]);
            // In String.format, %% writes a literal percent sign, so the line spans the full
            // width, and %s takes the dash pattern.
            line.put("svg", String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100%%\" height=\"2\">"
                    + "<line x1=\"0\" y1=\"1\" x2=\"100%%\" y2=\"1\" stroke=\"currentColor\" stroke-dasharray=\"%s\"/></svg>", style[2]));
            lines.add(line);
        }
        return result(lines);
    }

    /**
     * 行的一页：param 的 page_no（从1起，默认1）、page_size（默认20）、search（在给出的字段中查找，不区分大小写）
     */
    public static RestApiQueryResult toPage(List<Map<String, Object>> rows, Map<String, Object> param, String... searchFields) {
        Map<String, Object> p = param == null ? new HashMap<>() : param;
        // page_no and page_size are parsed from their text, so a value such as 2.0 or abc throws
        // NumberFormatException.
        int pageNo = p.get("page_no") == null ? 1 : Integer.parseInt(p.get("page_no").toString());
        int pageSize = p.get("page_size") == null ? DEFAULT_PAGE_SIZE : Integer.parseInt(p.get("page_size").toString());
        // The search text is lower-cased here and each field value below, which makes matching
        // case-insensitive. An empty search keeps every row, and a null field value never matches.
        String search = p.get("search") == null ? "" : p.get("search").toString().toLowerCase();
        List<Map<String, Object>> found = rows.stream()
                .filter(row -> search.isEmpty() || Arrays.stream(searchFields)
                        .anyMatch(f -> row.get(f) != null && row.get(f).toString().toLowerCase().contains(search)))
                .collect(Collectors.toList());
        // The page start is clamped: a page number of 0 or less acts as page 1, and a page past
        // the end is empty. With 45 rows and size 20, page 3 starts at 40 and holds rows 40 to 44,
        // while page 5 clamps to 45 and is empty.
        int from = Math.min(Math.max(pageNo - 1, 0) * pageSize, found.size());
        RestApiQueryResult result = new RestApiQueryResult();
        // The page is copied so it does not stay a view backed by the found list.
        result.setRows(new ArrayList<>(found.subList(from, Math.min(from + pageSize, found.size()))));
        // The requested page number is reported even when the start was clamped.
        result.setPageNo(pageNo);
        result.setPageSize(pageSize);
        result.setTotalCount(found.size());
        // With 45 rows and size 20, page 2 gives 20 + 20 = 40, which is below 45, so it is not
        // last. Page 3 gives 60 >= 45, so it is last.
        result.setLastPage(from + pageSize >= found.size());
        return result;
    }

    private static String getRealFormId(String formId) {
        // Existence is checked before resolving, so a deleted form raises a KDBizException with a
        // localized message.
        if (!NcEntityTypeUtil.isFormExist(formId)) {
            throw new KDBizException(ResManager.loadKDString("表单不存在，可能已经被删除", "RestApiWrap_0", "bos-nocode-formplugin"));
        }
        return NcEntityTypeUtil.getRealBillEntityId(formId);
    }

    private static Map<String, Object> result(Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put(DATA, data);
        return result;
    }
}
