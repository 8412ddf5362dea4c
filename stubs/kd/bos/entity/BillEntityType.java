// Stand-in for the host's runtime type of a bill form.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String appId) {
        super(name, appId);
    }
}
