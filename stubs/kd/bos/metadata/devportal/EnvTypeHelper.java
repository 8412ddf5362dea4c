// Stand-in for the host's environment helper: whether the platform is being deployed (upgraded),
// as the seed data of the start says ("deploying").
package kd.bos.metadata.devportal;

public class EnvTypeHelper {

    private static boolean deploying;

    public static void seed(boolean isDeploying) {
        deploying = isDeploying;
    }

    public static boolean isDeploying() {
        return deploying;
    }
}
