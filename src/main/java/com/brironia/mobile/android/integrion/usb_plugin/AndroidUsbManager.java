/*
 * Adapts the platform UsbManager to the IntegrionUsbManager interface, passing accessory listing
 * and permission calls straight through. The read and write streams both wrap one shared
 * ParcelFileDescriptor. Whichever stream is requested first opens it, and the other reuses it. It
 * stays open until closeFileDescriptor releases it, so the next stream request opens the accessory
 * again.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import android.app.PendingIntent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class AndroidUsbManager implements IntegrionUsbManager {

	private UsbManager usbManager;
	/**
	 * Null until the first stream request, and set back to null only after a successful close, so
	 * a close that throws keeps the old descriptor.
	 */
	private ParcelFileDescriptor fileDescriptor;

	public AndroidUsbManager(UsbManager usbManager) {
		this.usbManager = usbManager;
	}

	@Override
	public UsbAccessory[] getAccessoryList() {
		return usbManager.getAccessoryList();
	}

	@Override
	public boolean hasPermission(UsbAccessory accessory) {
		return usbManager.hasPermission(accessory);
	}

	@Override
	public void requestPermission(UsbAccessory accessory,
			PendingIntent permissionIntent) {
		usbManager.requestPermission(accessory, permissionIntent);
	}

	@Override
	public FileInputStream getReadStream(UsbAccessory accessory) {
		if (fileDescriptor == null) {
			fileDescriptor = usbManager.openAccessory(accessory);
		}

		return (fileDescriptor == null) ? null : new FileInputStream(fileDescriptor.getFileDescriptor());
	}

	@Override
	public FileOutputStream getWriteStream(UsbAccessory accessory) {
		if (fileDescriptor == null) {
			fileDescriptor = usbManager.openAccessory(accessory);
		}

		return (fileDescriptor == null) ? null : new FileOutputStream(fileDescriptor.getFileDescriptor());
	}

	@Override
	public void closeFileDescriptor() {
		if (fileDescriptor != null) {
			try {
				fileDescriptor.close();
				fileDescriptor = null;
				Log.v(IntegrionUSBPlugin.TAG, "closed file descriptor");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
