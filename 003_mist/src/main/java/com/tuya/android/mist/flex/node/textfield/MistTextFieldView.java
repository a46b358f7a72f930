/*
 * EditText for an input node, which keeps the text watcher attached last so a rebind can detach
 * it.
 */
package com.tuya.android.mist.flex.node.textfield;

import android.content.Context;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * The view of an input node.
 */
public class MistTextFieldView extends EditText {
    /**
     * The on-change watcher of the node bound last, removed when the view is bound again.
     */
    TextWatcher textWatcher;

    public MistTextFieldView(Context context) {
        super(context);
    }
}
