// Stand-in for the host's application metadata service. It keeps the applications of the seed
// data of the start ("apps": [{"id", "number", "name", "appMenus": [{"id", "name", "formId"}]}])
// in memory; a save replaces the stored application.
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {

    private static final Map<String, String> APPS = new LinkedHashMap<>();

    public static void seed(JSONArray apps) {
        APPS.clear();
        if (apps != null) {
            apps.toJavaList(AppMetadata.class).forEach(AppMetaServiceHelper::save);
        }
    }

    /**
     * A fresh copy of the stored application, or null for an unknown id.
     */
    public static AppMetadata loadAppMetadataById(String appId) {
        String json = appId == null ? null : APPS.get(appId);
        return json == null ? null : JSON.parseObject(json, AppMetadata.class);
    }

    public static Map<String, Object> save(AppMetadata appMetadata) {
        APPS.put(appMetadata.getId(), JSON.toJSONString(appMetadata));
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", true);
        return result;
    }

    /**
     * The id of the application with the given number, or null.
     */
    public static String getAppIdByNumber(String number) {
        return APPS.keySet().stream().filter(id -> number != null && number.equals(loadAppMetadataById(id).getNumber()))
                .findFirst().orElse(null);
    }
}
