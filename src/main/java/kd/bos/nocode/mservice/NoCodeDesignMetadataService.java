/*
 * Builds the designer's domain model as a JSON string from a model resource named after the model
 * type. The full variant appends a category holding one multi-select reference-field type for each
 * form in the designed form's application. That form list comes from a metadata database query.
 * Each type's default properties come from the referenced form's field tree. The simple variant
 * returns the loaded model unchanged and never reads formId.
 */
package kd.bos.nocode.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;

/**
 * 无代码设计期元数据服务：表单设计器的领域模型（各类字段、控件的元素类型）
 */
public class NoCodeDesignMetadataService {

    /**
     * Project name passed to ResManager with the key of each localized string.
     */
    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";
    private static final String MUL_REF_BILL_FIELD = "NoCodeMulRefBillField";

    /**
     * 领域模型（JSON）：模型自身的元素类型，加上“关联表单”分类——表单所在应用的每个表单一个多选关联表单
     * 元素类型 NoCodeMulRefBillField_表单id，其属性 BillEntityIdEx、PropsDisplay 的默认值为该表单及其首个字段
     *
     * @param modelTypeId 领域模型，如 NoCodeModel
     * @param formId      设计中的表单id
     */
    public String getNoCodeDomainModel(String modelTypeId, String formId) {
        JSONObject model = loadModel(modelTypeId);
        JSONObject category = new JSONObject();
        category.put("Id", "CategoryRefBillForms");
        category.put("Name", ResManager.loadKDString("关联表单", "NoCodeDesignMetadataService_0", BOS_NOCODE_FORMPLUGIN));
        List<Map<String, Object>> elementTypes = new ArrayList<>();
        // The designed form itself is included, since the query returns every form of its
        // application.
        for (String refFormId : getAppFormIds(formId)) {
            elementTypes.add(buildRefBillElementType(refFormId));
        }
        category.put("ElementTypes", elementTypes);
        // The model resource must contain a Categories array; without one, getJSONArray returns
        // null and this add fails.
        model.getJSONArray("Categories").add(category);
        return model.toJSONString();
    }

    /**
     * 只含模型自身元素类型的领域模型（JSON）
     */
    public String getNoCodeDomainModelSimple(String modelTypeId, String formId) {
        return loadModel(modelTypeId).toJSONString();
    }

    private static JSONObject loadModel(String modelTypeId) {
        // A relative resource name resolves against this class's package. For example, modelTypeId
        // NoCodeModel reads NoCodeModel.json next to the class. Try-with-resources closes the
        // stream.
        try (InputStream in = NoCodeDesignMetadataService.class.getResourceAsStream(modelTypeId + ".json")) {
            if (in == null) {
                throw new KDBizException(ResManager.loadKDString("领域模型%s不存在", "NoCodeDesignMetadataService_1",
                        BOS_NOCODE_FORMPLUGIN, modelTypeId));
            }
            // The whole resource is read and decoded as UTF-8 before fastjson parses it.
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 与表单同一应用的表单id，按编码排序
     */
    private static List<String> getAppFormIds(String formId) {
        // The subquery finds the designed form's application, and the outer query lists that
        // application's forms ordered by number. An unknown formId makes the subquery yield no
        // value, so the list is empty and the category gets no element types.
        String sql = "select FID from T_META_FORMDESIGN where FBIZAPPID = "
                + "(select FBIZAPPID from T_META_FORMDESIGN where FID = ?) order by FNUMBER";
        // formId is bound as a VARCHAR parameter rather than written into the SQL text.
        return DB.query(DBRoute.meta, sql, new SqlParameter[]{new SqlParameter(":FID", Types.VARCHAR, formId)}, rs -> {
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }

    private static Map<String, Object> buildRefBillElementType(String refFormId) {
        // Fields of type EntryField are left out of the tree, so the default display property is
        // chosen from the remaining fields.
        List<ShowColumnInfo> columns = new FieldTreeBuilder(refFormId).withoutFieldTypes(FieldTreeBuilder.FieldType.EntryField).build();
        Map<String, Object> elementType = new LinkedHashMap<>();
        // Form id abc gives the id NoCodeMulRefBillField_abc, so each referenced form has its own
        // element type.
        elementType.put("Id", MUL_REF_BILL_FIELD + "_" + refFormId);
        elementType.put("Name", NcEntityTypeUtil.getFormCaption(refFormId));
        elementType.put("BaseType", "Field");
        elementType.put("Accept", JSON.parseObject("{\"CompatibleType\":\"refbill\"}"));
        JSONArray properties = new JSONArray();
        properties.add(property("BillEntityIdEx", refFormId));
        // The default is the first remaining column's id, or the empty string when the form has no
        // such field.
        properties.add(property("PropsDisplay", columns.isEmpty() ? "" : columns.get(0).getId()));
        elementType.put("Properties", properties);
        return elementType;
    }

    /**
     * Builds {PropertyName: name, Editor: {default: defaultValue}}. LinkedHashMap keeps the keys
     * in that order in the output JSON.
     */
    private static Map<String, Object> property(String name, String defaultValue) {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("default", defaultValue);
        Map<String, Object> property = new LinkedHashMap<>();
        property.put("PropertyName", name);
        property.put("Editor", editor);
        return property;
    }
}
