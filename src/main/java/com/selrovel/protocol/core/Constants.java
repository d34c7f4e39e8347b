package com.selrovel.protocol.core;

/**
 * Shared constants of the LWP protocol: the status codes of a response start line.
 */
public interface Constants {

    enum Status {
        TRYING(100),
        OK(200),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        NOT_FOUND(404),
        REQUEST_TIMEOUT(408),
        REQUEST_CANCELLED(422),
        INTERNAL_SERVER_ERROR(500),
        SERVICE_UNAVAILABLE(505),
        NETWORK_BROKEN(600),
        /** Any code not listed above, so that a switch on status() never sees null. */
        UNKNOWN(-1);

        public final int code;

        Status(int code) {
            this.code = code;
        }

        public static Status valueOf(int code) {
            for (Status status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
