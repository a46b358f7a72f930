/*
 * Binds text-related attributes onto a MistNode after the base view binding, in a fixed order:
 * text, text color, compound drawables on the four sides, then the line limit. Each step acts only
 * when its key is present. Strings, colors and drawables named with a leading "@" are resolved
 * through Android Resources or RUtils rather than taken literally.
 */
package com.tuya.android.mist.core.bind.viewbind;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.TemplateContext;
import com.tuya.android.mist.core.Actor;
import com.tuya.android.mist.core.MistNode;
import com.tuya.android.mist.core.html.HtmlParser;
import com.tuya.android.mist.core.internal.RUtils;
import com.tuya.android.mist.util.ImageLoader;
import com.tuya.android.mist.util.KbdLog;

import java.util.Map;

public class TextViewAttrBind extends ViewAttrBind {

    @Override
    public void onBindData(Env env, TemplateContext tplCtx, MistNode holder, Map<String, Object> attributes, Actor actor) {
        super.onBindData(env, tplCtx, holder, attributes, actor);

        // The base binding has already run, so an empty map still gets that handling.
        if (null == attributes || attributes.isEmpty()) {
            return;
        }

        // 设置text
        setText(env, getPackageName(), holder, attributes);

        // 设置文字颜色
        setTextColor(holder, attributes);

        // text上下左右四个方向上的图片（原drawable）
        setTextDrawable(env, holder, attributes);

        // 设置最大行数
        setMaxLine(holder, attributes);
    }

    private void setText(Env env, String packageName, MistNode holder, Map<String, Object> attributes) {
        if (attributes.containsKey("text")) {
            Object text = attributes.get("text");
            String str;
            // A null "text" falls back to "def_text", then to the empty string, so a present but
            // null text clears the view.
            if (null == text) {
                str = getStringValue(holder.getContext(), "def_text", attributes);
                if(str==null){
                    str = "";
                }
            } else {
                str = text.toString();
            }
            if (str.startsWith("@")) {
                Resources res = holder.getResources();
                try {
                    // The whole "@"-prefixed string is passed as the resource name with type
                    // "string". When no id is found, the raw string is shown as-is; a lookup error
                    // is logged and likewise leaves the raw string.
                    int resId = res.getIdentifier(str, "string", packageName);
                    if (resId > 0) {
                        str = res.getString(resId);
                    }
                } catch (Throwable t) {
                    KbdLog.e("error occur while get string resource : " + str, t);
                }
            } else if (str.contains("<") && (str.contains("</") || str.contains("/>"))) {
                float density = holder.getResources().getDisplayMetrics().density;
                try {
                    // Image tags inside the HTML are resolved by HtmlImageGetter, and the screen
                    // density is handed to HtmlParser.
                    Spanned sp = HtmlParser.parse(density, new HtmlImageGetter(env, holder), str);
                    holder.setText(sp);
                } catch (Throwable t) {
                    KbdLog.e("Error occur while show html:" + str, t);
                }
                // Returning here keeps the plain setText below from overwriting the spanned text.
                // If parsing throws, the view's text is left unchanged.
                return;
            }
            holder.setText(str);
        }
    }

    private void setTextColor(MistNode holder, Map<String, Object> attributes) {
        if (attributes.containsKey("textColor")) {
            String str = getStringValue(holder.getContext(), "textColor", attributes);
            if (str.startsWith("@")) {
                Resources res = holder.getResources();
                try {
                    int resId = res.getIdentifier(str, null, getPackageName());
                    if (resId > 0) {
                        try {
                            // If getColor throws NotFoundException, the same id is retried as a
                            // ColorStateList. A failure there is caught by the outer handler and
                            // only logged.
                            int textColor = res.getColor(resId);
                            holder.setTextColor(textColor);
                        } catch (Resources.NotFoundException t) {
                            KbdLog.e("error occur while get color : " + str + " with id=" + resId + " then try ColorStateList.", t);
                            ColorStateList textColorList = res.getColorStateList(resId);
                            holder.setTextColor(textColorList);
                        }
                    }
                } catch (Throwable t) {
                    KbdLog.e("error occur while get string resource : " + str, t);
                }
            } else {
                // When "textColor" cannot be turned into a color, "def_textColor" is tried; if
                // both fail, the current color stays.
                Integer textColor = getColorValue(holder.getContext(), "textColor", attributes);
                if (null != textColor) {
                    holder.setTextColor(textColor.intValue());
                } else {
                    Integer defTextColor = getColorValue(holder.getContext(), "def_textColor", attributes);
                    if (defTextColor != null) {
                        holder.setTextColor(defTextColor.intValue());
                    }
                }
            }
        }
    }

