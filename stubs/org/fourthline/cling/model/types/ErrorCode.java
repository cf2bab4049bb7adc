/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): UPnP action error codes.
 */
package org.fourthline.cling.model.types;

public enum ErrorCode {
    INVALID_ARGS(402, "Invalid Args"),
    HUMAN_INTERVENTION_REQUIRED(604, "Human intervention required");

    private final int code;
    private final String description;

    ErrorCode(int code, String description) {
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
