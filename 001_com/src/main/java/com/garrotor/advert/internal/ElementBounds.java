package com.garrotor.advert.internal;

import android.graphics.Point;

import com.garrotor.advert.Size;

/**
 * A rectangle of the ad page: top-left position and size.
 */
public class ElementBounds {
    private final Point position;
    private final Size size;

    public ElementBounds(Point position, Size size) {
        this.position = position;
        this.size = size;
    }

    public Point getPosition() {
        return position;
    }

    public Size getSize() {
        return size;
    }
}
