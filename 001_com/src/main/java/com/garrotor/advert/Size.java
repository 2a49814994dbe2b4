package com.garrotor.advert;

/**
 * A width and a height, in the unit the caller uses (dp in the SDK's JSON).
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
