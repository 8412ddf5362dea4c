// Stand-in for the host's URL service: the address of the platform's web context, configured by
// the system property "domain.contextUrl".
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return System.getProperty("domain.contextUrl", "http://localhost:8080");
    }
}
