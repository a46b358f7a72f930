package com.tuya.android.mist.flex.node;

/**
 * An attribute parser for event attributes such as "on-change".
 */
public interface NodeEventParser<T> extends AttributeParser<T> {
}
