/*
 * Parses a legacy template configuration into variables, actions, an optional bundle-specific Env,
 * layout bytes decoded from base64, a resolver class instance wrapped in a DexInstance, and nested
 * sub templates. Each sub template is parsed as its own LegacyTemplateImpl with this template's
 * Env and monitor parameters. The returned boolean is the result of initJavaClass OR-ed with every
 * sub template's parseTemplateConfig result.
 */
package com.tuya.android.mist.core;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.android.mist.api.Config;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.MistCore;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.core.bind.cfgattr.AttributeSet;
import com.tuya.android.mist.core.dex.DexInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LegacyTemplateImpl extends TemplateModelImpl {

    public static String KEY_LAYOUT = "templateContent";

    /**
     * Changes only when the config carries a layout. It is true only when attachLayout holds
     * Boolean true, so a string "true" gives false.
     */
    private boolean attachLayout = false;
    public static String KEY_ATTACH_LAYOUT = "attachLayout";
    public static String KEY_SUB_TEMPLATE = "sub_template";

    private AttributeSet variables;
    private Map<String, AttributeSet> actions;
    private byte[] layoutBytes;

    public LegacyTemplateImpl(Env env, TemplateModel template, Map<String, String> monitorParams) {
        this(env, template, false, monitorParams);
    }

    LegacyTemplateImpl(Env env, TemplateModel template, boolean isSubTemplate, Map<String, String> monitorParams) {
        super(env, template, isSubTemplate, monitorParams);
    }

    @Override
    protected boolean parseTemplateConfigInternal(JSONObject configObject) {
        // Variables and actions are read from getTemplateConfig(), while the remaining keys are
        // read from configObject.
        parseVariables();
        parseActions();
        if (configObject.containsKey("bundle")) {
            String bundleName = configObject.getString("bundle");
            if (!TextUtils.isEmpty(bundleName)) {
                // A non-empty bundle name replaces mEnv with a clone of getEnv() carrying that
                // name; mEnv then selects the class loader below and is handed to sub templates.
                mEnv = getEnv().clone();
                mEnv.bundleName = bundleName;
            }
        }

        if (configObject.containsKey(KEY_LAYOUT)) {
            // Removing the key leaves configObject without the base64 text after parsing. Invalid
            // base64 makes Base64.decode throw IllegalArgumentException.
            String layout64String = (String) configObject.remove(KEY_LAYOUT);
            layoutBytes = Base64.decode(layout64String, Base64.DEFAULT);
            attachLayout = configObject.containsKey(KEY_ATTACH_LAYOUT) && configObject.get(KEY_ATTACH_LAYOUT).equals(true);
        }
        Config.ClientInfoProvider clientInfoProvider = MistCore.getInstance().getConfig().getClientInfoProvider();
        boolean append =
                initJavaClass(clientInfoProvider.getClassLoader(mEnv), clientInfoProvider.getApplicationContext());
        if (null != classInstance) {
            // A new DexInstance is built only when the class instance changed, so parsing again
            // with the same instance keeps the existing wrapper.
            if (null == dexInstance || dexInstance.instance != classInstance) { // 相同instance时不重复创建
                dexInstance = new DexInstance(classInstance);
            }
        }
        JSONObject subTemplates = configObject.getJSONObject(KEY_SUB_TEMPLATE);
        if (subTemplates != null) {
            subTempleModel = new HashMap<>();
            for (String id : subTemplates.keySet()) {
                // A sub template's resolver file is saved through this template's save step.
                LegacyTemplateImpl sub = new LegacyTemplateImpl(mEnv, new TemplateModel(id, getInfo(), getExtras()), true, obtainMonitorParams());
                // Once any sub template returns true, the OR keeps the overall result true; each
                // sub is marked as a sub template.
                append |= sub.parseTemplateConfig(null, subTemplates.getJSONObject(id), getInfo());
                subTempleModel.put(id, sub);
            }
        }
        return append;
    }

    /**
     * Each action value must be a Map or the cast fails. With no actions key, actions stays null
     * rather than empty.
     */
    void parseActions() {
        if (!getTemplateConfig().containsKey("actions")) {
            return;
        }
        actions = new HashMap<>();
        JSONObject actionObject = (JSONObject) getTemplateConfig().get("actions");
        Set<Map.Entry<String, Object>> set = actionObject.entrySet();
        for (Map.Entry<String, Object> entry : set) {
            actions.put(entry.getKey(), new AttributeSet((Map<String, Object>) entry.getValue()));
        }
    }

    /**
     * A JSONObject or JSONArray value becomes the AttributeSet; any other type, or a missing key,
     * leaves variables unchanged.
     */
    void parseVariables() {
        if (!getTemplateConfig().containsKey("variables")) {
            return;
        }
        Object variablesObject = getTemplateConfig().get("variables");
        if (variablesObject instanceof JSONObject) {
            variables = new AttributeSet((JSONObject) variablesObject);
        } else if (variablesObject instanceof JSONArray) {
            variables = new AttributeSet((JSONArray) variablesObject);
        }
    }

    @Override
    public Map<String, AttributeSet> getActions() {
        return this.actions;
    }

    @Override
    public AttributeSet getVariables() {
        // An empty set is reported as null, so callers only need a null check.
        if (this.variables == null || this.variables.isEmpty()) {
            return null;
        }
        return this.variables;
    }

    @Override
    public byte[] getLayoutBytes() {
        return this.layoutBytes;
    }

    @Override
    public void setLayoutBytes(byte[] layoutBytes) {
        this.layoutBytes = layoutBytes;
    }

    @Override
    public boolean isAttachLayout() {
        return this.attachLayout;
    }
}
