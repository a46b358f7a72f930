/*
 * Host stand-in for the example: plays the app's part for Mist. It serves the card template and
 * its icon from the example's own files (the "download" saves the template into the template
 * store), opens URLs by printing them, and prints the monitor's reports.
 */
package com.tuya.android.example;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tuya.android.mist.api.Config;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.Template;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.api.TemplateStatus;
import com.tuya.android.mist.core.internal.TemplateSystem;
import com.tuya.android.mist.util.FileUtil;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves as client info, monitor and resource provider at once, and every observable
 * effect goes to the given PrintStream.
 */
public class ExampleHost implements Config.ClientInfoProvider, Config.Monitor, Config.ResProvider {
    private final Context context;
    private final PrintStream out;

    public ExampleHost(Context context, PrintStream out) {
        this.context = context;
        this.out = out;
    }

    @Override
    public void executeUrl(Context context, String url) {
        // The context argument is ignored and no URL is actually opened; the runner checks for
        // this printed line instead.
        out.println("host opens " + url);
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public ClassLoader getClassLoader(Env env) {
        // The env argument is ignored: every Env gets the class loader that loaded ExampleHost.
        return getClass().getClassLoader();
    }

    @Override
    public void monitor(String type, String caseId, String seedId, Map<String, String> data, String... params) {
        // Arrays.toString shows the varargs contents, for example "[]" when no params are passed.
        out.println("monitor: " + type + " " + caseId + " " + seedId + " " + data + " " + Arrays.toString(params));
    }

    /**
     * A template is served from "example/NAME.json"; an image "example://FILE" from "example/FILE".
     */
    @Override
    public void obtainRemote(String type, ResParam param, Callback callback, boolean async) {
        // The callback is called once, before this method returns, whether or not async is set.
        ResResult result = new ResResult();
        // Any type other than "template" is treated as an image request.
        if (type.equals("template")) {
            Map<String, TemplateStatus> status = new HashMap<>();
            // An unchecked cast: a value that is not a List of TemplateModel throws
            // ClassCastException here.
            for (TemplateModel model : (List<TemplateModel>) param.value) {
                // The path is absolute on the classpath, so a model named "card" is read from
                // "/example/card.json".
                InputStream file = getClass().getResourceAsStream("/example/" + model.getName() + ".json");
                if (file != null) {
                    Template template = new Template();
                    template.id = model.getName();
                    template.data = FileUtil.readInputStream(file);
                    // The template is saved only when its file exists, into the Env passed under
                    // the "env" key.
                    TemplateSystem.saveTemplate((Env) param.get("env"), template, model.getInfo());
                }
                // A missing file still gets an entry, marked FAIL, so every requested name appears
                // in the result map.
                status.put(model.getName(), file != null ? TemplateStatus.ADD : TemplateStatus.FAIL);
            }
            result.value = status;
        } else {
            // A null value becomes the string "null", so the lookup below asks for
            // "/example/null".
            String src = String.valueOf(param.value);
            InputStream file = getClass().getResourceAsStream("/example/" + src.replace("example://", ""));
            // A missing image yields a null value, but the callback is still called.
            result.value = file == null ? null : Drawable.createFromStream(file, src);
        }
        callback.onCallback(result);
    }
}
