/*
 * Names the service that an automatic micro-service node calls at run time, by cloud, app, service
 * and method. All four fields start null and are set only through the setters, and the class
 * itself checks none of them.
 */
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

/**
 * 自动微服务节点运行时调用的服务
 */
public class AutoService {

    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
