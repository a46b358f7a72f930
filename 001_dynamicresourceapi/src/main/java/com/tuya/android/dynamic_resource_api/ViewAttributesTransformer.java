package com.tuya.android.dynamic_resource_api;

import android.util.AttributeSet;
import android.view.View;

/**
 * transforms a view together with the attributes it was created from.
 */
public interface ViewAttributesTransformer {
    /**
     * The type of view such as {@link android.widget.Toolbar}, or {@link android.widget.Button}
     *
     * @return the view class this transformer wants to modify
     */
    Class<? extends View> getViewType();

    /**
     * modify or replace a view.
     *
     * @param view  the view to transform
     * @param attrs the attributes associated with the view
     * @return the original view or the replaced view
     */
    View transform(View view, AttributeSet attrs);
}
