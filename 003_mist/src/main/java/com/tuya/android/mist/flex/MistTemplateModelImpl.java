/*
 * Template model whose config is parsed into a TemplateObject tree taken from the config's
 * "layout" object. The model counts as implemented only when that parse produced an object.
 */
package com.tuya.android.mist.flex;

import com.alibaba.fastjson.JSONObject;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.core.TemplateModelImpl;
import com.tuya.android.mist.flex.template.TemplateObject;
import com.tuya.android.mist.flex.template.TemplateParser;

/**
 * A cross-platform template: its "layout" object is parsed into a TemplateObject.
 */
public class MistTemplateModelImpl extends TemplateModelImpl {
    private TemplateObject templateObject;

    public MistTemplateModelImpl(Env env, TemplateModel template) {
        super(env, template);
    }

    @Override
    protected boolean parseTemplateConfigInternal(JSONObject configObject) {
        // When "layout" is absent, getJSONObject gives null, and that null is handed to the
        // parser.
        templateObject = new TemplateParser().parse(configObject.getJSONObject("layout"), null, true);
        // Returns false for every config.
        return false;
    }

    public TemplateObject getTemplateObject() {
        return templateObject;
    }

    @Override
    protected boolean checkImplement() {
        // True only when parseTemplateConfigInternal produced a TemplateObject.
        return templateObject != null;
    }
}
