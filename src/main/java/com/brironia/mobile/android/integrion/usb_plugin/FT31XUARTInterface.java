package com.brironia.mobile.android.integrion.usb_plugin;

import android.hardware.usb.UsbAccessory;
import android.os.SystemClock;
import android.util.Log;

import com.brironia.mobile.android.integrion.usb_plugin.exceptions.IntegrionUSBDeviceConnectionException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Drives an FT312D UART bridge. A background thread fills readQueue, drained by readData, and
 * rawReadQueue, which keeps the last 6000 characters for getRawReadData.
 */
class FT31XUARTInterface { // FT312D

	private static final int BAUD_RATE = 38400;

	private IntegrionUsbManager usbManager;
	private FileInputStream inputStream = null;
	private FileOutputStream outputStream = null;

	private volatile boolean readEnabled = false;
	private boolean writeEnabled = false;
	private boolean connected;

	/**
	 * usbdata is the 1024-byte read buffer. writeusbdata holds one outgoing packet of at most 256
	 * bytes.
	 */
	private byte[] usbdata;
	private byte[] writeusbdata;

	private String lastSendData;

	private Queue<Character> readQueue;

	// bounded buffer holding the most recent raw serial data
	private final ArrayBlockingQueue<Character> rawReadQueue = new ArrayBlockingQueue<Character>(
			6000/* capacity */);

	FT31XUARTInterface(IntegrionUsbManager usbManager) {
		this.usbManager = usbManager;
		usbdata = new byte[1024];
		writeusbdata = new byte[256];
		inputStream = null;
		outputStream = null;
		readQueue = new ConcurrentLinkedQueue<Character>();
	}

