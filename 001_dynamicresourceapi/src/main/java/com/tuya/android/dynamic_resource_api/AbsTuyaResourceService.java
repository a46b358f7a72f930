/*
 * Declares a microservice contract for looking up colors, dimensions, color state lists and
 * drawables by resource id, with getters named like those of Android Resources.
 */
package com.tuya.android.dynamic_resource_api;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.tuya.smart.api.service.MicroService;

public abstract class AbsTuyaResourceService extends MicroService {

    public abstract int getColor(int id);

    /**
     * Overloads that take a Resources.Theme let theme-dependent values resolve against that theme;
     * the single-argument forms take no theme.
     */
    public abstract int getColor(int id, Resources.Theme theme);

    public abstract float getDimension(int id);

    public abstract ColorStateList getColorStateList(int id);

    public abstract ColorStateList getColorStateList(int id, Resources.Theme theme);

    public abstract Drawable getDrawable(int id);

    public abstract Drawable getDrawable(int id, Resources.Theme theme);

    /**
     * Both pixel getters return integer pixel values, while getDimension returns a float.
     */
    public abstract int getDimensionPixelSize(int id);

    public abstract int getDimensionPixelOffset(int id);
}
