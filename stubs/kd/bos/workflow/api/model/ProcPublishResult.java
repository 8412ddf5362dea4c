// Stand-in for the workflow engine's answer to publishing a process: success, or the validation
// messages by node id (a blank id for the process itself).
package kd.bos.workflow.api.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcPublishResult {

    private boolean success;
    private Map<String, List<String>> errors = new LinkedHashMap<>();

    public ProcPublishResult(boolean success, Map<String, List<String>> errors) {
        this.success = success;
        this.errors = errors;
    }

    public boolean isSuccess() {
        return success;
    }

    public Map<String, List<String>> getErrors() {
        return errors;
    }
}
