/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): the error an AVTransport action answers with
 * (the code goes back to the control point).
 */
package org.fourthline.cling.support.avtransport;

import org.fourthline.cling.model.types.ErrorCode;

public class AVTransportException extends Exception {
    private final int errorCode;

    public AVTransportException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public AVTransportException(ErrorCode errorCode, String message) {
        this(errorCode.getCode(), errorCode.getDescription() + ". " + message + ".");
    }

    public AVTransportException(AVTransportErrorCode errorCode, String message) {
        this(errorCode.getCode(), errorCode.getDescription() + ". " + message + ".");
    }

    public AVTransportException(AVTransportErrorCode errorCode) {
        this(errorCode.getCode(), errorCode.getDescription());
    }

    public int getErrorCode() {
        return errorCode;
    }
}
