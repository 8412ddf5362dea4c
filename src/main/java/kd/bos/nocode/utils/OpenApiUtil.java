package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <pre>
 * 开放API：平台的API服务(openapi_apiservice)，每个API有所查询的表单(entity)，
 * 输入参数(inparams)和输出参数(outparams)为 JSON 数组：[{id, caption, type, mustInput, visible}]
 * </pre>
 */
public class OpenApiUtil {

    private static final String API_ENTITY = "openapi_apiservice";

    private OpenApiUtil() {
        throw new IllegalStateException("OpenApiUtil class");
    }

    private static DynamicObject getApi(String apiId) {
        if (StringUtils.isBlank(apiId)) {
            return null;
        }
        DynamicObjectCollection apis = QueryServiceHelper.query(API_ENTITY, "id,entity,inparams,outparams",
                new QFilter[]{new QFilter("id", "=", apiId)});
        return apis.isEmpty() ? null : apis.get(0);
    }

    public static boolean isApiExist(String apiId) {
        return getApi(apiId) != null;
    }

    /**
     * Whether the id is an API, a leaf of the API tree, rather than a form or a group.
     */
    public static boolean isOpenApiListItem(String id) {
        return isApiExist(id);
    }

    /**
     * The tree of the APIs to choose from: a root that cannot be chosen, valued by the parent id,
     * with one child per API (its name and id).
     */
    public static NoCodeTreeNode buildRefOpenApiTreeData(String parentId) {
        List<NoCodeTreeNode> children = new ArrayList<>();
        for (DynamicObject api : QueryServiceHelper.query(API_ENTITY, "id,name", null)) {
            children.add(new NoCodeTreeNode(api.getString("name"), api.getString("id"), parentId, new ArrayList<>()));
        }
        NoCodeTreeNode root = new NoCodeTreeNode(ResManager.loadKDString("开放API", "OpenApiUtil_0", "bos-nocode-formplugin"), parentId, null, children);
        root.setSelectable(false);
        return root;
    }

    /**
     * The form the API queries, or null.
     */
    public static String getFormIdByApiId(String apiId) {
        DynamicObject api = getApi(apiId);
        return api == null ? null : api.getString("entity");
    }

    /**
     * The API's input parameters; those not to be filled in (visible false) only when asked for.
     */
    public static List<ShowColumnInfo> getOpenApiInParams(String apiId, boolean includeInvisible) {
        List<ShowColumnInfo> params = getParams(apiId, "inparams");
        if (!includeInvisible) {
            params.removeIf(p -> !p.isVisible());
        }
        return params;
    }

    public static List<ShowColumnInfo> getOpenApiOutParams(String apiId) {
        return getParams(apiId, "outparams");
    }

    private static List<ShowColumnInfo> getParams(String apiId, String property) {
        DynamicObject api = getApi(apiId);
        List<ShowColumnInfo> params = new ArrayList<>();
        if (api == null || StringUtils.isBlank(api.getString(property))) {
            return params;
        }
        for (Map<String, Object> param : SerializationUtils.<Map<String, Object>>fromJsonStringToList(api.getString(property), Map.class)) {
            ShowColumnInfo column = new ShowColumnInfo();
            column.setId((String) param.remove("id"));
            column.setCaption((String) param.remove("caption"));
            column.setType((String) param.remove("type"));
            column.setVisible(!Boolean.FALSE.equals(param.remove("visible")));
            column.getOption().putAll(param);
            column.setTypeCaption(NcEntityTypeUtil.getDataTypeCaption(column.getType(), column.getOption()));
            params.add(column);
        }
        return params;
    }
}
