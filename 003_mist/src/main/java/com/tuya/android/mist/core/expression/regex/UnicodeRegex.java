/*
 * Holds one lazily created, shared compiled pattern matching exactly four hexadecimal digits
 * anchored at the start of the input, such as "00e9" in "00e9abc".
 */
package com.tuya.android.mist.core.expression.regex;

import java.util.regex.Pattern;

public class UnicodeRegex {

    private static final Object lock = new Object();
    private static UnicodeRegex sInstance;

    public final Pattern regex ;

    public static UnicodeRegex getInstance() {
        synchronized (lock) {
            if (sInstance == null) {
                sInstance = new UnicodeRegex();
            }
        }
        return sInstance;
    }

    private UnicodeRegex() {
        regex = Pattern.compile("^[a-fA-F0-9]{4}");
    }
}
