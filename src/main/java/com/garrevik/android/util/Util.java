package com.garrevik.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Handles different methods outside of any class, used at multiple places
 */
public class Util {

    /**
     * Any exception on dismiss is swallowed, for example when the window is already gone.
     */
    public static void dismissDialogSafely(Dialog dialog) {
        if (dialog == null) return;

        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Finds the app version name
     * @param context context of the application
     * @return version name
     */
    public static String getAppVersion(Context context)
    {
        // This text is returned when the package lookup fails.
        String version = "version not found";
        PackageManager manager = context.getPackageManager();
        try
        {
            version = manager.getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
        }

        return version;
    }

    public static String URLEncode(String value) throws UnsupportedEncodingException {
        if (value == null) {
            return "";
        }
        value = URLEncoder.encode(value, "UTF-8");
        // URLEncoder uses form encoding with '+' for spaces; the replace gives percent-encoding.
        // Literal pluses are already %2B, so they stay intact.
        value = value.replace("+", "%20");
        return value;
    }
}
