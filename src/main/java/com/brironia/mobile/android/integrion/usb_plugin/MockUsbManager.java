/*
 * Stands in for the USB manager by backing the accessory streams with two temporary files in the
 * app cache directory, so code using getWriteStream and getReadStream talks to a background thread
 * instead of a peripheral. Bytes written to the write stream land in the to-device file, which
 * ReadWriteThread polls line by line every 100 ms. When a line carries one of two request markers,
 * the thread writes a canned response into the from-device file, which the read stream returns.
 * One marker gets a nine-tag response; the other gets a single POST tag and flips a toggle that
 * changes one value in later nine-tag responses.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * For emulating FTDI driver communications used by USBManager through temporary
 * files, so that a real USB peripheral does not have to be attached for testing.
 */
class MockUsbManager implements IntegrionUsbManager {
    /**
     * The four streams pair up by file: dataToDeviceWriteStream and dataToDeviceReader share the
     * to-device file, and dataFromDeviceWriter and dataFromDeviceReadStream share the from-device
     * file. Each reader keeps its own file position, so it sees data as the matching writer
     * appends it.
     */
    private FileOutputStream dataToDeviceWriteStream;
    private BufferedReader dataToDeviceReader;
    private FileInputStream dataFromDeviceReadStream;
    private BufferedWriter dataFromDeviceWriter;
    /**
     * Keeps ReadWriteThread looping; it is set true just before the thread starts.
     */
    private boolean running;

    MockUsbManager(Context appContext) {
        try {
            File cacheDir = appContext.getCacheDir();
            File dataToDeviceFile = File.createTempFile("integrion-mock-usb-to-device", ".txt", cacheDir);
            File dataFromDeviceFile = File.createTempFile("integrion-mock-usb-from-device", ".txt", cacheDir);

            Log.v(IntegrionUSBPlugin.TAG, "USB data to device temp file: " + dataToDeviceFile);
            Log.v(IntegrionUSBPlugin.TAG, "USB data from device temp file: " + dataFromDeviceFile);

            // Both ends of each file are opened before the thread starts, so the thread never sees
            // a null reader or writer.
            dataToDeviceWriteStream = new FileOutputStream(dataToDeviceFile);
            dataToDeviceReader = new BufferedReader(new FileReader(dataToDeviceFile));
            dataFromDeviceReadStream = new FileInputStream(dataFromDeviceFile);
            dataFromDeviceWriter = new BufferedWriter(new FileWriter(dataFromDeviceFile));

            running = true;
            new ReadWriteThread().start();
        } catch (IOException e) {
            // On failure the stack trace is printed, the streams not yet opened stay null and no
            // thread starts, so getReadStream and getWriteStream can then return null.
            e.printStackTrace();
        }
    }

    @Override
    public UsbAccessory[] getAccessoryList() {
        UsbAccessory result[];
        try {
            // The UsbAccessory constructor is hidden from the SDK, so an instance
            // is created through reflection.
            Constructor<UsbAccessory> accConstructor =
                    UsbAccessory.class.getConstructor(String.class, String.class, String.class,
                    String.class, String.class, String.class);
            // The six strings fill the hidden constructor's parameters in order. Any reflective
            // failure, such as NoSuchMethodException from getConstructor, is logged and yields an
            // empty array, so callers see no accessory.
            result = new UsbAccessory[]{accConstructor.newInstance(
                    "mManufacturer=FTDI", "mModel=FTDIUARTDemo", "Mock usb accessory",
                    "mVersion=1.0", "Mock URI", "Mock Serial")};

        } catch (Exception e) {
            Log.v(IntegrionUSBPlugin.TAG, e.getLocalizedMessage());
            result = new UsbAccessory[0];
        }
        return result;
    }

    @Override
    public boolean hasPermission(UsbAccessory accessory) {
        // Permission is always reported as granted, so requestPermission needs no body.
        return true;
    }

    @Override
    public void requestPermission(UsbAccessory accessory, PendingIntent permissionIntent) {
    }

    @Override
    public FileInputStream getReadStream(UsbAccessory usbAccessory) {
        // The same stream is returned on every call, whatever accessory is passed; it reads what
        // ReadWriteThread writes.
        return dataFromDeviceReadStream;
    }

