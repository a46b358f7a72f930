package com.tuya.android.mist.flex.node.textfield;

import android.content.Context;
import android.widget.EditText;

/**
 * The view of an input node.
 */
public class MistTextFieldView extends EditText {

    public MistTextFieldView(Context context) {
        super(context);
    }
}
