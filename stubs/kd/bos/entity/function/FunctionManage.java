// Stand-in for the host's registry of user-defined functions, by function id.
package kd.bos.entity.function;

import java.util.HashMap;
import java.util.Map;

public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    private final Map<String, BOSUDFunction> funcMap = new HashMap<>();

    public static FunctionManage get() {
        return INSTANCE;
    }

    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }
}
