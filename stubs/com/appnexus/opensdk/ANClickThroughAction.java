// Stand-in for the AppNexus/Xandr SDK's ANClickThroughAction (com.appnexus.opensdk), which is not
// served.
package com.appnexus.opensdk;

/**
 * What a click on an ad does; RETURN_URL hands the click URL to the listener.
 */
public enum ANClickThroughAction {
    RETURN_URL
}
