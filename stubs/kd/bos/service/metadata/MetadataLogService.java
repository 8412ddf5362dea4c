// Stand-in for the host's log service of metadata changes.
package kd.bos.service.metadata;

public interface MetadataLogService {

    void addMetaLog(String id, String number, String logType, long logId, int metaType);
}
