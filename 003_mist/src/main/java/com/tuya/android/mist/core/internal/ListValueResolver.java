/*
 * Resolves a path segment against a List by parsing it as a decimal index, giving null for indexes
 * out of range such as -1; a non-numeric segment makes parseInt throw.
 */
package com.tuya.android.mist.core.internal;

import java.util.List;

 class ListValueResolver implements ValueResolver{

    @Override
    public boolean canResolve(Object context, Class<?> clazz, String name) {
        return context instanceof List;
    }

    @Override
    public Object resolve(Object context, Class<?> clazz, String name) {
        List list = (List) context;

        if (null == list) {
            return null;
        }

        int index = Integer.parseInt(name);
        int s = list.size();
        if (0 <= index && index < s) {
            return list.get(index);
        }

        return null;
    }
}
