// Stand-in for the host's request context: the signed-in user of the current request.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * Only one context is kept in this stub, shared by every thread, whereas the platform's
     * RequestContext.get() gives the context of the current thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId;
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String tenantCode = "";
    private String client = "web";
    private String loginIP = "";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
