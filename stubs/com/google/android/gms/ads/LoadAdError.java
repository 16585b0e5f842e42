// Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads; play-services-ads is
// not served).
package com.google.android.gms.ads;

/**
 * Why an ad failed to load: a code and a message.
 */
public class LoadAdError {

    public static final int INTERNAL_ERROR = 0;
    public static final int INVALID_REQUEST = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
