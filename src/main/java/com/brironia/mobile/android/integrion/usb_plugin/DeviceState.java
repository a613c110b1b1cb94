/*
 * Lists the states a device lookup reports; the plugin returns their names for getState.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

enum DeviceState {
	READY, WAITING_FOR_PERMISSION, RECONNECT, NOT_AVAILABLE;
}
