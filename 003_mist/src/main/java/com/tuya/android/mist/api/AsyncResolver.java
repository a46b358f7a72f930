/*
 * Abstract IResolver base that adds two optional hooks, prepareInMain and resolveInMain, both
 * empty by default.
 */
package com.tuya.android.mist.api;

import android.view.View;

public abstract class AsyncResolver implements IResolver {

    public void prepareInMain(View targetView, Object data) {

    }

    public void resolveInMain(TemplateContext tplCtx, ResolverHolder holder) {

    }
}
