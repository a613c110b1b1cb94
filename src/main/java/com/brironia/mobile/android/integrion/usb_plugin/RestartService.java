package com.brironia.mobile.android.integrion.usb_plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

/**
 * Schedules a repeating alarm that triggers the RestartReceiver while this
 * service is running.
 */
public class RestartService extends Service {
    private PendingIntent alarmIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        scheduleRestartAlarm();
    }

    @Override
    public void onDestroy() {
        cancelRestartAlarm();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * With START_STICKY the recreated service runs onCreate again, which reschedules the alarm.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Used to ensure the service restarts if it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // This is called when the app is swiped away in the recents list.
        Log.v(IntegrionUSBPlugin.TAG, "RestartService onTaskRemoved called. Stopping automatic restart.");
        // Cancelled before stopping, so the receiver cannot bring the app back after the user
        // removed it.
        cancelRestartAlarm();
        stopSelf();
    }

    private void scheduleRestartAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, RestartReceiver.class);
        // Built from the same intent, request code and flags each time, so cancel matches this
        // PendingIntent.
        alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        int timeInSeconds = 60;
        // The first alarm fires after 5 s, then every 60 s. ELAPSED_REALTIME does not wake the
        // device; alarms missed while asleep are delivered on wake.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, (timeInSeconds * 1000), alarmIntent);
    }

    private void cancelRestartAlarm() {
        if (alarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
        }
    }
}
