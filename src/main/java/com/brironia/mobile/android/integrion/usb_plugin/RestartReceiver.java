/*
 * Handles a broadcast by reading a last-alive time in milliseconds from the private preferences
 * file, and starts MainActivity in a new task when that time is more than two minutes old. A
 * missing entry reads as 0, which never triggers a restart.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.brironia.mobile.android.integrion.MainActivity;

/**
 * Receives a periodic alarm and restarts the application if the last recorded
 * alive time is older than a specified amount of time.
 */
public class RestartReceiver extends BroadcastReceiver {
    static final String RESET_LAST_ALIVE_KEY = "lastAlive";
    static final String RESET_PREFERENCE_NAME = IntegrionUSBPlugin.TAG + ":RestartPreference";
    private static final long DEAD_APP_RESTART_DURATION_MS = 2 * 60 * 1000;

    @Override
    public void onReceive(final Context context, Intent intent) {
        long lastAliveTime = getLastAlive(context);
        if (timeToRestartApp(lastAliveTime)) {
            restartApp(context);
        }
    }

    private long getLastAlive(Context context) {
        SharedPreferences settings = context.getSharedPreferences(RESET_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return settings.getLong(RESET_LAST_ALIVE_KEY, 0);
    }

    private boolean timeToRestartApp(long lastAliveTime) {
        long currentTime = System.currentTimeMillis();
        long timeSinceAlive = currentTime - lastAliveTime;
        // Example: last alive at 1,000,000 ms and now 1,130,000 ms gives 130,000 > 120,000, so the
        // app restarts; a gap of exactly 120,000 does not.
        return lastAliveTime > 0 && timeSinceAlive > DEAD_APP_RESTART_DURATION_MS;
    }

    private void restartApp(Context context) {
        Log.i(IntegrionUSBPlugin.TAG, "restarting application");
        Intent i = new Intent(context, MainActivity.class);
        // A broadcast receiver's context is not an activity, so Android requires NEW_TASK to start
        // an activity from it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
