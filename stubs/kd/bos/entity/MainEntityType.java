// Stand-in for the host's runtime type of a form's main entity.
package kd.bos.entity;

public class MainEntityType {

    private String name;
    private String appId;

    public MainEntityType(String name, String appId) {
        this.name = name;
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public String getAppId() {
        return appId;
    }
}
