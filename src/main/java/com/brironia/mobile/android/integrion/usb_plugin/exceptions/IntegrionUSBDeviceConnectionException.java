package com.brironia.mobile.android.integrion.usb_plugin.exceptions;

// thrown when there is a problem opening a connection to the USB connected Integrion
public class IntegrionUSBDeviceConnectionException extends RuntimeException {
}
