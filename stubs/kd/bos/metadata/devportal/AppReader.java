// Stand-in for the host's reader of application metadata.
package kd.bos.metadata.devportal;

import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class AppReader {

    /**
     * The number of the application, or null for an unknown id.
     */
    public static String getAppNumberById(String appId) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId);
        return app == null ? null : app.getNumber();
    }
}
