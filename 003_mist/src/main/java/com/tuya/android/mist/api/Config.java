/*
 * Gathers the three host-implemented interfaces the engine calls back into. ClientInfoProvider
 * supplies the application context, a class loader per Env, and opening of URLs no template hook
 * handled. Monitor reports events, and ResProvider fetches remote resources through a callback.
 * The object is built once and never changed, and each getter returns exactly what the constructor
 * received, null included, since nothing is checked.
 */
package com.tuya.android.mist.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * What the host provides to the engine; each provider is implemented by the host.
 */
public class Config {

    private final ClientInfoProvider clientInfoProvider;
    private final Monitor monitor;
    private final ResProvider resProvider;

    public Config(ClientInfoProvider clientInfoProvider, Monitor monitor, ResProvider resProvider) {
        this.clientInfoProvider = clientInfoProvider;
        this.monitor = monitor;
        this.resProvider = resProvider;
    }

    public ClientInfoProvider getClientInfoProvider() {
        return clientInfoProvider;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public ResProvider getResProvider() {
        return resProvider;
    }

    public interface ClientInfoProvider {
        /**
         * Opens a URL that no template hook handled.
         */
        void executeUrl(Context context, String url);

        Context getApplicationContext();

        /**
         * The loader that template resolver classes are loaded under.
         */
        ClassLoader getClassLoader(Env env);
    }

    public interface Monitor {
        /**
         * params is varargs, so a caller may pass none and the implementation then receives an
         * empty array.
         */
        void monitor(String type, String caseId, String seedId, Map<String, String> data, String... params);
    }

    public interface ResProvider {
        /**
         * Fetches a remote resource of the given type ("template", "image") and hands the result
         * to the callback.
         */
        void obtainRemote(String type, ResParam param, Callback callback, boolean async);

        /**
         * ResParam and ResResult are both maps of named entries plus a separate public value field
         * that is not one of the map's entries.
         */
        class ResParam extends HashMap<String, Object> {
            public Object value;
        }

        class ResResult extends HashMap<String, Object> {
            public Object value;
        }

        interface Callback {
            void onCallback(ResResult result);
        }
    }
}
