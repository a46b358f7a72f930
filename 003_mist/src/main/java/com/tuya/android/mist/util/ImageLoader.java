/*
 * Turns template image sources into Drawables. Local sources come from resources ("@...") or
 * assets. Remote sources are requested from the host's ResProvider, and the local default is used
 * when none comes back. Every result passes through display, which offers it to an optional
 * callback first and otherwise hands it to the node.
 */
package com.tuya.android.mist.util;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.tuya.android.mist.api.Config;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.MistCore;
import com.tuya.android.mist.core.MistNode;
import com.tuya.android.mist.core.internal.RUtils;

/**
 * Loads template images: local ones from resources or assets, remote ones through the host's
 * ResProvider.
 */
public class ImageLoader {

    public interface OnImageDisplayCallback {
        /**
         * Returns true when it has shown the drawable itself. False lets the node receive it.
         */
        boolean display(String src, Drawable drawable);
    }

    /**
     * "@type/name" is a resource; any other text is a path under assets.
     */
    public static Drawable loadLocalImage(Env env, MistNode node, String src, boolean background, boolean origin) {
        // Null or empty gives null.
        if (TextUtils.isEmpty(src)) {
            return null;
        }
        if (src.charAt(0) == '@') {
            // A result of 0 means no resource matched, and gives null.
            int resId = RUtils.getResource(env, node.getContext(), src);
            return resId == 0 ? null : node.getResources().getDrawable(resId);
        }
        return RUtils.getAssetsDrawable(node.getContext(), src);
    }

    public static void loadOriginImage(Env env, MistNode node, String src, String def, int width, int height,
                                       Object options, OnImageDisplayCallback callback, String bizId) {
        // Same as loadImage with origin true.
        loadImage(env, node, src, def, width, height, true, options, callback, bizId);
    }

    /**
     * The host calls back on the main thread. When it gives no drawable, the local def is shown.
     */
    public static void loadImage(final Env env, final MistNode node, final String src, final String def, int width,
                                 int height, boolean origin, Object options, final OnImageDisplayCallback callback,
                                 String bizId) {
        // An empty src skips the host and shows the default right away.
        if (TextUtils.isEmpty(src)) {
            display(node, src, loadLocalImage(env, node, def, false, false), callback);
            return;
        }
        // The env, size, origin flag and bizId reach the host as named entries. The source is sent
        // as the value.
        Config.ResProvider.ResParam param = new Config.ResProvider.ResParam();
        param.value = src;
        param.put("env", env);
        param.put("width", width);
        param.put("height", height);
        param.put("origin", origin);
        param.put("bizId", bizId);
        MistCore.getInstance().getConfig().getResProvider().obtainRemote("image", param, new Config.ResProvider.Callback() {
            @Override
            public void onCallback(Config.ResProvider.ResResult result) {
                // A null result, or a value that is not a Drawable, falls back to the default
                // image.
                Drawable drawable = result != null && result.value instanceof Drawable ? (Drawable) result.value
                        : loadLocalImage(env, node, def, false, false);
                display(node, src, drawable, callback);
            }
        }, true);
    }

    private static void display(MistNode node, String src, Drawable drawable, OnImageDisplayCallback callback) {
        // Nothing is shown when neither the source nor the default gave a drawable.
        if (drawable == null) {
            return;
        }
        // The node is told only when there is no callback, or the callback returns false.
        if (callback == null || !callback.display(src, drawable)) {
            node.onImageDrawableLoaded(src, drawable);
        }
    }
}
