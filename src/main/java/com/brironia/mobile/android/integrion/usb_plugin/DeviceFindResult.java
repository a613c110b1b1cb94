/*
 * Holds the immutable outcome of a device lookup, built only through the four factories so each
 * state carries the right fields. Only READY holds a device and only NOT_AVAILABLE holds an error;
 * the other states leave both null.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

class DeviceFindResult {

	private final Device device;
	private final DeviceState state;
	private final DeviceConnectionError error;

	private DeviceFindResult(Device device, DeviceState state,
			DeviceConnectionError error) {
		this.device = device;
		this.state = state;
		this.error = error;
	}

	static DeviceFindResult ready(Device device) {
		return new DeviceFindResult(device, DeviceState.READY, null);
	}

	static DeviceFindResult waitingForPermission() {
		return new DeviceFindResult(null, DeviceState.WAITING_FOR_PERMISSION,
				null);
	}

	static DeviceFindResult notAvailable(DeviceConnectionError error) {
		return new DeviceFindResult(null, DeviceState.NOT_AVAILABLE, error);
	}

	static DeviceFindResult reconnect() {
		return new DeviceFindResult(null, DeviceState.RECONNECT, null);
	}
	
	public Device getDevice() {
		return device;
	}

	DeviceState getState() {
		return state;
	}

	/**
	 * Callers check this before getDevice, which returns null in every state other than READY.
	 */
	boolean deviceReady() {
		return state == DeviceState.READY;
	}

	DeviceConnectionError getError() {
		return error;
	}
}
