// Stand-in for the AppNexus/Xandr SDK's StringUtil (com.appnexus.opensdk.utils), which is not
// served.
package com.appnexus.opensdk.utils;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
