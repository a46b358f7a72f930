/*
 * Bundles what every node of one rendering shares: the Android context, the Env, and the
 * expression data used to compute attribute values. The item controller that receives events is
 * created lazily from the Env's controller class on first use.
 */
package com.tuya.android.mist.flex;

import android.content.Context;

import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.core.expression.ExpressionContext;
import com.tuya.android.mist.util.KbdLog;

/**
 * What a flex node needs: the Android context, the Env, the data it shows and the controller its
 * events go to.
 */
public class MistContext {
    public final Context context;
    public final Env env;
    public final ExpressionContext expressionContext;
    /**
     * Stays null until getItemController first succeeds.
     */
    private ItemController itemController;

    public MistContext(Context context, Env env, ExpressionContext expressionContext) {
        this.context = context;
        this.env = env;
        this.expressionContext = expressionContext;
    }

    /**
     * Made once from env.getItemControllerClass(); null when that class can't be made.
     */
    public ItemController getItemController() {
        // When creation fails, the field stays null, so every later call tries again and logs
        // again.
        if (itemController == null) {
            try {
                // newInstance needs a public no-argument constructor, and it throws otherwise.
                itemController = env.getItemControllerClass().newInstance();
            } catch (Exception e) {
                KbdLog.e("Error occur while create item controller", e);
            }
        }
        return itemController;
    }
}
