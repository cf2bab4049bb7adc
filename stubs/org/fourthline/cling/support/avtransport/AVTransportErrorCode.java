/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): AVTransport error codes.
 */
package org.fourthline.cling.support.avtransport;

/**
 * Defines only two codes; Cling's AVTransportErrorCode lists many more AVTransport errors, such as
 * 701 for a transition that is not available.
 */
public enum AVTransportErrorCode {
    SEEKMODE_NOT_SUPPORTED(710, "Seek mode is not supported"),
    INVALID_INSTANCE_ID(718, "The instance ID is invalid for this AVTransport");

    private final int code;
    private final String description;

    AVTransportErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
