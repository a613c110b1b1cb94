/*
 * Takes the place of the CallbackContext a plugin receives for each call. sendPluginResult queues
 * every result, and answer() takes the first one, waiting up to 20 seconds. A test can call
 * execute and then read the reply, whether the plugin answered at once or from a worker thread.
 * plugin() finds the plugin instance the activity's Cordova web view created.
 */
package com.brironia.mobile.android.integrion;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

/**
 * A call from the web layer: the CallbackContext that PluginManager.exec would hand the plugin,
 * recording the result that the plugin sends, from whichever thread it comes.
 */
public class PluginCall extends CallbackContext {

    /**
     * An unbounded thread-safe queue, so a result sent from any thread is kept until answer()
     * reads it.
     */
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    public PluginCall() {
        // The callback id is only a label. The web view is null, and sendPluginResult is
        // overridden, so results go only to the queue.
        super("PluginCall", null);
    }

    /** The plugin that Cordova's PluginManager holds for the activity. */
    public static CordovaPlugin plugin(Activity activity) throws ReflectiveOperationException {
        // appView is a field of CordovaActivity that is not public, so it is read by reflection.
        // The plugin is looked up by the name it is registered under.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("IntegrionUSBPlugin");
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        results.add(pluginResult);
    }

    /** Waits a bounded time for the plugin's answer. */
    public PluginResult answer() throws InterruptedException {
        // Returns null after the timeout instead of blocking forever, and the assertion turns that
        // into a clear failure.
        PluginResult result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("the plugin sent no result", result);
        return result;
    }
}
