// Stand-in for the host's binder of the metadata serializer; it keeps the language to bind in.
package kd.bos.dataentity.serialization;

public class DcBinder {

    private String lcId;

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }
}
