/*
 * Abstracts the USB accessory calls the plugin needs, so the device manager and UART code can run
 * on either the platform USB service or the emulated manager chosen at plugin start.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import android.app.PendingIntent;
import android.hardware.usb.UsbAccessory;

import java.io.FileInputStream;
import java.io.FileOutputStream;

interface IntegrionUsbManager {

	UsbAccessory[] getAccessoryList();

	boolean hasPermission(UsbAccessory accessory);

	void requestPermission(UsbAccessory accessory,
			PendingIntent permissionIntent);

	FileInputStream getReadStream(UsbAccessory accessory);

	FileOutputStream getWriteStream(UsbAccessory accessory);

	void closeFileDescriptor();
}
