/*
 * Tests the wire protocol below the plugin. It covers ResponseTag parsing and how Device reads
 * framed responses, keeping the newest one for the request's cid. It also covers how
 * RequestBuilder frames GET and POST payloads and cycles cids, escaping in XMLResponseBuilder, and
 * how Device closes its streams on disconnect or on a failed setup. Devices are built over an
 * IntegrionUsbManager whose streams are files or overridden FileInputStreams, so no USB hardware
 * is needed.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.PendingIntent;
import android.hardware.usb.UsbAccessory;

import com.brironia.mobile.android.integrion.usb_plugin.exceptions.IntegrionUSBDeviceConnectionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The framing and UART rules that read, write, detach and shutdown rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    private static final String ESC = GainspanConstants.ESC;

    /**
     * Builds the header line that opens one response for the given cid; only the cid varies in
     * these tests.
     */
    private static String header(String cid) {
        return "AT+XMLSEND=" + cid + ",6,500,/gainspan/profile/brironia,index,9";
    }

    /**
     * One response tag is ESC, G, the cid, the length of name:value as four digits, then
     * name:value. For example, tag("0", "values:old") gives ESC + "G0" + "0010" + "values:old".
     */
    private static String tag(String cid, String nameAndValue) {
        return ESC + "G" + cid + String.format("%04d", nameAndValue.length()) + nameAndValue;
    }

    @Test
    public void responseTagChecksCidAndLengthAndSplitsNameFromValue() {
        // The raw text is the cid, four length digits, then name:value. In "30008errors:0" the cid
        // is 3 and the length is 8, matching errors:0. A different cid, a length that disagrees,
        // or text too short for that header makes a tag invalid. A value containing another colon
        // comes back empty.
        ResponseTag tag = new ResponseTag("30008errors:0", "3");
        assertTrue(tag.isValid());
        assertEquals("errors", tag.getName());
        assertEquals("0", tag.getValue());
        assertFalse(new ResponseTag("30008errors:0", "4").isValid());
        assertFalse(new ResponseTag("30009errors:0", "3").isValid());
        assertFalse(new ResponseTag("3000", "3").isValid());
        assertEquals("", new ResponseTag("30005a:b:c", "3").getValue());
    }

    @Test
    public void responseBuilderKeepsTheNewestResponseForItsCid() throws Exception {
        // The stream holds a cid 1 response, then an older cid 0 response, then a newer cid 0
        // response with all nine tags. The first GET from a new builder uses cid 0, and only the
        // last response's tags come back, in order.
        StringBuilder data = new StringBuilder(header("1") + tag("1", "options:12099487"))
                .append(header("0")).append(tag("0", "options:1")).append(tag("0", "values:old"))
                .append(header("0"));
        List<String> expected = new ArrayList<>();
        for (String name : new String[] {"options", "values", "errors", "eddata", "cddata", "rfid", "rfid2", "rfid3", "cable"}) {
            data.append(tag("0", name + ":new"));
            expected.add(name + "=new");
        }
        // The accessory is passed as null, since this manager's methods never use it.
        Device device = new Device(null, deviceSending(data.toString()));
        List<String> received = new ArrayList<>();
        for (ResponseTag responseTag : device.makeRequest(new RequestBuilder().build())) {
            received.add(responseTag.getName() + "=" + responseTag.getValue());
        }
        device.disconnect();
        assertEquals(expected, received);
    }

    @Test
    public void requestBuilderFramesGetAndPostAndWrapsTheCid() {
        RequestBuilder builder = new RequestBuilder();
        Request get = builder.build();
        assertEquals("GET", get.getType());
        // The character after K is the cid: 0 for this first build, 1 for the POST below.
        assertEquals(ESC + "K000311/gainspan/profile/brironia", get.getPayload());

        // Each leaf element becomes an ESC G tag of name:value with a four-digit length, followed
        // by an empty G0000 tag. Here a:1 has length 3 and long:123456 has length 11.
        Request post = builder.build("<index><a>1</a><long>123456</long></index>");
        assertEquals("POST", post.getType());
        assertEquals("1", post.getCid());
        assertEquals(ESC + "K100313/gainspan/profile/brironia"
                + ESC + "G0003a:1" + ESC + "G0000" + ESC + "G0011long:123456" + ESC + "G0000", post.getPayload());
        // Whitespace between elements leaves the payload unchanged.
        assertEquals(new RequestBuilder().build("<index><a>1</a></index>").getPayload(),
                new RequestBuilder().build("<index>\n  <a>1</a>\n</index>").getPayload());

        // Cids 0 and 1 were taken above, and this loop takes 2 to 14. The next build gets f, and
        // the one after wraps to 0, so cids are a single hex digit.
        for (int cid = 2; cid < 15; cid++) {
            builder.build();
        }
        assertEquals("f", builder.build().getCid());
        assertEquals("0", builder.build().getCid());
    }

    @Test
    public void xmlResponseEscapesMarkupInValues() {
        // The raw text "00008note:a<&" is cid 0 with length 8. The markup characters in its value
        // come out as entities inside an index element.
        String xml = XMLResponseBuilder.build(List.of(new ResponseTag("00008note:a<&", "0")));
        assertTrue(xml, xml.endsWith("<index><note>a&lt;&amp;</note></index>"));
    }

    @Test
    public void disconnectEndsABlockedReadAndAFailedConfigurationReleasesTheUart() throws Exception {
        // In the first case the device never sends anything. disconnect must close the read
        // stream, which ends the pending read, and then finish within 5 seconds.
        CountDownLatch closed = new CountDownLatch(1);
        Device device = new Device(null, uart(silentDevice(closed), new FileOutputStream("/dev/null")));
        Thread disconnect = new Thread(device::disconnect);
        disconnect.start();
        disconnect.join(5000);
        assertFalse("disconnect waits on a read that ends only when its stream closes", disconnect.isAlive());

        CountDownLatch released = new CountDownLatch(1);
        // In the second case, writes fail as they do with no device present. The constructor must
        // throw the connection exception and still close the read stream.
        FileOutputStream noDevice = new FileOutputStream("/dev/null") {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                throw new IOException("write failed: ENODEV (No such device)");
            }
        };
        try {
            new Device(null, uart(silentDevice(released), noDevice));
            fail("connected with no device");
        } catch (IntegrionUSBDeviceConnectionException expected) {
        }
        // The latch reaches zero only through close(), so this proves the read stream was closed.
        assertEquals("read stream left open", 0, released.getCount());
    }

    /** An attached accessory that sends nothing: its read ends only when the stream is closed. */
    private static FileInputStream silentDevice(CountDownLatch closed) throws IOException {
        // read waits until close() counts the latch down, then fails as a read on a closed stream
        // does. An interrupt also ends the wait, with the same failure.
        return new FileInputStream("/dev/null") {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    closed.await();
                } catch (InterruptedException e) {
                }
                throw new IOException("Stream Closed");
            }

            @Override
            public void close() throws IOException {
                super.close();
                closed.countDown();
            }
        };
    }

    /** A device whose UART has already received data; what is sent to it is dropped. */
    private static IntegrionUsbManager deviceSending(String data) throws Exception {
        // The data is written as US-ASCII to a temp file, so the read stream hands it out as is
        // and then reaches end of file.
        File fromDevice = File.createTempFile("from-device", ".txt");
        Files.write(fromDevice.toPath(), data.getBytes(StandardCharsets.US_ASCII));
        return uart(new FileInputStream(fromDevice), new FileOutputStream("/dev/null"));
    }

    private static IntegrionUsbManager uart(FileInputStream read, FileOutputStream write) {
        return new IntegrionUsbManager() {
            // Returns no accessory list and always grants permission. requestPermission and
            // closeFileDescriptor do nothing, and whatever accessory is asked for, the streams
            // passed in are returned.
            public UsbAccessory[] getAccessoryList() { return null; }
            public boolean hasPermission(UsbAccessory accessory) { return true; }
            public void requestPermission(UsbAccessory accessory, PendingIntent intent) { }
            public FileInputStream getReadStream(UsbAccessory accessory) { return read; }
            public FileOutputStream getWriteStream(UsbAccessory accessory) { return write; }
            public void closeFileDescriptor() { }
        };
    }
}
