/*
 * Lists media kinds, each tagged with a fixed int code from 0 to 7 that getValue returns.
 */
package app.auth;

public enum MediaType {
    IMAGE_JPG(0), IMAGE_GIF(1), IMAGE_PNG(2), IMAGE_BMP(3),

    AUDIO_AMR(4), AUDIO_MP3(5), VIDEO_MP4(6), AUDIO_WAV(7);

    MediaType(int type) {
        value = type;
    }

    private int value;

    public int getValue() {
        return value;
    }
}
