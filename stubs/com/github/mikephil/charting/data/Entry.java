/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart renderer not served here:
 * one point of a line. The extra data object is accepted but not kept, as nothing reads it.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    /**
     * Unlike MPAndroidChart's Entry, there is no getData to return the object passed here.
     */
    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