    private void setTextDrawable(Env env, MistNode holder, Map<String, Object> attributes) {
        // Slots 0 to 3 are left, top, right and bottom, the argument order of
        // setCompoundDrawablesWithIntrinsicBounds.
        Map[] compoundDrawables = new Map[4];
        boolean hasCompound = false;
        if (attributes.containsKey("drawableLeft")) {
            hasCompound = true;
            compoundDrawables[0] = (Map) attributes.get("drawableLeft");
        }
        if (attributes.containsKey("drawableTop")) {
            hasCompound = true;
            compoundDrawables[1] = (Map) attributes.get("drawableTop");
        }
        if (attributes.containsKey("drawableRight")) {
            hasCompound = true;
            compoundDrawables[2] = (Map) attributes.get("drawableRight");
        }
        if (attributes.containsKey("drawableBottom")) {
            hasCompound = true;
            compoundDrawables[3] = (Map) attributes.get("drawableBottom");
        }

        // Once any side key exists, all four sides are set, so a side without a key gets null and
        // loses any drawable it had.
        if (hasCompound) {
            loadTextDrawable(env, holder, compoundDrawables);
        }
    }

    private void loadTextDrawable(Env env, MistNode holder, Map[] compoundDrawables) {
        Drawable[] drawables = new Drawable[4];
        for (int i = 0; i < compoundDrawables.length; i++) {
            Map compound = compoundDrawables[i];
            if (null == compound) {
                continue;
            }
            String src = getStringValue(holder.getContext(), "src", compound);
            // Only "@"-prefixed sources are loaded; any other src leaves that side null.
            if (src.startsWith("@")) {
                 drawables[i] = getLocalDrawable(env, holder, src);
            }
        }
        setDrawable(holder, drawables);
    }

    private void setDrawable(MistNode holder, Drawable[] drawables) {
        if (null == drawables || drawables.length <= 3) {
            return;
        }
        holder.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private Drawable getLocalDrawable(Env env, MistNode holder, String src) {
        int resId = RUtils.getResource(env, holder.getContext(), src);
        // RUtils yields 0 for a name it cannot resolve, which gives no drawable for that side.
        if (0 == resId) {
            return null;
        }
        Resources resources = holder.getResources();
        return resources.getDrawable(resId);
    }

    @SuppressWarnings("deprecation")
    private void setMaxLine(MistNode holder, Map<String, Object> attributes) {
        if (attributes.containsKey("maxLine")) {
            Object obj = attributes.get("maxLine");
            int num;
            // A Number is truncated and clamped to at least 1, so 2.7 becomes 2 and 0 becomes 1.
            // Other values are parsed as an int, and a parse failure counts as 1.
            if (obj instanceof Number) {
                num = Math.max(((Number) obj).intValue(), 1);
            } else {
                try {
                    num = Integer.parseInt(String.valueOf(obj));
                    num = Math.max(num, 1);
                } catch (Throwable t) {
                    num = 1;
                }
            }
            // Only a limit above 1 turns off single-line mode. "3" gives up to three lines, while
            // "1", "0" or "abc" all give a single line.
            if (num > 1) {
                holder.setSingleLine(false);
                holder.setMaxLines(num);
            } else {
                holder.setSingleLine(true);
            }
        }
    }

    /**
     * Resolves image sources found in HTML text through ImageLoader.loadLocalImage, using the
     * environment and node captured at construction.
     */
    class HtmlImageGetter implements Html.ImageGetter {

        Env env;
        MistNode holder;

        HtmlImageGetter(Env env, MistNode holder) {
            this.env = env;
            this.holder = holder;
        }

        @Override
        public Drawable getDrawable(String source) {
            return ImageLoader.loadLocalImage(env, holder, source, false, false);
        }
    }
}
