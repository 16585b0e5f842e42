package com.garrevik.android.alma;

import android.preference.PreferenceManager;

import com.garrevik.android.Garrevik;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * The app as a new process starts it. Robolectric keeps the app classes' statics from test to test:
 * the preferences the alma classes took at class load and the DMP singleton are reset to this
 * test's before the app starts, and the log trees planted by earlier starts are removed.
 */
public class FreshStartApp extends Garrevik {

    @Override
    public void onCreate() {
        if (Garrevik.getAppContext() != null) {
            for (Class<?> c : new Class<?>[] {IAB.class, AlmaCMP.class, CMPWebViewActivity.class}) {
                set(c, "sp", PreferenceManager.getDefaultSharedPreferences(this));
            }
            set(AlmaDMP.class, "INSTANCE", null);
        }
        Timber.uprootAll();
        super.onCreate();
    }

    private static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
