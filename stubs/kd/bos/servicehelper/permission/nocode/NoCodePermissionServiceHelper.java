// Stand-in for the host's no-code permission service. It keeps, from the seed data of the start
// (or a test), the managers of each app and the roles of each app with their users and the
// function permissions they grant on forms, and answers from them.
package kd.bos.servicehelper.permission.nocode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.permission.nocode.model.Role;

public class NoCodePermissionServiceHelper {

    private static JSONObject permission = new JSONObject();

    /**
     * Fills the service from {"appManagers": {"<appId>": [user ids]}, "roles": [{"id", "appId",
     * "name", "description", "userIds": [...], "perms": {"<form number>": ["input", ...]}}]}.
     */
    public static void seed(JSONObject permissionData) {
        permission = permissionData == null ? new JSONObject() : permissionData;
    }

    private static List<JSONObject> roles() {
        JSONArray roles = permission.getJSONArray("roles");
        return roles == null ? new ArrayList<>() : roles.toJavaList(JSONObject.class);
    }

    public static List<Role> getRoleByAppId(String appId) {
        return roles().stream()
                .filter(role -> appId != null && appId.equals(role.getString("appId")))
                .map(role -> role.toJavaObject(Role.class))
                .collect(Collectors.toList());
    }

    public static boolean isAppManager(long userId, String appId) {
        JSONObject managers = permission.getJSONObject("appManagers");
        JSONArray users = managers == null || appId == null ? null : managers.getJSONArray(appId);
        return users != null && users.toJavaList(Long.class).contains(userId);
    }

    /**
     * Whether one of the user's roles grants the permission item on the form.
     */
    public static boolean hasFuncPermission(long userId, String entityNumber, String permItem) {
        return roles().stream().anyMatch(role -> {
            JSONArray users = role.getJSONArray("userIds");
            JSONObject perms = role.getJSONObject("perms");
            JSONArray items = perms == null ? null : perms.getJSONArray(entityNumber);
            return users != null && users.toJavaList(Long.class).contains(userId)
                    && items != null && items.contains(permItem);
        });
    }
}
