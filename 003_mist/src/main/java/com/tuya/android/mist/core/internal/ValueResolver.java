/*
 * A path step is resolved by the first implementation whose canResolve accepts the current object,
 * and resolve is then called with the same arguments.
 */
package com.tuya.android.mist.core.internal;

/**
 * Resolves one step of a data path against the current object.
 */
interface ValueResolver {

    boolean canResolve(Object context, Class<?> clazz, String name);

    Object resolve(Object context, Class<?> clazz, String name);
}
