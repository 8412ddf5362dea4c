// Stand-in for the host's function catalogue: groups and functions, the platform's own catalogue
// kept in memory (filled from the seed data of the start, or by a test) or one read from a
// catalogue text (here JSON of the same shape).
package kd.bos.entity.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {

    private static FunctionTypes current = new FunctionTypes();

    private List<FunctionGroup> functionGroups = new ArrayList<>();
    private List<FunctionType> functionTypes = new ArrayList<>();

    /**
     * Fills the platform catalogue from {"functionGroups": [...], "functionTypes": [...]}.
     */
    public static void seed(JSONObject catalogue) {
        current = catalogue == null ? new FunctionTypes() : catalogue.toJavaObject(FunctionTypes.class);
    }

    public static FunctionTypes get() {
        return current;
    }

    public static FunctionTypes get(String funcs) {
        return JSON.parseObject(funcs, FunctionTypes.class);
    }

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public void setFunctionGroups(List<FunctionGroup> functionGroups) {
        this.functionGroups = functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    public void setFunctionTypes(List<FunctionType> functionTypes) {
        this.functionTypes = functionTypes;
    }
}
