/*
 * Each parser is registered for one attribute key and writes the parsed value into the node it is
 * given.
 */
package com.tuya.android.mist.flex.node;

/**
 * Applies one template attribute to a node.
 */
public interface AttributeParser<T> {

    void parse(String attrKey, Object attrValue, T node);
}
