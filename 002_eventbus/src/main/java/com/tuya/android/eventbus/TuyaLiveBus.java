/*
 * Static facade over the TuyaLiveBusCore singleton, which keeps one TuyaLiveData per channel key;
 * the class overloads use the class's getName as that key.
 */
package com.tuya.android.eventbus;

import androidx.annotation.Keep;

@Keep
public final class TuyaLiveBus {
    public static TuyaLiveData<Object> with(String channel) {
        return with(channel, Object.class);
    }

    public static <T> TuyaLiveData<T> with(String channel, Class<T> type) {
        return TuyaLiveBusCore.getDefault().with(channel, type);
    }

    public static <T> TuyaLiveData<T> with(Class<T> tClass) {
        return with(tClass.getName(), tClass);
    }

    public static void remove(String channel) {
        TuyaLiveBusCore.getDefault().remove(channel);
    }

    /**
     * Uses the same getName key that with(Class) creates, so it drops that class's channel.
     */
    public static void remove(Class aClass) {
        remove(aClass.getName());
    }
}
