/*
 * Lists the reasons a device lookup can fail, each carrying the readable message that toString
 * returns instead of the constant name.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

enum DeviceConnectionError {
	NO_DEVICES("no USB device detected"),
	INVALID_MANUFACTURER("invalid USB manufacturer"),
	INVALID_MODEL("invalid USB model"),
	INVALID_VERSION("invalid USB version"),
	CONNECTION_ERROR("please unplug device and plug back in"),
	SHUTTING_DOWN("application shutting down");

	private final String message;

	private DeviceConnectionError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
