package com.selrovel.protocol.media;

import image.MediaType;

/**
 * The parts of a media id: what kind of media, its sequence on the server, whether it burns after
 * reading, and the picture size when one is known.
 */
public class MediaId {

    private final MediaType type;
    private long sequence;
    private boolean burn;
    private int height;
    private int width;

    public MediaId(MediaType type) {
        this.type = type;
    }

    public MediaType getType() {
        return type;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public boolean isBurn() {
        return burn;
    }

    public void setBurn(boolean burn) {
        this.burn = burn;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
