/*
 * Wraps an object so its public methods can be called by name through reflection. The constructor
 * indexes every public method not inherited unchanged from Object, keyed by name, as a DexMethod.
 * invoke looks up that name and delegates to it. A missing name or a failed call is logged and
 * gives null.
 */
package com.tuya.android.mist.core.dex;

import com.tuya.android.mist.util.KbdLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DexInstance {

    static HashSet<Method> sObjectClassMethods = new HashSet<>();
    static {
        sObjectClassMethods.addAll(Arrays.asList(Object.class.getMethods()));
    }

    public Object instance;
    public Class clazz;
    Map<String, DexMethod> methods;

    public DexInstance(Object object) {
        instance = object;
        clazz = object.getClass();
        Method[] methodList = clazz.getMethods();
        if (methodList.length > 0) {
            methods = new HashMap<>();
        }

        for (Method m : methodList) {
            if (!sObjectClassMethods.contains(m)) {
                // Keyed by name only, so overloads overwrite one another and only the last one
                // listed by getMethods is kept.
                methods.put(m.getName(), new DexMethod(m));
            }
        }
    }

    public Object invoke(String methodName, Object... args) {
        if (methods.containsKey(methodName)) {
            DexMethod method = methods.get(methodName);
            try {
                return method.invoke(instance, args);
            } catch (Throwable t) {
                KbdLog.e("Error occur while invoke method:" + methodName, t);
            }
            return null;
        }
        KbdLog.w(String.format("[%s] method dose not support by instance of '%s'", methodName, clazz.getName()));
        return null;
    }
}
