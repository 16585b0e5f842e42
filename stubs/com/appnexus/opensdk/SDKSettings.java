// Stand-in for the AppNexus/Xandr SDK's SDKSettings (com.appnexus.opensdk), which is not served.
package com.appnexus.opensdk;

import android.location.Location;

/**
 * Process-wide SDK settings. Location use is on until turned off; a location is kept only while
 * location use is on.
 */
public class SDKSettings {

    private static boolean locationEnabled = true;
    private static Location location;
    private static boolean testMode;

    public static void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
    }

    public static void setLocation(Location location) {
        if (locationEnabled)
            SDKSettings.location = location;
    }

    public static void enableTestMode(boolean enabled) {
        testMode = enabled;
    }
}
