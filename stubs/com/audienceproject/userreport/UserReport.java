// Stand-in for AudienceProject's UserReport SDK (com.audienceproject:userreport, not served):
// screen views go to the log (Timber).
package com.audienceproject.userreport;

import timber.log.Timber;

/**
 * Screen views are logged unless tracking is anonymous.
 */
public class UserReport {

    private boolean anonymousTracking;

    public UserReport() {
    }

    public void setAnonymousTracking(boolean anonymous) {
        anonymousTracking = anonymous;
    }

    public void trackScreenView() {
        if (!anonymousTracking)
            Timber.d("UserReport screen view");
    }
}
