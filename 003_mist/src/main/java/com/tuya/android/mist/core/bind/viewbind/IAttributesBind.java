/*
 * A single callback that receives the Env, template context, target node, the view's resolved
 * attributes and an Actor, and applies those attributes to the node.
 */
package com.tuya.android.mist.core.bind.viewbind;

import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.TemplateContext;
import com.tuya.android.mist.core.Actor;
import com.tuya.android.mist.core.MistNode;

import java.util.Map;

/**
 * Applies one view's bound attributes to its node.
 */
public interface IAttributesBind {

    void onBindData(Env env, TemplateContext tplCtx, MistNode holder, Map<String, Object> attributes, Actor actor);
}
