package com.tuya.android.mist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.tuya.android.mist.api.Config;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.IMistBind;
import com.tuya.android.mist.api.MistCore;
import com.tuya.android.mist.api.Template;
import com.tuya.android.mist.api.TemplateContext;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.api.TemplateStatus;
import com.tuya.android.mist.core.internal.TemplateSystem;
import com.tuya.android.mist.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part in the tests: serves templates and images, opens URLs and records reports.
 */
public class MistTestHost implements Config.ClientInfoProvider, Config.Monitor, Config.ResProvider {
    /**
     * Returned as the application context, so TemplateSystem writes its files under this context's
     * files dir.
     */
    public final Context context;
    /** name -> info -> template data; a download saves the template and answers ADD. */
    public final Map<String, Map<String, String>> templates = new HashMap<>();
    public final Map<String, Drawable> images = new HashMap<>();
    public final List<String> urls = new ArrayList<>();
    /** One line a report: type, caseId, seedId, data, params. */
    public final List<String> reports = new ArrayList<>();

    /**
     * Static, so its entries persist across host instances and across tests until they are
     * cleared.
     */
    public static final List<Object> resolverCalls = new ArrayList<>();
    /**
     * Static and overwritten by each bind, so it holds only the last data bound.
     */
    public static Map<String, Object> boundData;

    public MistTestHost(Context context) {
        this.context = context;
        // The same object is passed for all three provider roles.
        MistCore.getInstance().init(new Config(this, this, this), false);
    }

    public static String resource(String path) {
        // Reads a file from the test classpath.
        return FileUtil.readInputStream(MistTestHost.class.getClassLoader().getResourceAsStream(path));
    }

    /**
     * Serving the same name and info again replaces the data.
     */
    public void serve(String name, String info, String data) {
        if (!templates.containsKey(name)) {
            templates.put(name, new HashMap<String, String>());
        }
        templates.get(name).put(info, data);
    }

    /**
     * Only id and data are set.
     */
    public static Template template(String name, String data) {
        Template template = new Template();
        template.id = name;
        template.data = data;
        return template;
    }

    @Override
    public void executeUrl(Context context, String url) {
        // Records the URL instead of opening it.
        urls.add(url);
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public ClassLoader getClassLoader(Env env) {
        return getClass().getClassLoader();
    }

    @Override
    public void monitor(String type, String caseId, String seedId, Map<String, String> data, String... params) {
        // One line per report, in the form "type caseId seedId {k=v} [p1, p2]".
        reports.add(type + " " + caseId + " " + seedId + " " + data + " " + java.util.Arrays.toString(params));
    }

    @Override
    public void obtainRemote(String type, ResParam param, Callback callback, boolean async) {
        ResResult result = new ResResult();
        if (type.equals("template")) {
            Map<String, TemplateStatus> status = new HashMap<>();
            // For "template" requests, param.value is a list of TemplateModel.
            for (TemplateModel model : (List<TemplateModel>) param.value) {
                Map<String, String> versions = templates.get(model.getName());
                String data = versions == null ? null : versions.get(model.getInfo());
                if (data != null) {
                    // Saving here means a later getLocalTemplate for the same name and info finds
                    // this data.
                    TemplateSystem.saveTemplate((Env) param.get("env"), template(model.getName(), data), model.getInfo());
                }
                // The status is keyed by name alone, so the last of two models with the same name
                // wins.
                status.put(model.getName(), data != null ? TemplateStatus.ADD : TemplateStatus.FAIL);
            }
            result.value = status;
        } else {
            // The source string is the key. An unknown source gives a null value, and ImageLoader
            // then falls back to the default.
            result.value = images.get(param.value);
        }
        callback.onCallback(result);
    }

    /** The custom view of the card template. */
    public static class BindView extends View implements IMistBind {
        public BindView(Context context, android.util.AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onBind(Map<String, Object> data) {
            // Keeps the data so tests can read it.
            boundData = data;
        }
    }

    /** The card template's resolver; the template names it with a three-letter prefix. */
    public static class CardResolver {
        public void onTap(TemplateContext tplCtx, View view) {
            // Records the tapped view's tag.
            resolverCalls.add(view.getTag());
        }
    }
}
