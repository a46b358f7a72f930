/*
 * Abstract builder that takes a Context and TemplateModel through with(), named data through
 * set(), and returns a View from create().
 */
package com.tuya.android.mist.api;

import android.content.Context;
import android.view.View;

public abstract class Builder {

    public abstract Builder with(Context context, TemplateModel template);

    public abstract void set(String name, Object data);

    public abstract View create();
}