    @Override
    public FileOutputStream getWriteStream(UsbAccessory usbAccessory) {
        return dataToDeviceWriteStream;
    }

    @Override
    public void closeFileDescriptor() {
    }

    private String buildResponseHeader(String cid) {
        // Every mock response starts with this header carrying the cid. ResponseBuilder finds a
        // response by the last occurrence of header + "=" + cid and discards split parts that
        // contain the header.
        return GainspanConstants.AT_XMLSEND_HEADER + "=" + cid + ",6,500,/gainspan/profile/brironia,index,9";
    }

    /**
     * Builds nine G tags, matching REQUIRED_GET_TAGS in count. Each is ESC + "G" + cid + a
     * four-digit decimal length + name:value, e.g. "0008errors:0" since "errors:0" is 8
     * characters. A false toggle puts "100.00" in the values tag and a true toggle puts "200.00".
     */
    private String buildReadResponse(boolean toggle, String cid) {
        String errorValue = toggle ? "200.00" : "100.00";
        return buildResponseHeader(cid) +
                GainspanConstants.ESC + "G" + cid + "0016options:12099487" +
                GainspanConstants.ESC + "G" + cid + "0467values:0," + errorValue + ",6.00,4.60,0,3000.00,200.00,1,0,120,5940,2,0.10,0,0,0.00,0,0,0,0.49,0,0,0.48,0,0.49,0,0.49,1960.00,1960.00,0.5,1.7,0.00,0.00,0,0,240.00,24.00,0.00,0.00,0,0,0,0.00,0,0.00,0,0,0 .0,880840801027,2,0,100.00,0,0.0,0,0,0,0.00,0,0.0,0,0,0,741.91,0,24.00,0,24.00,0,100,12004,0,0,0,0,0,0,25.0,22.5,0,0,15.0,17.5,1,0,35.0,32.5,0,0,1,0,10.00,0,1,0,10.00,1,0,0,1,0,0,1,0,0,1,0,0,0,0,0,1,0 ,1,0,-1,0,0.00,0.00,66,3,5,0,0,3,20151105A01,0,0,0,0,1,1,2,10.00,1.00,0,0,0" +
                GainspanConstants.ESC + "G" + cid + "0008errors:0" +
                GainspanConstants.ESC + "G" + cid + "0008eddata:0" +
                GainspanConstants.ESC + "G" + cid + "0100cddata:8,200,1960.00000,1970.00000,1990.00000,2020.00000,2060.00000,2110.00000,2170.00000,2240.00000" +

                GainspanConstants.ESC + "G" + cid + "0407rfid:3,0,1,2,060549,120660,151028019,14271870,151028,0,44306,15314409,36,1500,,,13585893,,,83225,151029003,250,1325,4000,60,285.00,7.50,4.00,1.00,,,,,,R,2,2,059660,122263,151028024,14111150,,,,,,1500,,,13585893,83217,151216005,83225,151029003,,,3000,,1500.00,,,,,,,,,R,4,2,060551,120671,151028020,14271870,151028,0,61980,28,36,15860712,,,13606063,83217,151216005,,,50,4993,4000,60,10.00,13. 00,4.00,,,,,,,R," +
                GainspanConstants.ESC + "G" + cid + "0408rfid2:3,0,5,2,083225,110711,151029003,12171812,171029,1118,2976,3135000,36,2000,,,13614763,83217,151216005,,,50,14103,5000,60,1.50,11.00,2.00,,,,,,,R,6,2,072781,132122,150501001,1512045,,,,,36,,213,1907,13695343,83217,151216005,83225,151029003,,,,,25.00,,,,,,,,,R,7,2,083217,120700,151216005,1517019,171216,1364,4825,16777,36,2000,,,13755678,,,83225,151029003,250,55151,5000,60,240.00,4.00, 4.00,1.00,,,,,,R," +
                GainspanConstants.ESC + "G" + cid + "0377rfid3:3,0,7,2,046122,121763,160106017,15010160,,,,,,1000,,,13976019,83217,151216005,83225,151029003,,,,,0.00,,,,,,,,,R,8,2,072781,132122,150501001,1512045,,,,,36,,213,1907,13695343,83217,151 216005,83225,151029003,,,,,25.00,,,,,,,,,R,9,2,083217,120700,151216005,1517019,171216,1364,4825,16777,36,2000,,,13755678,,,83225,151029003,250,55151,5000,60,240.00,4.00,4.00,1.00,,,,,,R," +
                GainspanConstants.ESC + "G" + cid + "0416cable:5,0,13,4,88663,23002,87654321,888999000,180818,4,,,,,,,168627466,,,,,,28817,,,,,,,,,31.62,16244484,,C,14,4,88662,13002,12345678,123456789,990101,0,,,,,,,13689690,,,,,,0,,,,,,,,,0.00,2,,C,11,4,074532,074532,880840801010,,900808,,,,,,,,,,,,,,,,,,,,,,,,,84.48,C,12,4,074535,074535,880840801027,,900808,,,,,,,,,,,,,,,,,,,,,,,,,100.00,C,11,4,82540,12004,12345678,123456789,990101,0,,,,,,,0,,,,,,0,,,,,,,0.00,0,,,,C,";
    }

