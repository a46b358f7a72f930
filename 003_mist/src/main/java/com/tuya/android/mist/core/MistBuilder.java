/*
 * Collects named data with set, and with stores the context and model, returning this so calls can
 * chain. create inflates the model through MistLayoutInflater and, only when a view comes back,
 * binds the collected data to it under the model's Env through MistViewBinder. Because create
 * reads what with stored, with has to come first.
 */
package com.tuya.android.mist.core;

import android.content.Context;
import android.view.View;

import com.tuya.android.mist.api.Builder;
import com.tuya.android.mist.api.TemplateModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a template's view: inflates the model's layout and binds the data set on it under the
 * model's Env.
 */
public class MistBuilder extends Builder {
    private Context context;
    private TemplateModel model;
    /**
     * The map outlives each create and each with, so a reused builder binds earlier values too;
     * setting an existing name overwrites it.
     */
    private final Map<String, Object> data = new HashMap<>();

    @Override
    public Builder with(Context context, TemplateModel template) {
        this.context = context;
        this.model = template;
        return this;
    }

    @Override
    public void set(String name, Object value) {
        data.put(name, value);
    }

    /**
     * Null when the layout can't be inflated.
     */
    @Override
    public View create() {
        View view = MistLayoutInflater.from(context).inflate(model, null);
        if (view != null) {
            MistViewBinder.from().bind(model.getEnv(), model, data, view, null);
        }
        return view;
    }
}
