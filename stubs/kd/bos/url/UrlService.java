// Stand-in for the host's URL service: the address of the platform's web context, configured by
// the system property "domain.contextUrl".
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return System.getProperty("domain.contextUrl", "http://127.0.0.1:8080/ierp");
    }
}
