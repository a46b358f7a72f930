/*
 * Applies a template node's attribute map to its view: visibility, background, click handling and
 * custom component data. onBindData first stores the Env in mEnv and passes the attributes to an
 * optional listener, then runs each setter in turn. The getters turn raw attribute values into
 * strings, colors and pixel sizes. The click listener built in setOnClick picks its route on each
 * click: the actor, the env's URL handler, a method called by reflection on the template's dex
 * instance, or the client URL executor. Monitor params come from the loaded template model or from
 * the actor.
 */
package com.tuya.android.mist.core.bind.viewbind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.IMistBind;
import com.tuya.android.mist.api.MistCore;
import com.tuya.android.mist.api.TemplateContext;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.core.Actor;
import com.tuya.android.mist.core.MistNode;
import com.tuya.android.mist.core.TemplateModelImpl;
import com.tuya.android.mist.core.internal.RUtils;
import com.tuya.android.mist.util.ImageLoader;
import com.tuya.android.mist.util.KbdLog;
import com.tuya.android.mist.util.KbdUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewAttrBind implements IAttributesBind {

    /**
     * Set on every onBindData call, before the empty-attributes check. Until the first bind,
     * getPackageName falls back to its default.
     */
    protected Env mEnv;

    /**
     * Keys of the "monitor" map that behaviorClick reads itself; every other key in that map is
     * forwarded as extra string data.
     */
    private static final Set<String> sMonitorKeys = new HashSet<String>() {{
        add("cid"); // 埋点mistId
        add("sid"); // 埋点业务id
        add("p1");  // 多个id
        add("p2");
        add("p3");
    }};

    public String getPackageName() {
        if (mEnv != null && !TextUtils.isEmpty(mEnv.packageName))
            return mEnv.packageName;
        return "com.tuya.smart";
    }

    @Override
    public void onBindData(final Env env, final TemplateContext tplCtx, final MistNode holder, final Map<String, Object> attributes, final Actor actor) {
        mEnv = env;
        if (null == attributes || attributes.isEmpty()) return;
        if (null != env.onViewAttrBindListener) {
            env.onViewAttrBindListener.onBind(env.packageName, holder.getView(), attributes, obtainMonitorParams(tplCtx, actor));
        }
        setVisibility(holder, attributes);
        setBackground(env, tplCtx.model, holder, attributes, actor);
        setOnClick(env, tplCtx, holder, attributes, actor);
        setComponentBindData(tplCtx.model, holder, attributes, actor);
    }

    public boolean isValidAttribute(String field, Map<String, Object> attributes) {
        // A key mapped to null counts the same as a missing key.
        return getAttributeValue(field, attributes) != null;
    }

    public Object getAttributeValue(String field, Map<String, Object> attributes) {
        if (attributes.containsKey(field)) {
            return attributes.get(field);
        }
        return null;
    }

    public String getStringValue(Context context, String field, Map<String, Object> attrs) {
        // Both a missing key and a null value give "", so callers only need a TextUtils.isEmpty
        // check.
        if (attrs.containsKey(field)) {
            Object o = attrs.get(field);
            return o != null ? o.toString() : "";
        }
        return "";
    }

    public Integer getColorValue(Context context, String colorKey, Map<String, Object> attrs) {
        // Gives null for a missing, empty or unparsable value. For example, "#FF0000" gives
        // 0xFFFF0000, while "#12" makes Color.parseColor throw, which is logged and yields null.
        String strColor = getStringValue(context, colorKey, attrs);
        if (!TextUtils.isEmpty(strColor)) {
            try {
                return Color.parseColor(strColor);
            } catch (IllegalArgumentException e) {
                KbdLog.e("color parse exception: " + strColor, e);
                return null;
            }
        }
        return null;
    }

    public int getPixelValue(Context context, String pixelKey, Map<String, Object> attributes) {
        // Returns 0 when the value is missing or unparsable. "16dp" drops its last two characters
        // and converts 16 dp to pixels, "16" is used as raw pixels, and "16px" fails
        // Integer.parseInt. That NumberFormatException is an IllegalArgumentException, so it is
        // caught here.
        int pixelValue = 0;
        String strPixelValue = getStringValue(context, pixelKey, attributes);
        if (!TextUtils.isEmpty(strPixelValue)) {
            boolean dpPixel = strPixelValue.endsWith("dp");
            try {
                if (dpPixel) {
                    pixelValue = Integer.parseInt(strPixelValue.substring(0, strPixelValue.length() - 2));
                    pixelValue = KbdUtils.dp2Px(context, pixelValue);
                } else {
                    pixelValue = Integer.parseInt(strPixelValue);
                }

            } catch (IllegalArgumentException e) {
                KbdLog.e("pixel parse exception: " + strPixelValue, e);
            }
        }
        return pixelValue;
    }


    private void setOnClick(final Env env, final TemplateContext tplCtx, final MistNode holder, final Map<String, Object> attributes, final Actor actor) {
        //Set action
        if (attributes.containsKey("onClick")) {
            final String action = getStringValue(holder.getContext(), "onClick", attributes);
            final Object monitor = getAttributeValue("monitor", attributes);
            holder.setOnClickListener(new MistNode.OnClickListener() {
                @Override public void onClick(MistNode holder) {
                    // Throttled clicks are dropped before anything else runs, including
                    // monitoring.
                    if (KbdUtils.isFastClick()) return;

                    // A dex instance is only reachable when the model is loaded; with an absent or
                    // unloaded model, the action goes to the URL executor.
                    TemplateModelImpl implement =
                            tplCtx.model != null && tplCtx.model.isLoaded() ?
                            (TemplateModelImpl) tplCtx.model.getImplement() : null;
                    Map<String, String> params = obtainMonitorParams(tplCtx, actor);

                    // Monitoring runs before any dispatch, so each click that passes the throttle
                    // is reported even when the actor then handles it.
                    behaviorClick(holder, monitor, params);

                    env.onClick(holder, attributes, params);
                    // When an actor is present it takes the action over completely; the env URL
                    // hook and the dex or URL execution below are skipped.
                    if (null != actor) {
                        actor.onClick(env, holder, action);
                        return;
                    }

                    // Returning true from the env hook consumes the action.
                    if (env.onExecuteUrl(holder, action, params)) return;

                    if (!TextUtils.isEmpty(action)) {
                        // A non-http action with a dex instance calls the method named by the text
                        // before the first "(": "onTap(1,2)" becomes invoke("onTap", tplCtx,
                        // view), and the text in parentheses is not passed on. An http action, or
                        // one with no dex instance, goes to the client URL executor.
                        if (!action.startsWith("http") && null != implement && implement.getDexInstance() != null) {
                            int index = action.indexOf('(');
                            if (index < 0) index = action.length();
                            String method = action.substring(0, index);
                            implement.getDexInstance().invoke(method, tplCtx, holder.getView());
                        } else {
                            MistCore.getInstance().getConfig().getClientInfoProvider().executeUrl(holder.getContext(), action);
                        }
                    }
                }
            });
        }

        //Click able
        if (attributes.containsKey("clickable")) {
            Object o = attributes.get("clickable");
            // Only false or "false" changes the view. Any other value leaves its current clickable
            // state as it is.
            if ("false".equals(o) || Boolean.FALSE.equals(o)) {
                holder.setClickable(false);
            }
        }

    }

    private void behaviorClick(MistNode holder, Object monitor, Map<String, String> params) {
        // The monitor must be a map whose cid and sid are both non-empty, otherwise nothing is
        // reported.
        if (null == monitor) {
            KbdLog.d("behaviorClick(). monitor is null");
            return;
        }
        Context context = holder.getContext();
        Map<String, Object> m = (Map<String, Object>) monitor;
        String cid = getStringValue(context, "cid", m);  // cid   mistId
        String sid = getStringValue(context, "sid", m);  // sid      业务id
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(sid)) {
            KbdLog.d("caseId is null or seedId is null");
            return;
        }

        List<String> pList = new ArrayList<>();
        // Non-empty p1..p3 values keep their order but close gaps. For example, p1="a", empty p2
        // and p3="c" give ["a","c"].
        for (String key : new String[]{"p1",
                                       "p2",
                                       "p3"}) {
            String value = getStringValue(context, key, m);
            if (!TextUtils.isEmpty(value)) {
                pList.add(value);
            }
        }
        Map<String, String> data = null;
        Set<String> diff = new HashSet<>(m.keySet());
        diff.removeAll(sMonitorKeys);// 从所有参数中去掉预定义的几个参数
        if (!diff.isEmpty()) {
            data = new ArrayMap<>();
            for (String key : diff) {
                data.put(key, getStringValue(context, key, m));
            }
        }
        // When both maps exist, template params overwrite monitor extras that share a key. With no
        // extras, the params map itself is passed on.
        if (params != null) {
            if (data != null)
                data.putAll(params);
            else
                data = params;
        }

        String[] monitorParams = pList.toArray(new String[pList.size()]);
        MistCore.getInstance().getConfig().getMonitor().monitor("click", cid, sid, data, monitorParams);
    }

    private void setBackground(Env env, TemplateModel model, MistNode holder, Map<String, Object> attributes, Actor actor) {
        // A non-empty "background" string wins; the structured "bg" map is only read when it is
        // missing or empty.
        String bg = getStringValue(holder.getContext(), "background", attributes);
        if (!TextUtils.isEmpty(bg)) {
            loadBackground(env, holder, bg);
        } else {
            if (isValidAttribute("bg", attributes)) {
                Object mistBackground = attributes.get("bg");
                parseBackground(env, model, holder, mistBackground, actor);
            }
        }
    }

    private void loadBackground(Env env, MistNode view, String bg) {
        // "@" means a local resource and "#" a color string. Other values leave the background
        // unchanged, and a bad color is only logged.
        if (bg.startsWith("@")) {
            setLocalBackground(env, view, bg);
        } else if (bg.startsWith("#")) {
            try {
                int color = Color.parseColor(bg);
                view.setBackgroundColor(color);
            } catch (Throwable t) {
                KbdLog.e("parse color error", t);
            }
        }
    }

    private void parseBackground(final Env env, TemplateModel model, final MistNode holder, Object bgData, Actor actor) {
        if (null == bgData) {
            KbdLog.d("bg is null");
            return;
        }
        Context context = holder.getContext();
        // "bg" must be a map. A src starting with "@" resolves locally, and a def starting with
        // "@" is resolved to a fallback resource id.
        Map<String, Object> bg = (Map<String, Object>) bgData;
        String src = getStringValue(context, "src", bg);
        // A src starting with "@" is treated as a local resource, and remote loading is skipped.
        if (!TextUtils.isEmpty(src) && src.startsWith("@")) {
            parseLocalBg(env, holder, src);
            return;
        }
        String def = getStringValue(context, "def", bg);
        int defaultResId = 0;
        if (!TextUtils.isEmpty(def) && def.startsWith("@")) {
            defaultResId = RUtils.getResource(env, context, def);
        }

        // With neither a src nor a resolvable def, the background is cleared and no load starts.
        if (TextUtils.isEmpty(src) && defaultResId == 0) {
            holder.setBackgroundResource(0);
            return;
        }


        // bizId comes from the map first, then env.bizCode, then the fixed "MIST".
        String bizId = getStringValue(context, "bizId", bg);
        //用env的bizcode兜底

        if (TextUtils.isEmpty(bizId)) {
            if (env != null)
                bizId = env.bizCode;
        }

        if (TextUtils.isEmpty(bizId))
            bizId = "MIST";

        // A missing or zero width or height makes the boolean argument passed after them true.
        int width = getPixelValue(context, "width", bg);
        int height = getPixelValue(context, "height", bg);

        // The node is told which src is starting before the load, and the callback hands the src
        // back with the drawable.
        holder.onStartLoadBackgroundDrawable(src);

        ImageLoader.loadImage(env, holder, src, def, width, height, width <= 0 || height <= 0, null, new ImageLoader.OnImageDisplayCallback() {
            @Override public boolean display(String src, Drawable drawable) {
                holder.onBackgroundDrawableLoaded(src, drawable);
                return true;
            }
        }, bizId);
    }

    private void parseLocalBg(Env env, MistNode holder, String src) {
        int resourceId = RUtils.getResource(env, holder.getContext(), src);
        holder.setBackgroundResource(resourceId);
    }

    private void setVisibility(MistNode holder, Map<String, Object> attributes) {
        // A missing key leaves visibility unchanged. Null, false, "" and the exact string "false"
        // give GONE. Any other value gives VISIBLE, including "0" and "False".
        if (attributes.containsKey("visibility")) {
            Object visibility = attributes.get("visibility");
            if (null == visibility) {
                holder.setVisibility(View.GONE);
            } else if (visibility instanceof Boolean) {
                holder.setVisibility(((Boolean) visibility) ? View.VISIBLE : View.GONE);
            } else {
                String expr = visibility.toString();
                if (TextUtils.isEmpty(expr) || TextUtils.equals("false", expr)) {
                    holder.setVisibility(View.GONE);
                } else {
                    holder.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    private void setLocalBackground(Env env, MistNode view, String bg) {
        Drawable drawable = ImageLoader.loadLocalImage(env, view, bg, true, false);
        view.setBackgroundDrawable(drawable);
    }

    private void setComponentBindData(TemplateModel model, MistNode holder, Map<String, Object> attributes, Actor actor) {
        // Runs only for nodes with a custom bind and a map-valued bindData. That map is changed in
        // place: a non-null model, or else the actor's template, is stored under "_template_json"
        // before onBind.
        IMistBind componentBind = holder.getCustomBind();
        if (componentBind != null) {


            Object bindData = getAttributeValue("bindData", attributes);
            if (bindData instanceof Map) {
                Map<String, Object> dataMap = (Map<String, Object>) bindData;
                if (model != null) {
                    dataMap.put("_template_json", model);
                } else if (actor != null) {
                    dataMap.put("_template_json", actor.getTemplate());
                }
                componentBind.onBind(dataMap);
            }
        }
    }

    /**
     * 获取id补充的数据
     */
    protected Map<String, String> obtainMonitorParams(TemplateContext tplCtx, Actor actor) {
        // A loaded template model's params take precedence over the actor's; with neither, null is
        // returned.
        if (tplCtx != null && tplCtx.model != null && tplCtx.model.isLoaded()) {
            return ((TemplateModelImpl) tplCtx.model.getImplement()).obtainMonitorParams();
        }
        if (actor != null) {
            return actor.getMonitorParams();
        }
        return null;
    }
}
