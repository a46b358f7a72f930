/*
 * Wraps a single Android View so template binding code can read and set its properties without
 * caring about its concrete type. Instances come only from from(), which rejects null. Every child
 * or tag lookup wraps the found view in a new MistNode, so two nodes for the same view are
 * distinct objects. Setters meant for one widget kind (TextView, ImageView, ViewGroup) check the
 * view's type first and do nothing otherwise, and the matching getters fall back to null or zero.
 * MistViewBinder walks the tree through getChildCount, getChildAt and isNeedBindChild, and picks a
 * binder through findAttributeBind.
 */
package com.tuya.android.mist.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tuya.android.mist.api.IMistBind;
import com.tuya.android.mist.core.bind.viewbind.IAttributesBind;
import com.tuya.android.mist.core.bind.viewbind.ImageViewAttrBind;
import com.tuya.android.mist.core.bind.viewbind.TextViewAttrBind;
import com.tuya.android.mist.core.bind.viewbind.ViewAttrBind;

public class MistNode {
    private static final boolean DEBUG = false;
    /**
     * The wrapped view, set once in the constructor; nearly every method below delegates to it.
     */
    private View view;

    private MistNode(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /**
     * Tells the recursive binder whether to descend into children: true for any view except
     * ViewPager, ListView and GridView, including their subclasses, whose children are skipped. A
     * null view also yields true, though from() never builds such a node.
     */
    public boolean isNeedBindChild() {
        return view == null ||
                !(view instanceof ViewPager) &&
                        !(view instanceof ListView) &&
                        !(view instanceof GridView);
    }

    /**
     * Chooses the attribute binder by view type, testing TextView before ImageView; every other
     * view, including a ViewGroup, gets the general ViewAttrBind. A new binder is created on each
     * call and null is never returned.
     */
    public IAttributesBind findAttributeBind() {
        if (view instanceof TextView) {
            return new TextViewAttrBind();
        } else if (view instanceof ImageView) {
            return new ImageViewAttrBind();
        } else {
            return new ViewAttrBind();
        }
    }

    /**
     * Returns the view itself when it implements IMistBind, otherwise null.
     */
    public IMistBind getCustomBind() {
        return view instanceof IMistBind ? (IMistBind) view : null;
    }

    public Context getContext() {
        return view.getContext();
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public void post(Runnable runnable) {
        view.post(runnable);
    }

    public CharSequence getContentDescription() {
        return view.getContentDescription();
    }

    public Object getTag() {
        return view.getTag();
    }

    public Object getTag(int key) {
        return view.getTag(key);
    }

    public void setTag(Object tag) {
        view.setTag(tag);
    }

    public void setTag(int key, Object tag) {
        view.setTag(key, tag);
    }

    public int getVisibility() {
        return view.getVisibility();
    }

    public void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }

    public void setBackgroundDrawable(Drawable background) {
        view.setBackground(background);
    }

    /**
     * Hook called before a background image is fetched; it does nothing here and ignores the url.
     */
    public void onStartLoadBackgroundDrawable(String url) {

    }

    /**
     * Applies the loaded drawable as the background; the url argument is ignored.
     */
    public void onBackgroundDrawableLoaded(String url, Drawable background) {
        view.setBackground(background);
    }

    public void setBackgroundResource(int resid) {
        view.setBackgroundResource(resid);
    }

    public void setBackgroundColor(int color) {
        view.setBackgroundColor(color);
    }

    /**
     * Adapts the node listener to a View.OnClickListener, so the callback receives this node
     * rather than the clicked view; it replaces any click listener set earlier on the view.
     */
    public void setOnClickListener(final OnClickListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(MistNode.this);
            }
        });
    }

    public void setClickable(boolean clickable) {
        view.setClickable(clickable);
    }

    /**
     * Searches this view and its descendants for a view whose tag equals the argument and wraps
     * the match in a new node, or returns null when nothing matches.
     */
    public MistNode findNodeWithTag(Object tag) {
        View res = view.findViewWithTag(tag);
        return res == null ? null : MistNode.from(res);
    }

    public void setAccessibilityDelegate(View.AccessibilityDelegate delegate) {
        if (view != null) {
            view.setAccessibilityDelegate(delegate);
        }
    }

    /**
     * Non-container views report zero children, which ends the binder's recursion at that node.
     */
    public int getChildCount() {
        return view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0;
    }

    /**
     * 方法描述：获取指定位置的子控件
     */
    public MistNode getChildAt(int index) {
        // An index outside the children yields no view and so null here; each call wraps the child
        // in a new node.
        if (view instanceof ViewGroup) {
            View v = ((ViewGroup) view).getChildAt(index);
            return v == null ? null : MistNode.from(v);
        } else {
            return null;
        }
    }

    public void removeAllChildren() {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Like the other widget-specific setters below, silently ignored when the view has the wrong
     * type.
     */
    public void setImageResource(int resId) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        }
    }

    public void setImageDrawable(Drawable drawable) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        }
    }

    /**
     * Empty hook, the image counterpart of onStartLoadBackgroundDrawable.
     */
    public void onStartLoadImageDrawable(String url) {

    }

    /**
     * 方法描述：图片加载完成
     */
    public void onImageDrawableLoaded(String url, Drawable drawable) {
        // Same effect as setImageDrawable; the url is ignored.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        }
    }

    public boolean isImageView() {
        return view instanceof ImageView;
    }

    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top,
                                                        Drawable right, Drawable bottom) {
        if (view instanceof TextView) {
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    public void setSingleLine(boolean singleLine) {
        if (view instanceof TextView) {
            ((TextView) view).setSingleLine(singleLine);
        }
    }

    public void setMaxLines(int maxlines) {
        if (view instanceof TextView) {
            ((TextView) view).setMaxLines(maxlines);
        }
    }

    /**
     * Returns null for views that are not TextViews.
     */
    public CharSequence getText() {
        if (view instanceof TextView) {
            return ((TextView) view).getText();
        } else {
            return null;
        }
    }

    public void setText(CharSequence text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public void setTextColor(int textColor) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(textColor);
        }
    }

    public void setTextColor(ColorStateList colors) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(colors);
        }
    }

    public int getPaddingLeft() {
        return view.getPaddingLeft();
    }

    public int getPaddingTop() {
        return view.getPaddingTop();
    }

    public int getPaddingRight() {
        return view.getPaddingRight();
    }

    public int getPaddingBottom() {
        return view.getPaddingBottom();
    }

    /**
     * 方法描述：设置view的padding值
     **/
    public void setPadding(int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }

    /**
     * The only way to create a node; a null view fails here with IllegalArgumentException rather
     * than later inside a delegated call.
     */
    public static MistNode from(View view) {
        if (view == null) {
            throw new IllegalArgumentException("view can not be null!");
        }
        return new MistNode(view);
    }

    /**
     * Click callback that receives the wrapping node; see setOnClickListener.
     */
    public static interface OnClickListener {
        public void onClick(MistNode holder);
    }
}
