// Stand-in for the host's licence service. It grants no licence to anyone: every check is
// refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkUserInGroup(long userId, String groupId) {
        return new LicenseCheckResult(Boolean.FALSE);
    }
}
