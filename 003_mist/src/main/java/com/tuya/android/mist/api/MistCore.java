/*
 * Holds one process-wide instance whose Config and debug flag are plain fields set by init. Before
 * init, getConfig returns null and isDebug false, and a later init replaces both.
 */
package com.tuya.android.mist.api;

/**
 * The engine's entry: the host hands in its Config once, with init, before any template is used.
 */
public class MistCore {

    private static final MistCore sInstance = new MistCore();

    private Config config;
    private boolean debug;

    public static MistCore getInstance() {
        return sInstance;
    }

    public void init(Config config, boolean debug) {
        this.config = config;
        this.debug = debug;
    }

    public Config getConfig() {
        return config;
    }

    public boolean isDebug() {
        return debug;
    }
}
