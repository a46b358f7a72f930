/*
 * A number paired with a unit type code, where auto is represented by NaN and type 3.
 */
package com.tuya.android.mist.flex.node;

/**
 * A length and its unit type: 0 a bare number, 1 a percentage, 2 pixels, 3 auto.
 */
public class FlexDimension {
    public static final int TYPE_AUTO = 3;

    public float value;
    public int type;

    public FlexDimension(float value, int type) {
        this.value = value;
        this.type = type;
    }

    public static FlexDimension AUTO() {
        // A new instance on each call, because value and type are mutable public fields.
        return new FlexDimension(Float.NaN, TYPE_AUTO);
    }
}
