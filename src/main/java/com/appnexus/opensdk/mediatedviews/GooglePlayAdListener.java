/*
 * Turns the Google ad SDK's load outcome into calls on the AppNexus mediation controller. A
 * successful load is passed straight on, a failure is translated from the Google error code to an
 * AppNexus result code, and app events are only logged.
 */
package com.appnexus.opensdk.mediatedviews;

import com.appnexus.opensdk.MediatedAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AppEventListener;

import timber.log.Timber;

/**
 * Hears the Google ad's load result and app events for a mediation adapter and passes the result
 * on to the AppNexus controller. Log lines carry the adapter's class name.
 */
public class GooglePlayAdListener implements AppEventListener {

    private final MediatedAdViewController mediatedAdViewController;
    private final String className;

    public GooglePlayAdListener(MediatedAdViewController mediatedAdViewController, String className) {
        this.mediatedAdViewController = mediatedAdViewController;
        this.className = className;
    }

    void printToClog(String message) {
        // No separator is added between the two parts, so callers start the message with " - " to
        // get lines like "SomeAdapter - onAdLoaded".
        Timber.d("%s%s", className, message);
    }

    void printToClogError(String message) {
        Timber.e("%s%s", className, message);
    }

    public void onAdLoaded() {
        printToClog(" - onAdLoaded");
        mediatedAdViewController.onAdLoaded();
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
        printToClogError(" - onAdFailedToLoad with error code: " + loadAdError.getCode() + ": " + loadAdError.getMessage());

        int code;
        // Three Google codes have a direct counterpart; any other code becomes INTERNAL_ERROR, so
        // the controller always receives one of four results.
        switch (loadAdError.getCode()) {
            case LoadAdError.INVALID_REQUEST:
                code = ResultCode.INVALID_REQUEST;
                break;
            case LoadAdError.NETWORK_ERROR:
                code = ResultCode.NETWORK_ERROR;
                break;
            case LoadAdError.NO_FILL:
                code = ResultCode.UNABLE_TO_FILL;
                break;
            default:
                code = ResultCode.INTERNAL_ERROR;
        }
        // The Google message is kept beside the mapped code, so NO_FILL reaches the controller as
        // UNABLE_TO_FILL with the SDK's own text.
        mediatedAdViewController.onAdFailed(new ResultCode(code, loadAdError.getMessage()));
    }

    @Override
    public void onAppEvent(String name, String info) {
        printToClog(String.format(" - onAppEvent: [%s, %s]", name, info));
    }
}
