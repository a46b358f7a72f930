/*
 * TemplateModel holds a name, info and extras map, plus an optional delegate held in implement.
 * Most accessors forward to that delegate and fall back to null, or to an empty string for the
 * block key, when none is set. A model counts as loaded only when its delegate's checkImplement
 * returns true, and getEnv depends on that. Equality and hashing use only the name and info.
 */
package com.tuya.android.mist.api;

import com.alibaba.fastjson.JSONObject;
import com.tuya.android.mist.flex.MistTemplateModelImpl;

import java.io.Serializable;
import java.util.Map;

public class TemplateModel implements Serializable {
    protected String name;
    protected String info;
    protected Map<String, Object> extras;
    /**
     * If the delegate is itself a plain TemplateModel, forwarding calls pass on down its own
     * implement chain.
     */
    protected TemplateModel implement;

    @Deprecated
    public JSONObject templateConfig;

    @Deprecated
    public String blockUniqueKey;

    /**
     * Leaves name, info, extras and implement all null until they are set later.
     */
    protected TemplateModel() {
    }

    public TemplateModel(String name, String info, Map<String, Object> extras) {
        this.name = name;
        this.info = info;
        this.extras = extras;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Returns null both for a missing key and for a key mapped to null, and also when extras is
     * null.
     */
    public Object getExtraValue(String key) {
        if (extras != null && extras.containsKey(key))
            return extras.get(key);
        return null;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * The base checkImplement returns false, so a delegate that does not override it never counts
     * as loaded.
     */
    public final boolean isLoaded() {
        return implement != null && implement.checkImplement();
    }

    public final boolean isCrossplatform() {
        return implement != null && implement instanceof MistTemplateModelImpl;
    }

    protected boolean checkImplement() {
        return false;
    }

    public void setImplement(TemplateModel implement) {
        this.implement = implement;
    }

    public TemplateModel getImplement() {
        return implement;
    }

    public JSONObject getTemplateConfig() {
        if (implement != null)
            return implement.getTemplateConfig();
        return null;
    }

    /**
     * The field is updated locally, but getBlockUniqueKey reads only the delegate, so with no
     * delegate it still returns an empty string after this call.
     */
    public void setBlockUniqueKey(String uniqueKey) {
        this.blockUniqueKey = uniqueKey;
        if (implement != null) {
            implement.setBlockUniqueKey(uniqueKey);
        }
    }

    public String getBlockUniqueKey() {
        if (implement != null)
            return implement.getBlockUniqueKey();
        return "";
    }

    public <T> T getClassInstance(Class<T> clazz) {
        if (implement != null)
            return implement.getClassInstance(clazz);
        return null;
    }

    public TemplateModel getSubTemplate(String tmplName) {
        if (implement != null)
            return implement.getSubTemplate(tmplName);
        return null;
    }

    /**
     * Equality requires the exact same class plus equal name and info, nulls matching nulls;
     * extras and implement are ignored. hashCode takes the same two fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TemplateModel other = (TemplateModel) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (info == null) {
            if (other.info != null) {
                return false;
            }
        } else if (!info.equals(other.info)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: name "a" (hash 97) and info null give 31*97+0 = 3007, which matches equals
        // ignoring extras and implement.
        return 31 * (name == null ? 0 : name.hashCode()) + (info == null ? 0 : info.hashCode());
    }

    /**
     * Returns null whenever isLoaded is false, even if a delegate is set.
     */
    public Env getEnv() {
        if (isLoaded()) {
            return this.implement.getEnv();
        }
        return null;
    }
}
