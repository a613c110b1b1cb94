/*
 * Drives the plugin through execute as the JS bridge would, on a MainActivity started with or
 * without the emulated device. It checks getState's accessory matching and permission flow, read
 * and write on the emulated device, calls that go unhandled, detach handling and shutdown. Each
 * test builds its own activity through start, and the After method destroys it unless the test
 * already did. Accessories are attached through Robolectric's USB manager shadow. Broadcasts are
 * delivered by idling the main looper.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.brironia.mobile.android.integrion.MainActivity;
import com.brironia.mobile.android.integrion.PluginCall;
import com.brironia.mobile.android.integrion.usb_plugin.exceptions.IntegrionUSBInvalidWriteDataException;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The plugin's jobs, called as Cordova's JS bridge calls them, on the app as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class IntegrionUSBPluginTest {

    /**
     * The two broadcasts the plugin registers receivers for. Tests count those receivers to see
     * whether the plugin is listening.
     */
    private static final Intent DETACHED = new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
    private static final Intent PERMISSION =
            new Intent("com.brironia.mobile.android.integrion.usb_plugin.USB_PERMISSION");

    /**
     * Set by start, and destroyActivity reads it, so every test must call start before anything
     * else.
     */
    private ActivityController<MainActivity> controller;
    private CordovaPlugin plugin;

    @After
    public void destroyActivity() {
        // Some tests destroy the activity themselves, and a second destroy is skipped here.
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
    }

    private void start(boolean mockUsb) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("mockUsb", mockUsb)).setup();
        plugin = PluginCall.plugin(controller.get());
    }

    /**
     * Fails unless execute reports the action handled and the result status is OK. The status is
     * compared by ordinal because getStatus returns an int.
     */
    private String answer(String action, String rawArgs) throws Exception {
        PluginCall call = new PluginCall();
        assertTrue(action + " was not handled", plugin.execute(action, rawArgs, call));
        PluginResult result = call.answer();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    /**
     * Returns the text between the first opening tag and the first closing tag; the 2 skips the
     * angle brackets. For example, between("<a>xy</a>", "a") starts at 0+1+2=3 and ends at index
     * 5, giving xy.
     */
    private static String between(String xml, String tag) {
        return xml.substring(xml.indexOf("<" + tag + ">") + tag.length() + 2, xml.indexOf("</" + tag + ">"));
    }

    private UsbAccessory attach(String manufacturer, String model, String version) {
        // UsbAccessory has no public constructor, so it is built by reflection. The arguments are
        // manufacturer, model, description, version, uri and serial, in that order.
        UsbAccessory accessory = ReflectionHelpers.callConstructor(UsbAccessory.class,
                ClassParameter.from(String.class, manufacturer), ClassParameter.from(String.class, model),
                ClassParameter.from(String.class, "description"), ClassParameter.from(String.class, version),
                ClassParameter.from(String.class, "uri"), ClassParameter.from(String.class, "serial"));
        // After this call the USB manager reports only this accessory, so each attach in a test
        // replaces the previous one.
        usb().setAttachedUsbAccessory(accessory);
        return accessory;
    }

    private ShadowUsbManager usb() {
        return shadowOf((UsbManager) controller.get().getSystemService(Context.USB_SERVICE));
    }

    private ShadowApplication application() {
        return shadowOf(controller.get().getApplication());
    }

    @Test
    public void getStateChecksTheAttachedAccessoryAndAsksForPermissionOnce() throws Exception {
        start(false);
        // With no accessory, and then with a wrong manufacturer, model or version, getState stays
        // NOT_AVAILABLE. Only FTDI with version 1.0 and a model this file uses gets further.
        assertEquals("NOT_AVAILABLE", answer("getState", "[]"));
        attach("Other", "FTDIUARTDemo", "1.0");
        assertEquals("NOT_AVAILABLE", answer("getState", "[]"));
        attach("FTDI", "Other", "1.0");
        assertEquals("NOT_AVAILABLE", answer("getState", "[]"));
        attach("FTDI", "Android Accessory FT312D", "2.0");
        assertEquals("NOT_AVAILABLE", answer("getState", "[]"));

        UsbAccessory accessory = attach("FTDI", "Android Accessory FT312D", "1.0");
        // The first call asks for permission. The second finds that request still pending and
        // registers no new receiver.
        assertEquals("WAITING_FOR_PERMISSION", answer("getState", "[]"));
        assertEquals("WAITING_FOR_PERMISSION", answer("getState", "[]"));
        // Each request registers for the permission broadcast: one request until it arrives.
        assertEquals(1, application().getReceiversForIntent(PERMISSION).size());
        // This broadcast arrives without permission having been granted. The next getState asks
        // again, and the receiver count rises to two.
        controller.get().sendBroadcast(PERMISSION);
        // Delivers the queued broadcast on the main looper before the next call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WAITING_FOR_PERMISSION", answer("getState", "[]"));
        assertEquals(2, application().getReceiversForIntent(PERMISSION).size());

        // Once the manager reports permission, getState connects and answers READY.
        usb().grantPermission(accessory);
        assertEquals("READY", answer("getState", "[]"));
    }

    @Test
    public void readAnswersTheEmulatedDevicesTags() throws Exception {
        // With the emulated device, read answers XML holding every named element inside an index
        // element. The checked values are the fixed ones that device reports.
        start(true);
        String xml = answer("read", "[]");
        for (String tag : new String[] {"options", "values", "errors", "eddata", "cddata", "rfid", "rfid2", "rfid3", "cable"}) {
            assertTrue(tag + " missing from " + xml, xml.contains("<" + tag + ">"));
        }
        assertTrue(xml.contains("<index>"));
        assertEquals("12099487", between(xml, "options"));
        assertTrue(between(xml, "values").startsWith("0,100.00,"));
    }

    @Test
    public void writePostsXmlAndTheNextReadShowsIt() throws Exception {
        start(true);
        // A write answers with XML ending in a POST element. The following read shows the second
        // value as 200.00, where a fresh device shows 100.00.
        assertTrue(answer("write", "[\"<index><a>1</a><b>22</b></index>\"]").endsWith("<index><POST>123</POST></index>"));
        assertTrue(between(answer("read", "[]"), "values").startsWith("0,200.00,"));

        // Bad arguments are thrown out of execute, not sent as error results. A missing argument
        // raises JSONException, and text that is not XML raises
        // IntegrionUSBInvalidWriteDataException.
        try {
            plugin.execute("write", "[]", new PluginCall());
            fail("write with no argument");
        } catch (JSONException expected) {
        }
        try {
            plugin.execute("write", "[\"not xml\"]", new PluginCall());
            fail("write with data that is not XML");
        } catch (IntegrionUSBInvalidWriteDataException expected) {
        }
    }

    @Test
    public void unknownActionsAndRequestsWithNoDeviceAreNotHandled() throws Exception {
        start(true);
        // An unknown action is not handled, and neither are read and write when no device is
        // connected.
        assertFalse(plugin.execute("unknown", "[]", new PluginCall()));
        // The first activity is destroyed before a second one is started without the emulated
        // device.
        controller.destroy();
        start(false);
        assertFalse(plugin.execute("read", "[]", new PluginCall()));
        assertFalse(plugin.execute("write", "[\"<index><a>1</a></index>\"]", new PluginCall()));
    }

    /**
     * Reaches READY through the accessory path. It starts without the emulated device, attaches a
     * matching accessory and grants permission, and then getState connects.
     */
    private void startOnAnAttachedAccessory() throws Exception {
        start(false);
        usb().grantPermission(attach("FTDI", "FTDIUARTDemo", "1.0"));
        assertEquals("READY", answer("getState", "[]"));
    }

    @Test
    public void detachDisconnectsAndTheNextGetStateConnectsAgain() throws Exception {
        startOnAnAttachedAccessory();
        // While connected, the plugin listens for detach with exactly one receiver.
        assertEquals(1, application().getReceiversForIntent(DETACHED).size());

        // Detach disconnects and unregisters that receiver. The accessory is still reported as
        // attached, so the next getState connects again and registers anew.
        controller.get().sendBroadcast(DETACHED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, application().getReceiversForIntent(DETACHED).size());

        assertEquals("READY", answer("getState", "[]"));
        assertEquals(1, application().getReceiversForIntent(DETACHED).size());
    }

    @Test
    public void destroyingTheActivityShutsThePluginDown() throws Exception {
        startOnAnAttachedAccessory();
        // Destroying the activity stops CleanUpService and disconnects the plugin. The plugin
        // object the test still holds then answers NOT_AVAILABLE.
        controller.destroy();
        assertEquals(CleanUpService.class.getName(), application().getNextStoppedService().getComponent().getClassName());
        assertEquals("NOT_AVAILABLE", answer("getState", "[]"));
    }
}
