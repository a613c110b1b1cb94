/*
 * Wraps one connected accessory. The constructor opens the UART link, and each request sends its
 * payload, then builds its response tags from data read back over the same link.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import android.hardware.usb.UsbAccessory;

import java.util.List;

public class Device {

	private boolean connected;

	private final FT31XUARTInterface uart;

	public Device(UsbAccessory accessory, IntegrionUsbManager usbManager) {
		uart = new FT31XUARTInterface(usbManager);
		uart.connect(accessory);
		connected = true;
	}

	void disconnect() {
		uart.disconnect();
		connected = false;
	}

	List<ResponseTag> makeRequest(Request request) {
		uart.sendData(request.getPayload());
		return new ResponseBuilder(uart, request, this).createResponse();
	}

	boolean isConnected() {
		return connected;
	}
}
