// Stand-in for the host's business application service.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String number) {
        return AppMetaServiceHelper.getAppIdByNumber(number);
    }
}
