/*
 * Carries a request's type ("GET" or "POST" from RequestBuilder), its cid and the payload sent to
 * the device. All three are fixed at construction, as there are no setters; ResponseBuilder reads
 * the type and cid.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

/**
 * A Value Object containing a request type, request ID (cid) and payload string.
 */
class Request {
    private String type;
    private String cid;
    private String payload;

    Request(String type, String cid, String payload) {
        this.type = type;
        this.cid = cid;
        this.payload = payload;
    }

    String getType() {
        return type;
    }

    String getCid() {
        return cid;
    }

    String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "Request{" +
                "type='" + type + '\'' +
                ", cid='" + cid + '\'' +
                ", payload='" + payload + '\'' +
                '}';
    }
}