    /**
     * For cid "3" the tag after ESC G is "30008POST:123", which ResponseTag accepts: cid 3,
     * declared length 8, and "POST:123" is 8 characters.
     */
    private String buildWriteResponse(String cid) {
        return buildResponseHeader(cid) +
                GainspanConstants.ESC + "G" + cid + "0008POST:123";
    }

    private String extractCid(String string) {
        String cid;
        try {
            // Reads the single character at index 2 of the line as hex and renders it again, so
            // "A" becomes "a" to match the lowercase cids from Integer.toHexString. A non-hex
            // character falls back to "0".
            cid = Integer.toHexString(Integer.valueOf(string.substring(2, 3), 16));
        } catch (NumberFormatException e) {
            cid = "0";
        }
        return cid;
    }

    private String prependBufferData(String baseResponse, String cid) {
        // The extra block uses the next cid, wrapping at 16: "f" gives "0" and "3" gives "4".
        // Because it comes before the real response, a reader must find its own cid's header
        // rather than taking the first one.
        String nextCid = Integer.toHexString((Integer.valueOf(cid, 16) + 1) % 16);
        String bufferData = buildResponseHeader(nextCid) +
                GainspanConstants.ESC + "G" + nextCid + "0016options:12099487";
        return bufferData + baseResponse;
    }

    private class ReadWriteThread extends Thread {
        /**
         * Starts false, so read responses carry "100.00" until the first write request flips it.
         */
        private boolean writeToggle;

        @Override
        public void run() {
            while (running) {
                try {
                    // Returns null at the current end of file. The reader keeps its position, so
                    // later loops continue where this one stopped.
                    String lastWrite = dataToDeviceReader.readLine();
                    if (lastWrite != null) {
                        // A line can match either marker or neither; unmatched lines are consumed
                        // and get no response.
                        if (lastWrite.contains("00311/gainspan")) {
                            String cid = extractCid(lastWrite);
                            String response = buildReadResponse(writeToggle, cid);
                            response = prependBufferData(response, cid);
                            // simulate slower device: write the first part of the response,
                            // wait a bit and then write the rest
                            dataFromDeviceWriter.write(response.substring(0, 200));
                            // Flushing here makes the first 200 characters visible to the read
                            // stream before the pause, so the consumer has to cope with a partial
                            // response and keep polling.
                            dataFromDeviceWriter.flush();
                            Thread.sleep(100);
                            dataFromDeviceWriter.write(response.substring(200));
                        }
                        if (lastWrite.contains("00313/gainspan")) {
                            String cid = extractCid(lastWrite);
                            // Flipped before replying, so the next read response shows the other
                            // value.
                            writeToggle = !writeToggle;
                            dataFromDeviceWriter.write(buildWriteResponse(cid));
                        }

                        // Pushes the buffered write response, or the remainder of a read response,
                        // into the file.
                        dataFromDeviceWriter.flush();
                    }
                    // Polling pause. IOException and InterruptedException are both printed and the
                    // loop carries on while running is true.
                    Thread.sleep(100);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
