/*
 * Ends the app's own process when its task is removed from recents, so the accessory's open file
 * descriptor is released with it. The service is only started, never bound.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

/**
 * Releases the USB accessory when the app is swiped away, for the case in which the plugin's
 * onDestroy never comes.
 */
public class CleanUpService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only ever runs as a started service.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // This is called when the app is swiped away in the recents list.
        Log.v(IntegrionUSBPlugin.TAG, "CleanUpService onTaskRemoved called. Ending the process to release the USB accessory.");
        // Ending the process closes the accessory's file descriptor, so a new start can open it.
        Process.killProcess(Process.myPid());
    }
}
