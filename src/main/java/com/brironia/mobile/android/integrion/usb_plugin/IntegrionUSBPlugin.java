/*
 * Exposes the USB accessory to the web layer as a Cordova plugin with getState, read and write
 * actions. On start it picks the real or emulated USB manager, creates the device manager, a
 * request builder and a single-thread executor, and starts two services. Each action records a
 * last-alive timestamp and runs a device lookup. It then either answers with the lookup state or
 * queues a request for the ready device, which the executor runs off the calling thread, one at a
 * time.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class IntegrionUSBPlugin extends CordovaPlugin {

	static String TAG = "IntegrionUSBPlugin";

	private static final String GET_STATE_ACTION = "getState";
	private static final String READ_ACTION = "read";
	private static final String WRITE_ACTION = "write";

	private DeviceManager deviceManager;
	private ExecutorService requestExecutor;
	private RequestBuilder requestBuilder;
	private Intent cleanUpServiceIntent;

	@Override
	protected void pluginInitialize() {
		Log.v(TAG, "Initializing plugin...");

		Activity activity = this.cordova.getActivity();
		Context context = activity.getApplicationContext();

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		// The intent extra "mockUsb" (am start ... --ez mockUsb true) swaps in the emulated FT312D.
		deviceManager = new DeviceManager(context, activity.getIntent().getBooleanExtra("mockUsb", false)
				? new MockUsbManager(context) : new AndroidUsbManager(usbManager));
		requestBuilder = new RequestBuilder();
		// A single worker thread, so device requests never overlap on the UART link.
		requestExecutor = Executors.newSingleThreadExecutor();

		cleanUpServiceIntent = new Intent(activity, CleanUpService.class);
		activity.startService(cleanUpServiceIntent);
		activity.startService(new Intent(activity, RestartService.class)); 
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "Destroying plugin...");
		// Passing true marks the manager as shutting down before the executor stops, so any later
		// lookups report SHUTTING_DOWN.
		deviceManager.disconnect(true);
		requestExecutor.shutdown();
		cordova.getActivity().stopService(cleanUpServiceIntent);
		super.onDestroy();
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		boolean handled = true;

		Log.i(TAG, "Executing " + action);
		setLastAlive();

		// Runs before the action is matched, so even getState can prompt for permission or connect
		// the device.
		DeviceFindResult result = deviceManager.find();

		if (action.equals(GET_STATE_ACTION)) {
			Log.v(TAG, "state: "+result.getState()+", error: "+result.getError());
			// Sends the enum name, such as READY or WAITING_FOR_PERMISSION, even when no device is
			// present.
			callbackContext.success(result.getState().toString());
		} else if (result.deviceReady() && action.equals(READ_ACTION)) {
			Request request = requestBuilder.build();
			requestExecutor.execute(new RequestContext(request, callbackContext, result.getDevice()));
		} else if (result.deviceReady() && action.equals(WRITE_ACTION)) {
			// The write payload is the first argument; if it is missing, getString throws a
			// JSONException out of execute.
			String data = args.getString(0);
			Request request = requestBuilder.build(data);
			requestExecutor.execute(new RequestContext(request, callbackContext, result.getDevice()));
		} else {
			// Read or write with no ready device, and any unknown action, end up here; returning
			// false lets Cordova report the action as unhandled.
			handled = false;
		}

		return handled;
	}
	
	/**
	 * Stores the current time in milliseconds under the restart preference key, refreshed on every
	 * action call.
	 */
	private void setLastAlive(){
		SharedPreferences settings = cordova.getActivity().getSharedPreferences(RestartReceiver.RESET_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(RestartReceiver.RESET_LAST_ALIVE_KEY, System.currentTimeMillis());
		editor.apply();
	}
}
