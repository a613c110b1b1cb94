/*
 * Polls the UART, appending everything read to one buffer, and after each read parses the buffer
 * again into tags until the response for the request's cid is complete. Parsing takes the buffer
 * from the last header for that cid, splits it on ESC + "G" and drops the header part. Completion
 * means the tag count matches the required list for GET or POST and every tag is valid. It gives
 * up with IntegrionResponseError when the device disconnects or the attempts run out.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import android.util.Log;

import com.brironia.mobile.android.integrion.usb_plugin.exceptions.IntegrionResponseError;

import java.util.ArrayList;
import java.util.List;

/**
 * Initiate reading the response from the peripheral.  Determine when all data has
 * been received.
 */
class ResponseBuilder {
    /**
     * Reads are 100 ms apart, so 600 attempts allow about 60 seconds of sleeping; the throw comes
     * on attempt 601, after its read.
     */
    private static final int MAX_ATTEMPTS = 600;
    /**
     * Only the lengths of these arrays are compared, nine for GET and one for POST; the names are
     * never checked against the tags.
     */
    private static final String[] REQUIRED_GET_TAGS = {
            "options", "values",
            "errors", "eddata", "cddata",
            // there must always be 3 rfid tags
            "rfid", "rfid2", "rfid3",
            "cable"
    };
    private static final String[] REQUIRED_POST_TAGS = {"Post"};
    private final FT31XUARTInterface uart;
    private final Request request;
    private final Device device;
    private List<ResponseTag> tags;
    private StringBuilder responseBuilder;

    ResponseBuilder(FT31XUARTInterface uart, Request request,
                    Device device) {
        this.uart = uart;
        this.request = request;
        tags = new ArrayList<ResponseTag>();
        responseBuilder = new StringBuilder();
        this.device = device;
    }

    /**
     * Read the next part of a response and build the result.
     * @return List of response tags
     * @throws IntegrionResponseError when response is not valid
     */
    List<ResponseTag> createResponse() {
        long startTime = System.currentTimeMillis();
        for (int attempts = 1; ; ++attempts) {
            String nextData = uart.readData();
            if (nextData.length() > 0) {
                responseBuilder.append(nextData);
            }
            // Rebuilt from the whole buffer each time, so a tag cut off mid-read, e.g.
            // "30016options:1209", fails its length check until the rest arrives.
            updateResponseTags();

            if (allResponseDataRetrieved()) {

                long duration = System.currentTimeMillis() - startTime;
                // A slow response still succeeds; taking more than 2 seconds only adds a log line.
                if (duration > 2_000) {
                    String message = "Slow response time: " + duration / 1000.0 +  "s";
                    Log.v(IntegrionUSBPlugin.TAG, message);
                }
                return tags;
            }
            if (!device.isConnected() || attempts > MAX_ATTEMPTS) {
                long duration = System.currentTimeMillis() - startTime;
                Log.e(IntegrionUSBPlugin.TAG, "Failed response parsing after " + attempts + " attempts" +
                        " (" + duration / 1000.0 + "s)" +
                        " [device connected: " + device.isConnected() + "]." +
                        " Final tags: " + tags);
                throw new IntegrionResponseError(
                        "could not parse response after " + attempts + " attempts");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateResponseTags() {
        String[] rawTags = rawResponseTags(getRawResponse());
        // A new list replaces the old one, so tags never accumulate across attempts. Any piece
        // containing the header, normally the one before the first ESC G, is skipped.
        tags = new ArrayList<ResponseTag>();
        for (String rawTag : rawTags) {
            if (!rawTag.contains(GainspanConstants.AT_XMLSEND_HEADER)) {
                tags.add(new ResponseTag(rawTag, request.getCid()));
            }
        }
    }

    /**
     * Filter raw response data to only what is relevant for this context (CID)
     */
    private String getRawResponse() {
        String rawResponse = responseBuilder.toString();
        // lastIndexOf picks the newest response for this cid, so a block for another cid written
        // before it, or an older response with the same cid, is cut off. Null means the header has
        // not arrived yet and yields no tags.
        int responseStartIndex = rawResponse.lastIndexOf(GainspanConstants.AT_XMLSEND_HEADER + "=" + request.getCid());
        if (responseStartIndex == -1) {
            return null;
        }
        return rawResponse.substring(responseStartIndex);
    }

    private boolean allResponseDataRetrieved() {
        int requiredTagLength = requiredTags().length;
        int actualTagLength = tags.size();
        boolean allTagsValid = true;
        for (ResponseTag tag : tags) {
            allTagsValid = allTagsValid && tag.isValid();
        }
        // An empty tag list never counts as complete, since both required lists are non-empty.
        return actualTagLength == requiredTagLength && allTagsValid;
    }

    private static String[] rawResponseTags(String rawResponse) {
        if (rawResponse == null) {
            return new String[]{};
        }
        return rawResponse.split(GainspanConstants.ESC + "G");
    }

    private String[] requiredTags() {
        return request.getType().equals("GET") ? REQUIRED_GET_TAGS : REQUIRED_POST_TAGS;
    }
}
