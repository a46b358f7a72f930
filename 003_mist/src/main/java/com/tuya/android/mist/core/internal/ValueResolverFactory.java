/*
 * Reads one named step of a data path from an object. getValue asks each resolver in a fixed order
 * and uses the first one that accepts the object, so a Map is always read by key. Only objects
 * that match no earlier resolver fall through to reflection on public fields.
 */
package com.tuya.android.mist.core.internal;

import java.util.Map;

/**
 * One path step: a Map key, a List index, or a public field of any other object.
 */
public class ValueResolverFactory {

    /**
     * The order matters, because the field resolver accepts everything and must come last.
     */
    private static final ValueResolver[] RESOLVERS = {new MapValueResolver(), new ListValueResolver(),
            new FieldValueResolver()};

    /**
     * A null context yields null. A missing key or field also yields null, so callers cannot tell
     * absent from null.
     */
    public static Object getValue(Object context, String name) {
        if (context == null) {
            return null;
        }
        Class<?> clazz = context.getClass();
        for (ValueResolver resolver : RESOLVERS) {
            if (resolver.canResolve(context, clazz, name)) {
                return resolver.resolve(context, clazz, name);
            }
        }
        return null;
    }

    static class MapValueResolver implements ValueResolver {
        @Override
        public boolean canResolve(Object context, Class<?> clazz, String name) {
            // Any Map is accepted, whatever its key type, and it is looked up with the String
            // name.
            return context instanceof Map;
        }

        @Override
        public Object resolve(Object context, Class<?> clazz, String name) {
            return ((Map) context).get(name);
        }
    }

    static class FieldValueResolver implements ValueResolver {
        @Override
        public boolean canResolve(Object context, Class<?> clazz, String name) {
            // This always accepts, so it is the fallback after the Map and List resolvers.
            return true;
        }

        @Override
        public Object resolve(Object context, Class<?> clazz, String name) {
            try {
                // getField finds only public fields, inherited ones included. Any lookup or access
                // exception yields null.
                return clazz.getField(name).get(context);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
