/*
 * Converts string style attributes into floats, ints, longs, booleans, flex dimensions, flex enum
 * codes and ARGB colors. The parse methods return the caller's default for null or empty text, and
 * the numeric ones also do so for text that does not parse. Flex enums are looked up in maps built
 * from ordered key arrays. Colors are tried as hex forms, then a name table, then app color
 * resources.
 */
package com.tuya.android.mist.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tuya.android.mist.flex.node.FlexDimension;

import java.util.HashMap;
import java.util.Locale;

public class FlexParseUtil {
    private static final float EPSILON = .00001f;

    /**
     * Two NaNs count as equal here, unlike with ==. Otherwise values within 0.00001 match, so
     * 1.000001f and 1.000009f are equal.
     */
    public static boolean floatsEqual(float f1, float f2) {
        if (Float.isNaN(f1) || Float.isNaN(f2)) {
            return Float.isNaN(f1) && Float.isNaN(f2);
        }
        return Math.abs(f2 - f1) < EPSILON;
    }

    /**
     * Catching Throwable returns the default for "12.5", "abc" and out-of-range text such as
     * "3000000000".
     */
    public static int parseIntValue(String value, int defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Type 2 marks a px value, 1 a percentage and 0 a bare number. A non-null defaultValue is
     * changed in place and returned, so any holder of that instance sees the new value. For
     * example, "12.7px" gives type 2 and 12, "50%" gives type 1 and 50, and "abc" with a default
     * of value 8 gives type 0 and 8.
     */
    public static FlexDimension parseDimension(String value, FlexDimension defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        if (value.equals("auto")) {
            return FlexDimension.AUTO();
        } else {
            int type = 0;
            float dimensionValue = 0;
            float defaultDimensionValue = defaultValue != null ? defaultValue.value : 0;
            // Only an all-lowercase or all-uppercase "px" counts. "10Px" falls to the bare-number
            // branch, fails to parse, and yields the default value with type 0.
            if (value.endsWith("px") || value.endsWith("PX")) {
                // px
                type = 2;
                // The int cast truncates toward zero: "12.7px" gives 12 and "-3.9px" gives -3.
                dimensionValue = (int) parseFloat(value.substring(0, value.length() - 2), defaultDimensionValue);
            } else if (value.endsWith("%")) {
                // 百分比
                type = 1;
                dimensionValue = parseFloat(value.substring(0, value.length() - 1), defaultDimensionValue);
            } else {
                dimensionValue = parseFloat(value, defaultDimensionValue);
            }

            FlexDimension returnValue = defaultValue;
            if (defaultValue == null) {
                returnValue = new FlexDimension(dimensionValue, type);
            } else {
                returnValue.type = type;
                returnValue.value = dimensionValue;
            }
            return returnValue;
        }
    }

    /**
     * Float.parseFloat also accepts forms such as "1e3", "2f" and "NaN", as well as surrounding
     * whitespace.
     */
    public static float parseFloat(String value, float defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Any non-empty text other than exactly "true" gives false, even when the default is true;
     * "TRUE" gives false.
     */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        return "true".equals(value);
    }

    public static long parseLong(String value, long defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(value);
        } catch (Throwable t) {
            return defaultValue;
        }
    }


    /**
     * The array index is the code returned: horizontal 0, vertical 1, horizontal-reverse 2,
     * vertical-reverse 3. The lookup is exact and case-sensitive.
     */
    static final String[] KEYS_FLEX_DIRECTION = {"horizontal", "vertical", "horizontal-reverse", "vertical-reverse"};
    static final HashMap<String, Integer> sFlexDirectionMap = new HashMap<String, Integer>() {
        {
            for (int i = 0; i < KEYS_FLEX_DIRECTION.length; i++) {
                put(KEYS_FLEX_DIRECTION[i], i);
            }
        }
    };

    public static int parseFlexDirection(String value, int defaultValue) {
        // A null or unknown name returns the default.
        Integer ret = sFlexDirectionMap.get(value);
        return ret == null ? defaultValue : ret;
    }

    /**
     * Codes run from inherit 0 through baseline 7 in array order.
     */
    static final String[] KEYS_FLEX_ALIGN = {"inherit", "stretch", "start", "center", "end", "space-between", "space-around", "baseline"};
    static final HashMap<String, Integer> sFlexAlignMap = new HashMap<String, Integer>() {
        {
            for (int i = 0; i < KEYS_FLEX_ALIGN.length; i++) {
                put(KEYS_FLEX_ALIGN[i], i);
            }
        }
    };


