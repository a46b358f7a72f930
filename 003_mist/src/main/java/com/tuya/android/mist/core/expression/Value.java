/*
 * Pairs a result with its runtime class, read once in the constructor; both fields are final.
 */
package com.tuya.android.mist.core.expression;

/**
 * A computed result and its class; a null value has no type.
 */
public class Value {
    public final Object value;
    public final Class type;

    public Value(Object value) {
        this.value = value;
        this.type = value == null ? null : value.getClass();
    }
}
