package com.garrevik.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Remembers that the screen went off, until clearStatus; the flag is shared by every instance.
 */
public class ScreenTurnedOffReceiver extends BroadcastReceiver {

    private static boolean screenTurnedOff = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenTurnedOff = true;
        }
    }

    public static boolean hasScreenTurnedOff() {
        return screenTurnedOff;
    }

    public static void clearStatus() {
        screenTurnedOff = false;
    }
}
