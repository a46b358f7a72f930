/*
 * Holds the resolver method that the card template's actions call, and records the last tap for
 * Example to print.
 */
package com.tuya.android.example;

import android.view.View;

import com.tuya.android.mist.api.TemplateContext;

/**
 * The card template's resolver: its actions name these methods.
 */
public class CardResolver {
    /**
     * Static so that Example can read it after a click, without holding the resolver instance that
     * the template created.
     */
    public static String lastTap;

    public void onTap(TemplateContext tplCtx, View view) {
        // The text names the tapped view's tag and the template's name, for example "resolver
        // onTap on icon of card".
        lastTap = "resolver onTap on " + view.getTag() + " of " + tplCtx.model.getName();
    }
}
