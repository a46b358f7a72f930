/*
 * Holds a template model along with the monitor parameters taken from its implementation. It
 * routes string click payloads as URLs: the Env handles them first, and the global client info
 * provider handles them when there is no Env or the Env declines.
 */
package com.tuya.android.mist.core;

import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.MistCore;
import com.tuya.android.mist.api.TemplateModel;

import java.util.Map;

@Deprecated
public class Actor {
    TemplateModel model;
    /**
     * Set only by setTemplate, and only when both the template and its implementation are
     * non-null; otherwise the earlier value stays.
     */
    Map<String, String> monitorParams;

    public Actor() {
    }

    public Actor(TemplateModel model) {
        setTemplate(model);
    }

    public Map<String, String> getMonitorParams() {
        return monitorParams;
    }

    public TemplateModel getTemplate() {
        return this.model;
    }

    /**
     * Returns the template's implementation, or null when no template has been set.
     */
    TemplateModel getTemplateImpl() {
        if (this.model != null) {
            return this.model.getImplement();
        }
        return null;
    }

    public void setTemplate(TemplateModel template) {
        this.model = template;
        if (template != null) {
            // The implementation must be a TemplateModelImpl, or this cast throws
            // ClassCastException.
            TemplateModelImpl tmi = (TemplateModelImpl) template.getImplement();
            if (tmi != null) {
                monitorParams = tmi.obtainMonitorParams();
            }
        }
    }

    @Deprecated
    public final void onBindData(String bundle, MistNode holder, Map<String, Object> stringObjectMap) {
    }

    /**
     * Non-String payloads are ignored. The URL goes to the client info provider when env is null
     * or onExecuteUrl returns false.
     */
    public void onClick(Env env, MistNode view, Object object) {
        if (object instanceof String) {
            if (null == env || !env.onExecuteUrl(view, (String) object, getMonitorParams())) {
                MistCore.getInstance().getConfig().getClientInfoProvider().executeUrl(view
                                .getContext(),
                        (String)
                                object);
            }
        }
    }


}
