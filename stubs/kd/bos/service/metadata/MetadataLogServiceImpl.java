// Stand-in for the host's log service of metadata changes: it keeps the entries it is given, as
// {id, number, logType, logId, metaType}, in order.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetadataLogServiceImpl implements MetadataLogService {

    public static final List<Map<String, Object>> LOGS = new ArrayList<>();

    @Override
    public void addMetaLog(String id, String number, String logType, long logId, int metaType) {
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("id", id);
        log.put("number", number);
        log.put("logType", logType);
        log.put("logId", logId);
        log.put("metaType", metaType);
        LOGS.add(log);
    }
}
