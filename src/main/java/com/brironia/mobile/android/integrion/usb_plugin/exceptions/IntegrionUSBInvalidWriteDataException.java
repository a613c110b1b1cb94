package com.brironia.mobile.android.integrion.usb_plugin.exceptions;

// thrown when the byte level write data is not meaningful for the Integrion 
public class IntegrionUSBInvalidWriteDataException extends RuntimeException {

    private final String writeData;

    /**
     * Keeps the rejected data; the exception message itself stays null.
     */
    public IntegrionUSBInvalidWriteDataException(String writeData) {
        this.writeData = writeData;
    }

}
