/*
 * Checks the keep-alive parts as Android would call them. Every plugin call stores a last-alive
 * time in RestartReceiver's preferences. RestartService schedules a repeating alarm aimed at
 * RestartReceiver and cancels it on destroy or task removal. The receiver relaunches MainActivity
 * only when that stored time is old enough, and CleanUpService kills the process. Everything runs
 * against the Robolectric application and its alarm, preference and process shadows.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.SystemClock;

import com.brironia.mobile.android.integrion.MainActivity;
import com.brironia.mobile.android.integrion.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;

/** Keep-alive, the restart watchdog and clean-up on task removal, as Android calls them. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private final Application application = RuntimeEnvironment.getApplication();

    private SharedPreferences restartPreferences() {
        return application.getSharedPreferences(RestartReceiver.RESET_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void everyPluginCallRecordsLastAliveWhereTheReceiverReadsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Taken before the call, so any time the call writes is at least this. The getLong default
        // of 0 fails the check if nothing is written.
        long before = System.currentTimeMillis();
        PluginCall.plugin(controller.get()).execute("getState", "[]", new PluginCall());
        assertTrue(restartPreferences().getLong(RestartReceiver.RESET_LAST_ALIVE_KEY, 0) >= before);
        controller.destroy();
    }

    @Test
    public void restartServiceSchedulesTheWatchdogAlarmUntilDestroyed() {
        ServiceController<RestartService> service = Robolectric.buildService(RestartService.class).create();
        // The alarm counts time since boot, first fires 5000 ms after creation and repeats every
        // 60000 ms. Robolectric's clock has not moved since creation, so the trigger time can be
        // compared exactly.
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.getTriggerAtMs());
        assertEquals(60000, alarm.getIntervalMs());
        // The alarm's PendingIntent names RestartReceiver as its component.
        assertEquals(RestartReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        service.destroy();
        // Nothing remains scheduled after destroy, which shows destroy cancels the alarm.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void restartServiceStopsTheWatchdogWhenTheTaskIsRemoved() {
        RestartService service = Robolectric.buildService(RestartService.class).create().get();
        // Removing the task cancels the alarm and makes the service stop itself, whereas
        // CleanUpService ends the process.
        service.onTaskRemoved(new Intent());
        assertNull(alarms().getNextScheduledAlarm());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void restartReceiverRestartsTheAppOnlyWhenLastAliveIsOld() {
        RestartReceiver receiver = new RestartReceiver();
        // With no stored time, and with one 60000 ms old, nothing is started. At 121000 ms old the
        // receiver starts MainActivity, so the age limit lies between those two.
        receiver.onReceive(application, new Intent());
        assertNull(shadowOf(application).getNextStartedActivity());

        restartPreferences().edit().putLong(RestartReceiver.RESET_LAST_ALIVE_KEY, System.currentTimeMillis() - 60000).commit();
        receiver.onReceive(application, new Intent());
        assertNull(shadowOf(application).getNextStartedActivity());

        restartPreferences().edit().putLong(RestartReceiver.RESET_LAST_ALIVE_KEY, System.currentTimeMillis() - 121000).commit();
        receiver.onReceive(application, new Intent());
        Intent restart = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // NEW_TASK is required because the start comes from a receiver's context, not from an
        // activity.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void cleanUpServiceEndsTheProcessThatHoldsTheAccessoryWhenTheTaskIsRemoved() {
        // ShadowProcess records the kill instead of ending the test run.
        Robolectric.buildService(CleanUpService.class).create().get().onTaskRemoved(new Intent());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
