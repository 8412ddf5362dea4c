// Stand-in for the host's user service. It keeps the users (main org, chosen theme) and the UI
// themes of the seed data of the start (or a test) in memory and answers from them.
package kd.bos.servicehelper.user;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserServiceHelper {

    private static final Map<Long, JSONObject> USERS = new HashMap<>();
    private static final List<JSONObject> THEMES = new ArrayList<>();

    /**
     * Fills the service from the users [{"id", "mainOrgId", "theme": theme id or number}] and the
     * themes [{"id", "number", "name", "css"}].
     */
    public static void seed(JSONArray users, JSONArray themes) {
        USERS.clear();
        THEMES.clear();
        if (users != null) {
            users.toJavaList(JSONObject.class).forEach(user -> USERS.put(user.getLong("id"), user));
        }
        if (themes != null) {
            THEMES.addAll(themes.toJavaList(JSONObject.class));
        }
    }

    private static JSONObject user(Long userId) {
        return USERS.computeIfAbsent(userId, id -> new JSONObject());
    }

    public static long getUserMainOrgId(long userId) {
        JSONObject user = USERS.get(userId);
        return user == null ? 0L : user.getLongValue("mainOrgId");
    }

    /**
     * The user's theme (id, number, name), or an empty map when the user has chosen none.
     */
    public static Map<String, Object> getUserTheme(Long userId) {
        JSONObject user = USERS.get(userId);
        String chosen = user == null ? null : user.getString("theme");
        Map<String, Object> theme = new HashMap<>();
        for (JSONObject item : THEMES) {
            if (chosen != null && (chosen.equals(item.getString("id")) || chosen.equals(item.getString("number")))) {
                theme.put("id", item.get("id"));
                theme.put("number", item.get("number"));
                theme.put("name", item.get("name"));
            }
        }
        return theme;
    }

    public static void setUserTheme(Long userId, Long themeId) {
        user(userId).put("theme", String.valueOf(themeId));
    }

    public static void setUserTheme(Long userId, String themeNum) {
        user(userId).put("theme", themeNum);
    }

    public static String getThemeCSS(String themeNum) {
        return THEMES.stream().filter(item -> themeNum.equals(item.getString("number")))
                .map(item -> item.getString("css")).findFirst().orElse(null);
    }
}
