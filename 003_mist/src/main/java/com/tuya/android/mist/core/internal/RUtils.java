/*
 * Looks up Android resource ids from "@type/name" or "@package:type/name" strings and loads
 * drawables from the app's assets. Unresolved references give 0 and unreadable assets give null,
 * with errors logged.
 */
package com.tuya.android.mist.core.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.tuya.android.mist.api.Config;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.util.KbdLog;

import java.io.InputStream;

public class RUtils {

    public static int getResource(Env env, Context context, String value) {
        int rst = 0;

        // Only strings beginning with '@' are references; anything else, including null, gives 0.
        if (TextUtils.isEmpty(value) || value.charAt(0) != '@') {
            return rst;
        }

        // A '/' must exist with text after it, so "@drawable" and "@drawable/" give 0.
        int index = value.indexOf('/');
        // prefix/ , length >= 3
        if (index < 1 || index == value.length() - 1) {
            return rst;
        }

        Config.ResProvider.ResParam option = new Config.ResProvider.ResParam();
        option.value = value;
        option.put("env", env);

        try {
            // A ':' after the second character marks a fully qualified "@pkg:type/name", which
            // getIdentifier parses without the '@'. Otherwise "@drawable/icon" is looked up as
            // type drawable, name icon in env.packageName, then in env.packageName plus ".build".
            if (value.indexOf(':') > 1) { //self
                rst = context.getResources().getIdentifier(value.substring(1), null, null);
            } else { //self-defined R
                String defType = value.substring(1, index);
                String name = value.substring(index + 1);
                rst = context.getResources().getIdentifier(name, defType, env.packageName);
                if (rst <= 0) {
                    rst = context.getResources().getIdentifier(name, defType, env.packageName + ".build");
                }
            }
        } catch (Exception e) {
            KbdLog.e("Puti RUtils getResource error", e);
        }

        return rst;
    }

    public static Drawable getAssetsDrawable(Context context, String uri) {
        // The uri is a path relative to the assets root. A missing file or unreadable image is
        // logged and gives null. The stream is closed either way.
        try (InputStream stream = context.getResources().getAssets().open(uri)) { //path

            return Drawable.createFromStream(stream, null);
        } catch (Exception e) {
            KbdLog.e("RUtils getAssetsDrawable error", e);
        }
        return null;
    }
}
