package com.brironia.mobile.android.integrion.usb_plugin.exceptions;

// thrown when there is a problem going from a ResponseTag list to a String 
public class IntegrionResponseError extends RuntimeException {

    /**
     * Unchecked, so callers of build need no throws clause.
     */
    public IntegrionResponseError(String message) {
        super(message);
    }

}
