/*
 * Stores templates as fastjson text in a mist_templates folder under the app's files dir, and
 * turns stored templates into parsed models. saveTemplate writes the same bytes twice: once under
 * a cache id built from the name and an MD5 of the info, and once under the name plus ".latest".
 * getLocalTemplate reads the first file and getLocalTemplateCompatible reads the second, so the
 * compatible read returns whichever info was saved last for that name. Parsed models are kept by
 * the singleton in a map keyed by their template cache id.
 */
package com.tuya.android.mist.core.internal;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.MistCore;
import com.tuya.android.mist.api.Template;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.core.TemplateModelImpl;
import com.tuya.android.mist.util.FileUtil;
import com.tuya.android.mist.util.KbdLog;
import com.tuya.android.mist.util.KbdUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The template store: each template is kept under the app's files dir once per info, and once
 * more as the latest copy of its name.
 */
public class TemplateSystem {
    private static final String DIR = "mist_templates";
    private static final String LATEST_SUFFIX = ".latest";
    private static final TemplateSystem sInstance = new TemplateSystem();

    private final Map<String, TemplateModelImpl> templateModelImpls = new HashMap<>();

    public static TemplateSystem getInstance() {
        return sInstance;
    }

    /**
     * The info goes through String.valueOf, so a null info is hashed as the text "null". For name
     * "card", the id is "card_" followed by the 32 hex digits that calculateKey returns for the
     * info.
     */
    public static String createCacheIdWithTemplate(String name, String info) {
        return name + "_" + KbdUtils.calculateKey(String.valueOf(info));
    }

    public static void saveTemplate(Env env, Template template, String info) {
        String name = template.id;
        // The bytes use the platform default charset, and the same array is written to both files.
        byte[] data = JSON.toJSONString(template).getBytes();
        File dir = templateDir();
        FileUtil.saveBytesToFile(new File(dir, createCacheIdWithTemplate(name, info)).getPath(), data);
        // This is written after the per-info copy, so the ".latest" file always holds the most
        // recent save of that name, whatever its info.
        FileUtil.saveBytesToFile(new File(dir, name + LATEST_SUFFIX).getPath(), data);
    }

    public static Template getLocalTemplate(Env env, TemplateModel model) {
        return readTemplate(createCacheIdWithTemplate(model.getName(), model.getInfo()));
    }

    /**
     * The copy of this template name saved last, whatever its info.
     */
    public static Template getLocalTemplateCompatible(Env env, TemplateModel model) {
        return readTemplate(model.getName() + LATEST_SUFFIX);
    }

    public static TemplateModelImpl parseTemplateModelImpl(Env env, Template template, TemplateModel model, JSONObject info) {
        Map<String, String> params = new HashMap<>();
        if (info != null) {
            // Every value is stringified, so a null value becomes the text "null" and a nested
            // object becomes its toString text.
            for (Map.Entry<String, Object> e : info.entrySet()) {
                params.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        try {
            return TemplateModelImpl.createTemplateModelImpl(env, model, template, params);
        } catch (Throwable t) {
            MonitorUtils.failedDynamicParse(model.getName(), params, String.valueOf(t.getMessage()));
            return null;
        }
    }

    /**
     * Keeps the parsed model for its page; compat marks one taken from an older local copy.
     */
    public synchronized void appendTemplateModelImpl(Context context, TemplateModelImpl impl, boolean compat) {
        // A model with the same cache id replaces the earlier one, and the synchronized method
        // guards the shared map.
        templateModelImpls.put(impl.getTemplateCacheId(), impl);
        KbdLog.d("appendTemplateModelImpl " + impl.getName() + " compat: " + compat);
    }

    private static File templateDir() {
        Context context = MistCore.getInstance().getConfig().getClientInfoProvider().getApplicationContext();
        File dir = new File(context.getFilesDir(), DIR);
        // The folder is created again on every call, so a deleted folder is remade before the next
        // read or write.
        dir.mkdirs();
        return dir;
    }

    private static Template readTemplate(String fileName) {
        File file = new File(templateDir(), fileName);
        // A missing file gives null. A read that returns null text also gives null.
        if (!file.exists()) {
            return null;
        }
        String text = FileUtil.readFile(file.getPath());
        return text == null ? null : JSON.parseObject(text, Template.class);
    }
}
