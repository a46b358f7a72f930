/*
 * Immutable bundle of env, model, data and render target, handed to resolvers such as
 * IResolver.resolve.
 */
package com.tuya.android.mist.api;

import android.view.View;

import com.tuya.android.mist.core.MistNode;

public class TemplateContext {

    final public Env env;
    final public TemplateModel model;
    public final Object data;

    public final MistNode node;
    public final View rootView;

    /**
     * View-only context: node is always null here, so code reading node must handle that.
     */
    public TemplateContext(Env env, TemplateModel model, Object data, View view) {
        this.env = env;
        this.model = model;
        this.data = data;
        this.rootView = view;
        this.node = null;
    }

    /**
     * rootView is taken from the node, so node must not be null.
     */
    public TemplateContext(Env env, TemplateModel model, Object data, MistNode node) {
        this.env = env;
        this.model = model;
        this.data = data;
        this.rootView = node.getView();
        this.node = node;
    }
}
