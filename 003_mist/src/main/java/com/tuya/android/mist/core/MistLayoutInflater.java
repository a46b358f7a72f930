/*
 * Inflates Android views from compiled binary XML layout bytes. It builds an XmlResourceParser by
 * reflection on the framework's XmlBlock class and hands the parser to LayoutInflater. Inflaters
 * are cached per context hash code in a small LRU of weak references. During inflation the
 * context's mResources field is temporarily swapped for a Resources subclass whose entry-name
 * lookup returns a placeholder instead of throwing, then restored. The template and base64 entry
 * points decode to bytes, time the inflation, and report failures to MonitorUtils.
 */
package com.tuya.android.mist.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.core.internal.MonitorUtils;
import com.tuya.android.mist.util.KbdLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Inflates template views from compiled binary XML layouts.
 */
public class MistLayoutInflater {
    private Context mContext;
    /**
     * Holds at most 8 entries keyed by the context's hashCode; the weak references let an unused
     * inflater be collected, after which from() creates a new one.
     */
    private static LruCache<Integer, WeakReference<MistLayoutInflater>> mInflaterCache = new LruCache<Integer,
            WeakReference<MistLayoutInflater>>
            (8);

    public static MistLayoutInflater from(Context cxt) {
        MistLayoutInflater inflater = null;
        int key = cxt.hashCode();
        WeakReference<MistLayoutInflater> ref = mInflaterCache.get(key);
        if (ref != null) {
            inflater = ref.get();
        } else {
            mInflaterCache.remove(key);
        }

        // With no entry, or with a weak reference already cleared, a new inflater is created and
        // its put overwrites the slot for that key.
        if (inflater == null) {
            inflater = new MistLayoutInflater(cxt);
            mInflaterCache.put(key, new WeakReference<MistLayoutInflater>(inflater));

            KbdLog.d("PutiSystem.createInflater, mInflaterCache.size: " + mInflaterCache.size());
        }

        return inflater;
    }

    /**
     * On failure the static handles stay null; createXmlResourceParser retries this and returns
     * null while they remain null.
     */
    private static void initReflect() {
        try {
            Class xmlBlockClz = Class.forName("android.content.res.XmlBlock");
            xmlBlockConstructor = xmlBlockClz.getConstructor(byte[].class);
            newParserMethod = xmlBlockClz.getMethod("newParser");
        } catch (Exception e) {
            KbdLog.e("android.content.res.XmlBlock reflect", e);
        }
    }


    MistLayoutInflater(Context cxt) {
        this.mContext = cxt;
        initReflect();
    }

    public View inflate(TemplateModel model, ViewGroup root) {
        return inflate(model, root, false);
    }

    /**
     * Returns null when the model or its implementation is absent or inflation fails; failures are
     * reported with the implementation's monitor params, and the implementation must be a
     * TemplateModelImpl.
     */
    public View inflate(TemplateModel model, ViewGroup root, boolean attachToRoot) {
        if (model == null || model.getImplement() == null) {
            return null;
        }
        long startTime = SystemClock.elapsedRealtime();
        byte[] b = ((TemplateModelImpl) model.getImplement()).getLayoutBytes();
        View temp = null;
        try {
            temp = inflate(b, root, attachToRoot);
        } catch (Throwable t) {
            KbdLog.e("error occur while inflate:" + model.getName(), t);
        }
        if (null != temp) {
            KbdLog.i(model.getName() + " inflate(1) view used time: " + (SystemClock.elapsedRealtime() -
                    startTime) + "ms");
        } else {
            MonitorUtils.failedDynamicRender(
                    model.getName(),
                    ((TemplateModelImpl) model
                            .getImplement())
                            .obtainMonitorParams(),
                    "Mist Inflater XmlBlock Error.");
        }

        return temp;
    }

    public View inflate(String subTemplateString, ViewGroup root, boolean attachToRoot) {
        return inflate(subTemplateString, root, attachToRoot, "unknown");
    }

    /**
     * Bad base64 is logged separately from other errors. A failure is reported to the monitor
     * unless nameTag is empty.
     */
    public View inflate(String subTemplateString, ViewGroup root, boolean attachToRoot, String nameTag) {
        long startTime = SystemClock.elapsedRealtime();
        byte[] templateContent = null;
        View view = null;
        try {
            templateContent = Base64.decode(subTemplateString, Base64.DEFAULT);
            view = inflate(templateContent, root, attachToRoot);
        } catch (IllegalArgumentException e) {
            KbdLog.e("getXmlStream() bad base-64", e);
        } catch (Throwable t) {
            KbdLog.e("error occur while inflate:" + nameTag, t);
        }

        if (null != view) {
            KbdLog.i(nameTag + " inflate(2) view used time: " + (SystemClock.elapsedRealtime() -
                    startTime) + "ms");
        } else if (!TextUtils.isEmpty(nameTag)) {
            MonitorUtils.failedDynamicRender(nameTag, null, "Mist Inflater XmlBlock Error. sub template");
        }

        return view;
    }

