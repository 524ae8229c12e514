/*
 * Stand-in for InMobi's request status: why a banner failed to load.
 */
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final String mStatusCode;
    private final String mMessage;

    public InMobiAdRequestStatus(String statusCode, String message) {
        mStatusCode = statusCode;
        mMessage = message;
    }

    public String getStatusCode() {
        return mStatusCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
