/*
 * Wraps one reflected method and calls it with loosely typed arguments. Each argument that is not
 * already an instance of its declared parameter type is converted by argumentAdapter first. An
 * exception from the call itself is logged and null is returned.
 */
package com.tuya.android.mist.core.dex;

import com.tuya.android.mist.util.KbdLog;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class DexMethod {
    private Method method;
    /**
     * Cached once; invoke pairs args[i] with type[i] by position.
     */
    private Class[] type;

    DexMethod(Method method) {
        this.method = method;
        type = method.getParameterTypes();
    }

    public Object invoke(Object obj, Object... args) {
        Object[] params = null;
        if (args != null && args.length > 0) {
            params = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Object val = args[i];
                // isInstance is false for primitive types and for null, so every such argument
                // goes through argumentAdapter. For example, an Integer 5 for an int parameter
                // becomes "5" and then Integer.valueOf gives 5.
                if (type[i].isInstance(val)) {
                    params[i] = val;
                } else {
                    params[i] = argumentAdapter(type[i], val);
                }
            }
        } else {
            // No arguments become an empty array for a parameterless method.
            params = new Object[0];
        }

        try {
            return method.invoke(obj, params);
        } catch (InvocationTargetException e) {
            // Unwrapped so the log shows the exception thrown inside the target method rather than
            // the reflection wrapper.
            KbdLog.e("Error occur while invoke method:" + method, e.getCause());
        } catch (Throwable t) {
            KbdLog.e("Error occur while invoke method:" + method, t);
        }
        return null;
    }


    @SuppressWarnings("ALL")
    public static Object argumentAdapter(Class type, Object value) {
        if (Object.class.equals(type)) {
            return value;
        } else if (Integer.class.equals(type) || int.class.equals(type)) {
            if (value == null)
                return 0;
            return Integer.valueOf(value.toString());
        } else if (Short.class.equals(type) || short.class.equals(type)) {
            if (value == null)
                return (short) 0;
            return Short.valueOf(value.toString());
        } else if (Byte.class.equals(type) || byte.class.equals(type)) {
            if (value == null)
                return (byte) 0;
            return Byte.valueOf(value.toString());
        } else if (Long.class.equals(type) || long.class.equals(type)) {
            if (value == null)
                return (long) 0;
            return Long.valueOf(value.toString());
        } else if (Float.class.equals(type) || float.class.equals(type)) {
            if (value == null)
                return (float) 0;
            return Float.valueOf(value.toString());
        } else if (Double.class.equals(type) || double.class.equals(type)) {
            if (value == null)
                return (double) 0;
            return Double.valueOf(value.toString());
        } else if (Character.class.equals(type) || char.class.equals(type)) {
            if (value == null)
                return (char) 0;
            return value.toString().charAt(0);
        } else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
            if (value == null)
                return false;
            return Boolean.valueOf(value.toString());
        } else if (String.class.equals(type)) {
            if (value == null)
                return null;
            return value.toString();
        } else if (type.isArray()) {
            // A List is copied into a new array of the declared component type. An element that
            // does not fit makes Array.set throw, which is logged and yields null, and a value
            // that is not a List also gives null.
            if (value instanceof List) {
                List list = (List) value;
                try {
                    // An array of the declared component type, so a String[] parameter gets one.
                    Object array = Array.newInstance(type.getComponentType(), list.size());
                    for (int i = 0; i < list.size(); i++) {
                        Array.set(array, i, list.get(i));
                    }
                    return array;
                } catch (Throwable t) {
                    KbdLog.e("Error occur while cast parameter type:", t);
                }
            }
            return null;
        } else if (List.class.equals(type) || List.class.equals(type.getSuperclass())) {
            // An array value is wrapped by Arrays.asList. The Object[] cast fails for primitive
            // arrays, which is caught and yields null.
            if (value != null && value.getClass().isArray()) {
                try {
                    return Arrays.asList((Object[]) value);
                } catch (Throwable t) {
                    KbdLog.e("Error occur while cast parameter type:", t);
                }
            }
            return null;
        }
        return null;

    }
}