    /**
     * Caches the mResources Field per concrete context class so the reflective lookup runs once
     * per class; failed lookups are not cached and are tried again on the next inflate.
     */
    static HashMap<Class, Field> sClassFieldHashMap = new HashMap<>();

    /**
     * Returns null when no parser can be built. The parser is closed after inflation succeeds and
     * also after an Exception is caught here.
     */
    public View inflate(byte[] body, ViewGroup root, boolean attachToRoot) {
        View view;
        XmlResourceParser parser = createXmlResourceParser(body);
        if (parser == null) {
            return null;
        }

        Resources originRes = mContext.getResources();

        try {
            Context baseContext = this.mContext;
            // Unwraps one ContextThemeWrapper and then one ContextWrapper to reach the context
            // that owns mResources. An Activity's base context is no wrapper and is used as is.
            if (mContext instanceof ContextThemeWrapper) {
                baseContext = ((ContextThemeWrapper) mContext).getBaseContext();
            }
            if (baseContext instanceof ContextWrapper) {
                baseContext = ((ContextWrapper) baseContext).getBaseContext();
            }
            Class contextClz = baseContext.getClass();

            Field resourcesField = null;
            try {
                // 通过反射替换 Context 的 mResources，避免资源名缺失时抛出异常
                if (sClassFieldHashMap.containsKey(contextClz)) {
                    resourcesField = sClassFieldHashMap.get(contextClz);
                } else {
                    // getDeclaredField sees only fields declared by the class itself, so a context
                    // class that inherits mResources fails here and inflation runs without the
                    // swap.
                    resourcesField = contextClz.getDeclaredField("mResources");
                    resourcesField.setAccessible(true);
                    sClassFieldHashMap.put(contextClz, resourcesField);
                }

            } catch (Throwable t) {
                KbdLog.w("reflection get resource failure.");
            }

            if (resourcesField != null) {
                // originRes was read from mContext before the swap, and the finally block puts it
                // back even when inflation throws.
                Resources newRes = new MistInflateResources(originRes);
                resourcesField.set(baseContext, newRes);
                try {
                    view = LayoutInflater.from(mContext).inflate(parser, root, attachToRoot);
                } finally {
                    resourcesField.set(baseContext, originRes);
                }
            } else {
                view = LayoutInflater.from(this.mContext).inflate(parser, root, attachToRoot);
            }

        } catch (Exception e) {
            KbdLog.e("error occur while replace resource.", e);
            view = null;
        }
        parser.close();

        return view;
    }

    private static Constructor<?> xmlBlockConstructor;
    private static Method newParserMethod;

    /**
     * Returns null when reflection is unavailable, when body is null, or when creating the block
     * or parser throws; the whole byte array becomes one XmlBlock.
     */
    public static XmlResourceParser createXmlResourceParser(byte[] body) {
        if (xmlBlockConstructor == null) {
            initReflect();
        }
        if (xmlBlockConstructor == null || body == null) {
            return null;
        }
        try {
            xmlBlockConstructor.setAccessible(true);
            Object xmlBlock = xmlBlockConstructor.newInstance(new Object[]{body});
            return (XmlResourceParser) newParserMethod.invoke(xmlBlock);
        } catch (Exception e) {
            KbdLog.e("inflate(), File Parser Error", e);
        }

        return null;
    }

    /**
     * Built from the original's assets, display metrics and configuration, so lookups match the
     * original apart from the override below.
     */
    static class MistInflateResources extends Resources {
        Resources origin;

        public MistInflateResources(Resources origin) {
            super(origin.getAssets(), origin.getDisplayMetrics(), origin.getConfiguration());
            this.origin = origin;
        }

        @Override
        public String getResourceEntryName(int resid) throws NotFoundException {
            try {
                return super.getResourceEntryName(resid);
            } catch (Throwable t) {
                KbdLog.d("MistInflateResources >> the resourceId 0x" + Integer.toHexString(resid) + " is not " +
                        "exist.");
                return "unknown_resource_name";
            }
        }
    }
}