	void connect(UsbAccessory accessory) {
		if (!connected) {
			inputStream = usbManager.getReadStream(accessory);
			outputStream = usbManager.getWriteStream(accessory);

			// The exception reaches DeviceManager through the Device constructor, and
			// DeviceManager reports RECONNECT.
			if ((inputStream == null) || (outputStream == null)) {
				Log.e(IntegrionUSBPlugin.TAG, "Could not open UART interface");

				throw new IntegrionUSBDeviceConnectionException();
			}

			if (readEnabled == false) {
				readEnabled = true;
				writeEnabled = true;
				readThread = new ReadThread(inputStream);
				readThread.start();
			}

			// Now configure the UART. If that fails, the read thread and streams are released
			// before the exception goes on.
			try {
				setConfig(BAUD_RATE, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
			} catch (IntegrionUSBDeviceConnectionException e) {
				disconnect();
				throw e;
			}

			Log.v(IntegrionUSBPlugin.TAG, "Connected to UART interface...");
			connected = true;
		}
	}

	void disconnect() {
		Log.v(IntegrionUSBPlugin.TAG, "Disconnecting from UART interface...");
		// Stops the read loop. writeEnabled stays set so the resend below is still written.
		readEnabled = false;
		if (lastSendData != null) {
			try {
				sendData(lastSendData);
				Log.v(IntegrionUSBPlugin.TAG, "Sent last data...");
			} catch (IntegrionUSBDeviceConnectionException e) {
				// Ignore the failure if the device is already gone
			}
		}
		writeEnabled = false;

		// The shared descriptor is closed first, then both stream wrappers. Close errors are
		// ignored.
		usbManager.closeFileDescriptor();
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			Log.v(IntegrionUSBPlugin.TAG, "closed inputStream");
		} catch (IOException e) {
		}

		try {
			if (outputStream != null) {
				outputStream.close();
			}
			Log.v(IntegrionUSBPlugin.TAG, "closed outputStream");
		} catch (IOException e) {
		}

		if (readThread != null) {
			try {
				// Waits for the read thread to leave its loop. This comes after the close, since a
				// read blocked on an accessory that sends nothing ends only when its stream closes.
				readThread.join();
				Log.v(IntegrionUSBPlugin.TAG, "read thread stopped");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		inputStream = null;
		outputStream = null;

		connected = false;
		Log.v(IntegrionUSBPlugin.TAG, "Disconnected from UART interface...");
	}

	void sendData(String data) {
		if (connected && writeEnabled) {
			lastSendData = data;
			// getBytes uses the platform default charset.
			byte transferdata[] = data.getBytes();
			int total;
			total = transferdata.length;
			// Empty data sends nothing. Data longer than 256 bytes is cut to its first 256.
			if (total < 1)
				return;
			else if (total > 256)
				total = 256;

			System.arraycopy(transferdata, 0, writeusbdata, 0, total);

			if (total != 64) {
				sendPacket(total);
				return;
			}

			// A 64 byte payload is sent as a 63 byte packet followed by
			// a 1 byte packet

			byte temp;
			// Example: a 64-byte payload goes out as bytes 0 to 62, then byte 63 is copied to
			// index 0 and sent alone.
			temp = writeusbdata[63];
			sendPacket(63);
			writeusbdata[0] = temp;
			sendPacket(1);
		}
	}

	String readData() {
		StringBuilder data = new StringBuilder();
		while (true) {
			// Drains everything queued so far. Returns an empty string if nothing has arrived.
			Character nextByte = readQueue.poll();
			if (nextByte == null) {
				break;
			}
			data.append(nextByte);
		}

		return data.toString();
	}

	String getRawReadData() {
		StringBuilder readData = new StringBuilder();
		// Takes a snapshot without removing anything, so repeated calls return the same data until
		// new bytes push old ones out.
		for (Character c : rawReadQueue.toArray(new Character[0])) {
			readData.append(c);
		}

		return readData.toString();
	}

	private ReadThread readThread;

	private class ReadThread extends Thread {
		FileInputStream inputStream;

		ReadThread(FileInputStream stream) {
			inputStream = stream;
			setPriority(Thread.MAX_PRIORITY);
		}

		public void run() {
			int readcount;
			int count;

			while (readEnabled) {
				try {
					if (inputStream != null) {
						readcount = inputStream.read(usbdata, 0, 1024);
						if (readcount > 0) {
							// drop the oldest characters to make room
							if (rawReadQueue.size() + readcount > 6000) {
								// Example: 5990 queued plus 20 read drops the 10 oldest, so after
								// appending the queue holds exactly 6000.
								int charsToRemove = rawReadQueue.size()
										+ readcount - 6000;

								for (int i = 0; i < charsToRemove; i++) {
									rawReadQueue.poll();
								}
							}
							for (count = 0; count < readcount; count++) {
								// The byte is sign-extended, so values above 0x7F become chars
								// from 0xFF80 upward, not Latin-1.
								char nextChar = (char) usbdata[count];
								readQueue.add(nextChar);
								rawReadQueue.add(nextChar);
							}
						}
					}
				} catch (IOException e) {
					// The error is logged and, after a pause, the loop keeps reading while
					// readEnabled is set.
					e.printStackTrace();
					SystemClock.sleep(100);
				}
			}
		}
	}

	private void sendPacket(int numBytes) {
		try {
			if (outputStream != null) {
				outputStream.write(writeusbdata, 0, numBytes);
			}
		} catch (IOException e) {
			// Only a missing-device write error is raised. Other write errors are logged and
			// dropped.
			if (e.getMessage().equals("write failed: ENODEV (No such device)")) {
				throw new IntegrionUSBDeviceConnectionException();
			}
			e.printStackTrace();
		}
	}

	private void setConfig(int baud, byte dataBits, byte stopBits, byte parity,
			byte flowControl) {
		// prepare the baud rate buffer
		writeusbdata[0] = (byte) baud;
		// Little-endian baud: 38400 is 0x9600, giving bytes 0x00, 0x96, 0x00, 0x00.
		writeusbdata[1] = (byte) (baud >> 8);
		writeusbdata[2] = (byte) (baud >> 16);
		writeusbdata[3] = (byte) (baud >> 24);

		// data
		writeusbdata[4] = dataBits;

		// stop bits
		writeusbdata[5] = stopBits;

		// parity
		writeusbdata[6] = parity;

		// flow control
		writeusbdata[7] = flowControl;

		// send the UART configuration packet
		sendPacket(8);
	}
}
