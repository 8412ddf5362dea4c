// Stand-in for the host's ISV service. This environment has no ISV developer registered, so the
// ISV has no id (the platform then treats the developer as the platform maker).
package kd.bos.isv;

public class ISVService {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(null);
    }
}
