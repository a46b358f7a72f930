/*
 * Lazily built singleton registry holding one TuyaLiveData per channel key, created on first
 * lookup and shared until removed.
 */
package com.tuya.android.eventbus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class TuyaLiveBusCore {
    private final Map<String, TuyaLiveData<Object>> busMap;

    private static final class InstanceHolder {
        private static final TuyaLiveBusCore INSTANCE = new TuyaLiveBusCore();
    }

    private TuyaLiveBusCore() {
        busMap = new ConcurrentHashMap<>(16);
    }

    static TuyaLiveBusCore getDefault() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Synchronized so concurrent first lookups cannot create two instances for one key; tClass
     * only drives the unchecked cast, so all types share one instance.
     */
    synchronized <T> TuyaLiveData<T> with(String key, Class<T> tClass) {
        if (!busMap.containsKey(key)) {
            busMap.put(key, new TuyaLiveData<>());
        }
        return (TuyaLiveData<T>) busMap.get(key);
    }

    TuyaLiveData<Object> with(String key) {
        return with(key, Object.class);
    }

    <T> TuyaLiveData<T> with(Class<T> tClass) {
        return with(tClass.getName(), tClass);
    }

    /**
     * A later with() for this key then builds a fresh instance.
     */
    void remove(String key) {
        busMap.remove(key);
    }

}
