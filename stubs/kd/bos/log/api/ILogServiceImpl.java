// Stand-in for the host's operation log service: it keeps the entries it is given, in order.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.List;

public class ILogServiceImpl implements ILogService {

    public static final List<OpLogAppInfo> LOGS = new ArrayList<>();

    @Override
    public void addLog(OpLogAppInfo logInfo) {
        LOGS.add(logInfo);
    }
}
