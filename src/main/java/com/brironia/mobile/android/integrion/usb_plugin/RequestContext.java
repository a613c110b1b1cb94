/*
 * Performs one round trip when run: the device sends the request and returns parsed tags,
 * XMLResponseBuilder turns them into an XML string, and the Cordova callback receives it. Only the
 * two plugin exceptions are caught here, and each maps to a fixed error code for the JavaScript
 * side.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import android.util.Log;

import com.brironia.mobile.android.integrion.usb_plugin.exceptions.IntegrionResponseError;
import com.brironia.mobile.android.integrion.usb_plugin.exceptions.IntegrionUSBDeviceConnectionException;

import java.util.List;

import org.apache.cordova.CallbackContext;

/**
 * Represents a context for request/response round trip in a device connected by USB.
 */
class RequestContext implements Runnable {
    private final Request request;
    private final CallbackContext callbackContext;
    private final Device device;

    RequestContext(Request request, CallbackContext callbackContext, Device device) {
        this.request = request;
        this.callbackContext = callbackContext;
        this.device = device;
    }

    @Override
    public void run() {
        try {
            List<ResponseTag> tags = device.makeRequest(request);
            String response = XMLResponseBuilder.build(tags);
            Log.v(IntegrionUSBPlugin.TAG, "Sending response: " + response);
            callbackContext.success(response);
        } catch (IntegrionUSBDeviceConnectionException e) {
            Log.v(IntegrionUSBPlugin.TAG, "Read error: " + e);
            callbackContext.error("DEVICE_CONNECTION_ERROR");
        } catch (IntegrionResponseError e) {
            Log.v(IntegrionUSBPlugin.TAG, "Read error: " + e);
            callbackContext.error("RESPONSE_ERROR");
        }
    }
}
