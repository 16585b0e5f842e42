// Stand-in for the AppNexus/Xandr SDK's NativeAdResponse (com.appnexus.opensdk), which is not
// served.
package com.appnexus.opensdk;

/**
 * A loaded native ad; only passed through here.
 */
public interface NativeAdResponse {
}
