/*
 * Finds, checks and connects the USB accessory, then caches the resulting Device so later lookups
 * return it directly. find walks a fixed chain: the shutdown flag, the cached device, the first
 * listed accessory, manufacturer, model and version checks on its string form, permission, and
 * finally connection. The same object is also the broadcast receiver for the permission reply and
 * for detach. Both broadcasts change state that find reads: the pending-permission flag and the
 * cached device.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.brironia.mobile.android.integrion.usb_plugin.exceptions.IntegrionUSBDeviceConnectionException;

public class DeviceManager extends BroadcastReceiver {

	/**
	 * These are matched as substrings of UsbAccessory.toString(), not against the accessory
	 * getters, and either model string is accepted.
	 */
	static final String MANUFACTURER_STRING = "mManufacturer=FTDI";
	static final String MODEL_STRING_1 = "mModel=FTDIUARTDemo";
	static final String MODEL_STRING_2 = "mModel=Android Accessory FT312D";
	static final String VERSION_STRING = "mVersion=1.0";
	private static final String ACTION_USB_PERMISSION = "com.brironia.mobile.android.integrion.usb_plugin.USB_PERMISSION";

	private final Context context;

	private final IntegrionUsbManager usbManager;

	/**
	 * Read and written only under this object's monitor, since both find and onReceive touch it.
	 */
	private boolean permissionRequestPending;
	private Device device;
	private boolean shuttingDown;

	public DeviceManager(Context context, IntegrionUsbManager usbManager) {
		this.context = context;
		this.usbManager = usbManager;
	}

	/**
	 * Example: with permission already granted and the first accessory matching all three strings,
	 * the first call connects and returns READY. Later calls return the cached device without
	 * looking at the accessory list.
	 */
	public DeviceFindResult find() {
		DeviceFindResult result;

		if (shuttingDown) {
			result = DeviceFindResult
					.notAvailable(DeviceConnectionError.SHUTTING_DOWN);
		} else if (device != null) {
			result = DeviceFindResult.ready(device);
		} else {
			UsbAccessory[] accessories = usbManager.getAccessoryList();
			if (accessories == null || accessories.length == 0) {
				result = DeviceFindResult
						.notAvailable(DeviceConnectionError.NO_DEVICES);
			} else {
				// Only the first listed accessory is considered; the others are never checked.
				UsbAccessory accessory = accessories[0];

				if (!accessory.toString().contains(MANUFACTURER_STRING)) {
					result = DeviceFindResult
							.notAvailable(DeviceConnectionError.INVALID_MANUFACTURER);
				} else if (!accessory.toString().contains(MODEL_STRING_1)
						&& !accessory.toString().contains(MODEL_STRING_2)) {
					result = DeviceFindResult
							.notAvailable(DeviceConnectionError.INVALID_MODEL);
				} else if (!accessory.toString().contains(VERSION_STRING)) {
					result = DeviceFindResult
							.notAvailable(DeviceConnectionError.INVALID_VERSION);
				} else if (!usbManager.hasPermission(accessory)) {
					// Asks for permission at most once until onReceive clears the flag on the
					// permission broadcast, which it is registered for here.
					synchronized (this) {
						if (!permissionRequestPending) {
							context.registerReceiver(this, new IntentFilter(ACTION_USB_PERMISSION));
							PendingIntent permissionIntent = PendingIntent.getBroadcast(
									context, 0, new Intent(ACTION_USB_PERMISSION), 0);
							usbManager.requestPermission(accessory, permissionIntent);
							permissionRequestPending = true;
						}
					}
					// Reported on every call while permission is missing, whether or not a request
					// went out on this call.
					result = DeviceFindResult.waitingForPermission();
				} else {
					Log.v(IntegrionUSBPlugin.TAG, "Found FTDI accessory...");
					try {
						device = new Device(accessory, usbManager);
					} catch (IntegrionUSBDeviceConnectionException e) {
						Log.e(IntegrionUSBPlugin.TAG, "Connection error. Disconnect/reconnect required.");
						// Returns at once with device still null, so the next find retries the
						// whole chain.
						return DeviceFindResult.reconnect();
					}
					// Registered for detach only after a device connects, which is what
					// disconnect() relies on when it unregisters.
					registerForDeviceDetach();
					result = DeviceFindResult.ready(device);
				}
			}
		}

		return result;
	}

	@Override
	public void onReceive(Context context, Intent intent) {		
		String action = intent.getAction();

		// A permission reply only clears the pending flag; the next find sees the new permission
		// and connects.
		if (action.equals(ACTION_USB_PERMISSION)) {
			synchronized (this) {
				permissionRequestPending = false;
			}
		}

		// Drops the cached device, so the next find starts again from the accessory list.
		if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
			Log.v(IntegrionUSBPlugin.TAG, "Device detached...");
			disconnect(false);
		}
	}

	/**
	 * true makes every later find() report SHUTTING_DOWN. A detach passes false, so a reattached
	 * device can still be found. Unregisters, from both broadcasts, only when a device existed,
	 * which is when registration for detach happened.
	 */
	public void disconnect(boolean shuttingDown) {
		this.shuttingDown = shuttingDown;
		if (device != null) {
			device.disconnect();
			device = null;
			context.unregisterReceiver(this);
		}
	}

	private void registerForDeviceDetach() {
		IntentFilter filter = new IntentFilter(
				UsbManager.ACTION_USB_ACCESSORY_DETACHED);

		context.registerReceiver(this, filter);
	}
}
