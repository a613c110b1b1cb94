/*
 * Starts MainActivity with the emulated USB device and checks the whole start path. The web layer
 * loads the bundled page, and the two services are started. The registered plugin then answers a
 * getState call made through PluginCall with READY. The answer is printed as well, so a run shows
 * what the plugin said.
 */
package com.brironia.mobile.android.integrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.brironia.mobile.android.integrion.usb_plugin.CleanUpService;
import com.brironia.mobile.android.integrion.usb_plugin.IntegrionUSBPlugin;
import com.brironia.mobile.android.integrion.usb_plugin.RestartService;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start job, on the emulated device; README's start command runs it and prints what the
 * plugin answers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsCordovaWithThePluginAndItsServices() throws Exception {
        // setup() runs create, start and resume. The mockUsb extra selects the emulated device, so
        // getState can answer READY with no accessory attached.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("mockUsb", true)).setup();
        MainActivity activity = controller.get();

        // The WebView is found by id 100, so the id the activity gives it must match this one.
        WebView webView = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());

        ShadowApplication application = shadowOf(activity.getApplication());
        Set<String> started = new HashSet<>();
        // Drains every start request Robolectric recorded. Comparing as a set ignores start order
        // and repeats, but still fails on a missing or extra service.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertEquals(Set.of(CleanUpService.class.getName(), RestartService.class.getName()), started);

        CordovaPlugin plugin = PluginCall.plugin(activity);
        assertTrue(plugin instanceof IntegrionUSBPlugin);
        PluginCall call = new PluginCall();
        // The arguments go in as the raw JSON array text. The reply may come from another thread,
        // which is why answer() waits for it.
        plugin.execute("getState", "[]", call);
        String state = call.answer().getStrMessage();
        System.out.println("IntegrionUSBPlugin getState answers: " + state);
        assertEquals("READY", state);
        controller.destroy();
    }
}
