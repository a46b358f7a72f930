/*
 * Implements the dynamic resource service by passing each call straight to a wrapped Android
 * Resources object. The overloads without a theme pass a null theme.
 */
package com.tuya.android.example;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.tuya.android.dynamic_resource_api.AbsTuyaResourceService;

/**
 * The resource service over an app's own Resources.
 */
public class AppResourceService extends AbsTuyaResourceService {
    private final Resources resources;

    public AppResourceService(Resources resources) {
        this.resources = resources;
    }

    @Override
    public int getColor(int id) {
        // A null theme resolves the colour without applying any theme.
        return resources.getColor(id, null);
    }

    @Override
    public int getColor(int id, Resources.Theme theme) {
        return resources.getColor(id, theme);
    }

    @Override
    public float getDimension(int id) {
        return resources.getDimension(id);
    }

    @Override
    public ColorStateList getColorStateList(int id) {
        return resources.getColorStateList(id, null);
    }

    @Override
    public ColorStateList getColorStateList(int id, Resources.Theme theme) {
        return resources.getColorStateList(id, theme);
    }

    @Override
    public Drawable getDrawable(int id) {
        return resources.getDrawable(id, null);
    }

    @Override
    public Drawable getDrawable(int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }

    @Override
    public int getDimensionPixelSize(int id) {
        return resources.getDimensionPixelSize(id);
    }

    @Override
    public int getDimensionPixelOffset(int id) {
        return resources.getDimensionPixelOffset(id);
    }
}
