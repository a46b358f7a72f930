/*
 * Small shared helpers: dp-to-pixel rounding, a global double-click guard, and the MD5 hex key
 * that the template cache ids use.
 */
package com.tuya.android.mist.util;

import android.content.Context;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class KbdUtils {
    /**
     * A second click within this many milliseconds of the last accepted one is dropped.
     */
    private static final long FAST_CLICK_INTERVAL = 500;
    /**
     * Zero means no click has been accepted yet.
     */
    private static long sLastClickTime;

    public static int dp2Px(Context context, float dp) {
        // Adding 0.5 rounds instead of truncating. At density 2.75, 10dp gives 27.5 + 0.5, which
        // becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // A dropped click does not move the time. With clicks at 1000, 1300 and 1600 ms, the first
        // is accepted, the second dropped (300 < 500), and the third accepted (600 from the
        // first).
        if (sLastClickTime != 0 && now - sLastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    /**
     * The MD5 digest of the text, as lowercase hex.
     */
    public static String calculateKey(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking stops sign extension, and each byte gives two hex digits, so the key has
                // 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            KbdLog.e("calculateKey", e);
            // When MD5 fails, the decimal hashCode is the key instead.
            return String.valueOf(text.hashCode());
        }
    }
}
