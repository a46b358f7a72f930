/*
 * Holds one lazily created, shared compiled pattern that matches ${...} placeholders non-greedily,
 * so "${a}x${b}" yields two matches rather than one spanning both.
 */
package com.tuya.android.mist.core.expression.regex;

import java.util.regex.Pattern;

/**
 * 单例模式
 */

public class ExpressionRegex {

    private static final Object lock = new Object();
    private static ExpressionRegex sInstance;

    public final Pattern regex ;

    public static ExpressionRegex getInstance() {
        synchronized (lock) {
            if (sInstance == null) {
                sInstance = new ExpressionRegex();
            }
        }
        return sInstance;
    }

    private ExpressionRegex() {
        regex = Pattern.compile("\\$\\{.*?\\}");
    }
}
