// Stand-in for the host's error found in a form's metadata: the message and the item it is on.
package kd.bos.metadata.exception;

public class ErrorInfo {

    private String error;
    private String itemId;

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
