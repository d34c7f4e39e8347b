/*
 * Holds the fixed upload failure statuses as shared EStatus constants, each pairing a numeric code
 * with a reason; UNKNOWN_ERROR takes -1 and the others take 1 to 5.
 */
package com.selrovel.protocol.upload;

/**
 * The reasons an upload can fail, handed to the upload listeners.
 */
public class ErrorMsg {

    public static final EStatus UNKNOWN_ERROR = new EStatus(-1, "unknown error");
    public static final EStatus CLIENT_INTERRUPT = new EStatus(1, "upload interrupted by the client");
    public static final EStatus FILE_READ_ERROR = new EStatus(2, "file read error");
    public static final EStatus UPLOAD_SERVER_ERROR = new EStatus(3, "upload server error");
    public static final EStatus UPLOAD_PARAMETER_EMPTY = new EStatus(4, "upload parameter is empty");
    public static final EStatus FILE_SIZE_ZERO = new EStatus(5, "file does not exist or is empty");

    /**
     * Immutable, and its constructor is package-private, so only code in this package can make new
     * statuses.
     */
    public static final class EStatus {

        private final int code;
        private final String reason;

        EStatus(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public int code() {
            return code;
        }

        public String reason() {
            return reason;
        }

        @Override
        public String toString() {
            // Prints the code, then the reason: FILE_READ_ERROR gives "2 file read error".
            return code + " " + reason;
        }
    }
}