    public static int parseFlexAlign(String value, int defaultValue) {
        Integer ret = sFlexAlignMap.get(value);
        return ret == null ? defaultValue : ret;
    }


    public static int getHtmlColor(@Nullable Context context, String color) {
        if (!TextUtils.isEmpty(color) && color.charAt(0) == '#') {
            // Anything longer than six characters goes to Color.parseColor, which takes #RRGGBB or
            // #AARRGGBB. Other lengths, such as "#1234567", throw and give BLACK.
            if (color.length() > 6) {
                try {
                    return Color.parseColor(color);
                } catch (Exception e) {
                    KbdLog.e("unknown color");
                    return Color.BLACK;
                }
            } else if (color.length() == 5) {
                // #argb 简写，每位重复一次
                String fixed = color.substring(1);
                try {
                    int a = Integer.decode("0x" + fixed.charAt(0) + fixed.charAt(0));
                    int r = Integer.decode("0x" + fixed.charAt(1) + fixed.charAt(1));
                    int g = Integer.decode("0x" + fixed.charAt(2) + fixed.charAt(2));
                    int b = Integer.decode("0x" + fixed.charAt(3) + fixed.charAt(3));

                    return Color.argb(a, r, g, b);
                } catch (NumberFormatException e) {
                    KbdLog.e("unknown color");
                    return Color.BLACK;
                }
            } else if (color.length() == 4) {
                // #rgb 简写，每位重复一次
                String fixed = color.substring(1);
                // "#f80" expands to 0xffff8800, fully opaque. A non-hex digit gives BLACK, like the
                // long forms. A '#' string of any other length up to 6 matches no branch and
                // returns TRANSPARENT.
                try {
                    int r = Integer.decode("0x" + fixed.charAt(0) + fixed.charAt(0));
                    int g = Integer.decode("0x" + fixed.charAt(1) + fixed.charAt(1));
                    int b = Integer.decode("0x" + fixed.charAt(2) + fixed.charAt(2));

                    return Color.rgb(r, g, b);
                } catch (NumberFormatException e) {
                    KbdLog.e("unknown color");
                    return Color.BLACK;
                }
            }

        } else {
            // Names are matched lowercased, so "Red" works.
            if (!TextUtils.isEmpty(color)) {
                Integer constColor = sColorNameMap.get(color.toLowerCase(Locale.ROOT));
                if (constColor != null) {
                    return constColor;
                } else if (null != context && color.startsWith("@color/")) {
                    String colorKey = color.replace("@color/", "");
                    Resources res = context.getResources();
                    int resId = res.getIdentifier(colorKey, "color", context.getPackageName());

                    try {
                        return res.getColor(resId);
                    } catch (Exception e) {
                        KbdLog.e("parse @color/" + color + "failed, error: " + e.getLocalizedMessage());
                        return Color.BLACK;
                    }
                }
            }
        }

        return Color.TRANSPARENT;
    }

    /**
     * Keys are lowercase because lookups lowercase the input. Several names are synonyms for the
     * same color, and "nil" and "null" give TRANSPARENT.
     */
    private static final HashMap<String, Integer> sColorNameMap = new HashMap<String, Integer>() {
        {
            put("black", Color.BLACK);
            put("darkgray", Color.DKGRAY);
            put("gray", Color.GRAY);
            put("lightgray", Color.LTGRAY);
            put("white", Color.WHITE);
            put("red", Color.RED);
            put("green", Color.GREEN);
            put("blue", Color.BLUE);
            put("yellow", Color.YELLOW);
            put("cyan", Color.CYAN);
            put("magenta", Color.MAGENTA);
            put("aqua", Color.CYAN);
            put("fuchsia", Color.MAGENTA);
            put("darkgrey", Color.DKGRAY);
            put("grey", Color.GRAY);
            put("lightgrey", Color.LTGRAY);
            put("lime", 0xff00ff00);
            put("maroon", 0xff800000);
            put("navy", 0xff000080);
            put("olive", 0xff808000);
            put("purple", 0xff800080);
            put("silver", 0xffc0c0c0);
            put("teal", 0xff008080);
            put("nil", Color.TRANSPARENT);
            put("null", Color.TRANSPARENT);
        }
    };
}
