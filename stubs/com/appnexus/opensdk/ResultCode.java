// Stand-in for the AppNexus/Xandr SDK's ResultCode (com.appnexus.opensdk), which is not served.
package com.appnexus.opensdk;

/**
 * Why an ad request failed: a code and a message.
 */
public class ResultCode {

    public static final int INVALID_REQUEST = 1;
    public static final int UNABLE_TO_FILL = 2;
    public static final int INTERNAL_ERROR = 3;
    public static final int NETWORK_ERROR = 4;

    private final int code;
    private final String message;

    public ResultCode(int code, String message) {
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
