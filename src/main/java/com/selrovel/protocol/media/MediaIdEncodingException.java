package com.selrovel.protocol.media;

/**
 * A media id that can't be packed, unpacked or turned into a URL.
 */
public class MediaIdEncodingException extends Exception {

    public MediaIdEncodingException(String message) {
        super(message);
    }

    public MediaIdEncodingException(Throwable cause) {
        super(cause);
    }
}
