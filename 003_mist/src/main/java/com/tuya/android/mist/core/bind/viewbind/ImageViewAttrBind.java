/*
 * Binds image attributes onto a MistNode after the base view binding. An "image" map takes
 * precedence over a flat "src" attribute. Either path sends "@"-prefixed sources to a local
 * drawable lookup and everything else to ImageLoader, first announcing the source through
 * onStartLoadImageDrawable.
 */
package com.tuya.android.mist.core.bind.viewbind;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.TemplateContext;
import com.tuya.android.mist.core.Actor;
import com.tuya.android.mist.core.MistNode;
import com.tuya.android.mist.util.ImageLoader;
import com.tuya.android.mist.util.KbdLog;

import java.util.Map;

public class ImageViewAttrBind extends ViewAttrBind {

    @Override
    public void onBindData(Env env, TemplateContext tplCtx, MistNode holder, Map<String, Object> attributes, Actor actor) {
        super.onBindData(env, tplCtx, holder, attributes, actor);
        // Only the String "true" enables skipping; a Boolean true does not equal it. When skipping
        // is enabled, nodes that are not VISIBLE get no image.
        boolean skipInvisible = attributes.containsKey("skipInvisible") && "true".equals(attributes.get("skipInvisible"));
        if (holder != null && (!skipInvisible || holder.getVisibility() == View.VISIBLE)) {
            setImageView(env, holder, actor, attributes);
        }
    }

    @SuppressWarnings("unchecked")
    private void setImageView(Env env, MistNode holder, Actor actor, Map<String, Object> attributes) {
        if (attributes != null) {
            if (attributes.containsKey("image")) {
                Object image = attributes.get("image");
                // parseImage casts this value to Map, so a non-map "image" value throws
                // ClassCastException.
                parseImage(env, holder, image, actor);
            } else if (attributes.containsKey("src")) {
                loadSrcImage(env, holder, attributes);
            }
        }
    }

    private void loadSrcImage(Env env, MistNode holder, Map<String, Object> attributes) {
        String src = getStringValue(holder.getContext(), "src", attributes);
        // A src starting with "@" names a local resource. Anything else is loaded remotely with
        // no default image and no target size.
        if (!TextUtils.isEmpty(src) && src.startsWith("@")) {
            loadLocalResource(env, holder, src);
        } else {
            holder.onStartLoadImageDrawable(src);
            ImageLoader.loadOriginImage(env, holder, src, null, 0, 0, null, null, "O2O_home");
        }
    }

    private void parseImage(Env env, MistNode holder, Object imageData, Actor actor) {
        Map<String, Object> imageMap = (Map) imageData;
        if (null == imageMap) {
            KbdLog.d("imageMap is null");
            return;
        }

        Context context = holder.getContext();

        // bizId falls back from the map's own "bizId" to env.bizCode and finally to "MIST".
        String bizId = getStringValue(context, "bizId", imageMap);
        if (TextUtils.isEmpty(bizId) && env != null) {
            bizId = env.bizCode;
        }
        bizId = TextUtils.isEmpty(bizId) ? "MIST" : bizId;

        String src = getStringValue(context, "src", imageMap);
        // A local resource returns here, so "def", "width" and "height" are ignored for it.
        if (!TextUtils.isEmpty(src) && src.startsWith("@")) {
            loadLocalResource(env, holder, src);
            return;
        }

        String srcDef = getStringValue(context, "def", imageMap);
        // With neither a source nor a default, the image is cleared by setting resource 0 and
        // nothing is loaded.
        if (TextUtils.isEmpty(src) && TextUtils.isEmpty(srcDef)) {
            holder.setImageResource(0);
            return;
        } else {
            holder.onStartLoadImageDrawable(src);
        }

        int width = getPixelValue(context, "width", imageMap);
        int height = getPixelValue(context, "height", imageMap);
        // The sized loader is used only when both dimensions are positive. Otherwise the
        // original-size loader receives the same values, so width 100 with height 0 goes to
        // loadOriginImage.
        if (width > 0 && height > 0) {
            ImageLoader.loadImage(env, holder, src, srcDef, width, height, false, null, null, bizId);
        } else {
            ImageLoader.loadOriginImage(env, holder, src, srcDef, width, height, null, null, bizId);
        }
    }

    private void loadLocalResource(Env env, MistNode holder, String src) {
        Drawable drawable = ImageLoader.loadLocalImage(env, holder, src, false, false);
        holder.setImageDrawable(drawable);
    }

    private boolean isAlwaysShow(Context context, Map<String, Object> attributes) {
        String visibility = getStringValue(context, "visibility", attributes);
        return "always".equals(visibility);
    }
}
