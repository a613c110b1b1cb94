/*
 * Parses one piece of a response split on ESC + "G", laid out as one cid character, a four-digit
 * decimal length, then name:value data. The constructor extracts cid, name and value and computes
 * validity once. A tag is valid only when its cid equals the request's cid and the data after the
 * length field has exactly the declared length, e.g. "30008POST:123" with expected cid "3".
 */
package com.brironia.mobile.android.integrion.usb_plugin;

/**
 * Represents data returned from the peripheral device.  Ensure the data is
 * valid and is correct with respect to the cid.
 */
class ResponseTag {
    private static final int DATA_LENGTH = 4;
    private static final int TAG_CID_LENGTH = 1;
    /**
     * Holds the reason for the first failed check. The length check runs only after the cid
     * matches, so a cid error is never overwritten.
     */
    private String validationError;
    private final String tagData;
    private final String cid;
    private final String name;
    private final String value;
    private final boolean valid;

    ResponseTag(String tagData, String expectedCid) {
        this.tagData = tagData;
        this.cid = extractCid(tagData);
        this.name = extractName(tagData);
        this.value = extractValue(tagData);
        this.valid = validate(expectedCid);
    }

    private String extractCid(String tagData) {
        return tagData.substring(0, TAG_CID_LENGTH);
    }

    private boolean validate(String expectedCid) {
        return validateCid(expectedCid) && validateDataLength();
    }

    private boolean validateCid(String expectedCid) {
        boolean validCid = this.cid.equals(expectedCid);
        if (!validCid) {
            validationError = "CID did not match expected value. Expected: " + expectedCid + ", "
                    + "actual: " + cid + ". Tag:" + tagData;
        }
        return validCid;
    }

    private boolean validateDataLength() {
        boolean validDataLength = false;
        // A tag shorter than five characters is invalid without any validationError, which then
        // shows as null in toString.
        if (this.tagData.length() >= DATA_LENGTH + TAG_CID_LENGTH) {
            // The four characters after the cid are read as a decimal count and compared with
            // everything that follows them.
            int expectedDataLength = Integer.parseInt(
                    tagData.substring(TAG_CID_LENGTH, TAG_CID_LENGTH + DATA_LENGTH));
            String data = this.tagData.substring(TAG_CID_LENGTH + DATA_LENGTH);
            int actualDataLength = data.length();
            validDataLength = expectedDataLength == actualDataLength;
            if (!validDataLength) {
                validationError = "data did not have expected length. Expected: " +
                        expectedDataLength + ", actual: " + actualDataLength   + ". Tag: " + tagData;
            }
        }
        return validDataLength;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    private String extractName(String tagData) {
        String name = "";
        int tagKeyIndex = tagData.indexOf(":");
        if (tagKeyIndex >= TAG_CID_LENGTH + DATA_LENGTH) {
            // The name runs from index 5 to the first colon. A colon before index 5 leaves it empty.
            name = tagData.substring(TAG_CID_LENGTH + DATA_LENGTH, tagKeyIndex);
        }
        return name;
    }

    private String extractValue(String tagData) {
        String value = "";
        // split drops trailing empty strings, so "30008errors:" yields one part and an empty
        // value. A value that itself contains a colon also yields "".
        String[] nameAndValue = tagData.split(":");
        if (nameAndValue.length == 2) {
            value = nameAndValue[1];
        }
        return value;
    }

    boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return "ResponseTag{" +
                "cid='" + cid + '\'' +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", valid='" + valid + '\'' +
                ", error='" + validationError + '\'' +
                '}';
    }
}
