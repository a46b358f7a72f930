/*
 * Converts HTML style strings to Android values: font sizes to integer pixels scaled by a density
 * factor, and color names or numeric color strings to ARGB ints. Named colors come from a fixed
 * table; anything else goes through a signed decimal, octal or hex integer parser, and a parse
 * failure there falls back to white.
 */
package com.tuya.android.mist.core.html;

import android.graphics.Color;
import android.text.TextUtils;

import com.tuya.android.mist.util.KbdLog;

import java.util.HashMap;

public class HtmlUtils {

    /**
     * Strips a trailing "px" or "pt", parses the rest as a decimal integer and multiplies by
     * density; "12px" at density 2.0 gives 24. An unparseable number is logged and counts as 0,
     * and a null or empty size gives 0.
     */
    public static int getFontSize(float density, String size) {
        String sizeValue = null;

        try {
            if (size.endsWith("px") || size.endsWith("pt")) {
                sizeValue = size.substring(0, size.length() - 2);
            }else {
                sizeValue = size;
            }
        } catch (Exception e) {

            if (!TextUtils.isEmpty(size)) {
                int font_size = 0;
                try {
                    font_size = Integer.valueOf(size);
                } catch (NumberFormatException e1) {
                    KbdLog.e("Error occur while parse fontsize.", e1);
                }
                return font_size;
            }
        }

        if (!TextUtils.isEmpty(sizeValue)) {
            int font_size = 0;
            try {
                font_size = Integer.valueOf(sizeValue);
            } catch (NumberFormatException e) {
                KbdLog.e("Error occur while parse fontsize.", e);
            }

            // The compound assignment narrows back to int, so the scaled value is truncated:
            // "13px" at density 1.5 gives 19.
            font_size *= density;
            return font_size;
        }
        return 0;
    }

    public static int getHtmlColor(String color) {
        // Lowercasing makes name lookup case-insensitive, so "Red" finds the table entry; color
        // must not be null.
        Integer i = COLORS.get(color.toLowerCase());
        if (i != null) {
            return i.intValue();
        } else {
            try {
                return convertValueToInt(color, Color.WHITE);
            } catch (NumberFormatException | IndexOutOfBoundsException nfe) {
                return Color.WHITE;
            }
        }
    }

    /**
     * The sixteen basic HTML color names, and grey beside gray, as fully opaque ARGB values.
     */
    private static HashMap<String, Integer> COLORS = new HashMap<String, Integer>() {{
        put("aqua", 0xff00ffff);
        put("black", 0xff000000);
        put("blue", 0xff0000ff);
        put("fuchsia", 0xffff00ff);
        put("green", 0xff008000);
        put("gray", 0xff808080);
        put("grey", 0xff808080);
        put("lime", 0xff00ff00);
        put("maroon", 0xff800000);
        put("navy", 0xff000080);
        put("olive", 0xff808000);
        put("purple", 0xff800080);
        put("red", 0xffff0000);
        put("silver", 0xffc0c0c0);
        put("teal", 0xff008080);
        put("white", 0xffffffff);
        put("yellow", 0xffffff00);
    }};

    // Parse integer, with potentially signed hex or octal values
    public static final int convertValueToInt(
            CharSequence charSeq, int defaultValue)
    {
        if (null == charSeq) {
            return defaultValue;
        }

        // The base comes from the prefix after an optional minus: "0x" or "#" means hex, a leading
        // 0 means octal, anything else decimal. For example "-0x1F" gives -31 and "017" gives 15.
        String nm = charSeq.toString();

        int sign = 1;
        int index = 0;
        int len = nm.length();
        int base = 10;

        if ('-' == nm.charAt(0)) {
            sign = -1;
            index++;
        }

        if ('0' == nm.charAt(index)) {
            //  check for hex
            if (index == (len - 1)) {
                // A lone "0" or "-0" has no next character to inspect, so it returns 0 here
                // instead of reading past the end.
                return 0;
            }

            char c = nm.charAt(index + 1);

            if ('x' == c || 'X' == c) {
                index += 2;
                base = 16;
            } else {
                base = 8;
                index++;
            }
        } else if ('#' == nm.charAt(index)) {
            index++;
            base = 16;
        }

        // Values above Integer.MAX_VALUE, such as "#ffffffff", throw NumberFormatException, which
        // getHtmlColor turns into white.
        return Integer.parseInt(nm.substring(index), base) * sign;
    }
}
