/*
 * Turns per-state colors or drawables into Android background drawables and color lists with
 * rounded corners and a border. STATE_IDS_MAP gives the state-attribute set for each state name,
 * and callers pair a set with a value in StateInfo before passing the list on. Integer values
 * become GradientDrawable rectangles directly. Drawable values go through createRoundedDrawable,
 * which rasterizes them at the requested size, clips them to a rounded rectangle and paints the
 * border onto a larger bitmap.
 */
package com.tuya.android.mist.flex.node.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.tuya.android.mist.util.KbdLog;

import java.util.HashMap;
import java.util.List;

/**
 * 背景控制
 */
public class BackgroundUtil {

    /**
     * STATES and STATE_SETS are parallel arrays matched by index. A negative attribute means that
     * state must be absent, and "active" and "highlighted" share the same enabled-and-pressed set.
     */
    static String[] STATES = new String[]{"normal", "active", "disable", "highlighted"};
    static int[][] STATE_SETS = new int[][]{{android.R.attr.state_enabled, -android.R.attr.state_pressed},
            {android.R.attr.state_enabled, android.R.attr.state_pressed},
            {-android.R.attr.state_enabled},
            {android.R.attr.state_enabled, android.R.attr.state_pressed}};

    /**
     * The map is filled while the class initializes, so STATES and STATE_SETS must stay declared
     * above it; moved below, they would still be null when the loop runs.
     */
    public static final HashMap<String, int[]> STATE_IDS_MAP = new HashMap<String, int[]>() {
        {
            for (int i = 0; i < STATES.length; i++) {
                put(STATES[i], STATE_SETS[i]);
            }
        }
    };

    /**
     * @param value       每个状态对应的颜色int或Drawable
     * @param borderRadii radius of rounded corner
     */
    public static Drawable createStateListDrawable(Context context, int[] size, List<StateInfo> value, float[] borderRadii, int borderWidth, int borderColor) {
        StateListDrawable stateDrawable = new StateListDrawable();
        // StateListDrawable uses the first added state set that matches the view's state, so list
        // order decides which entry wins when sets overlap.
        for (int i = 0; i < value.size(); i++) {
            StateInfo stateInfo = value.get(i);
            Drawable drawable = null;

            if (stateInfo.value instanceof Integer) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(((Integer) stateInfo.value));
                gradientDrawable.setCornerRadii(borderRadii);
                gradientDrawable.setStroke(borderWidth, borderColor);
                drawable = gradientDrawable;
            } else if (stateInfo.value instanceof Drawable) {
                drawable = createRoundedDrawable(context, size, stateInfo.value, borderRadii, borderWidth, borderColor);
            }

            stateDrawable.addState(stateInfo.stateSet, drawable);

        }


        return stateDrawable;
    }

    /**
     * @param originObject 颜色int 或 Drawable
     * @param borderRadii  radius of rounded corner
     */
    public static Drawable createRoundedDrawable(Context context, int[] size, Object originObject, float[] borderRadii, int borderWidth, int borderColor) {
        // Works in three stages: get a source bitmap of exactly size[0] by size[1], mask it into
        // dstBitmap through a filled rounded rectangle, then draw the border stroke and the masked
        // content onto a bitmap enlarged by the border on every side. Only borderRadii[0] is used,
        // for every corner, whereas the Integer branch passes the whole array to setCornerRadii.
        Bitmap srcBitmap = null;
        if (originObject instanceof Drawable) {

            Drawable drawable = (Drawable) originObject;
            if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
                if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                    // A drawable with an intrinsic size is stretched to the target size. One
                    // without an intrinsic size gets a 1x1 bitmap, stretched when drawn below.
                    srcBitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                } else {
                    srcBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(srcBitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } else {
                srcBitmap = ((BitmapDrawable) drawable).getBitmap();
                // Separate factors stretch the bitmap to fill the target exactly; a 50x50 bitmap
                // with size {100, 200} gets 2.0 and 4.0.
                float scaleWidth = ((float) (size[0])) / srcBitmap.getWidth();
                float scaleHeight = ((float) (size[1])) / srcBitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            }

            Bitmap dstBitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dstBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            //四角圆形
            Rect rect = new Rect(0, 0, size[0], size[1]);
            RectF rectF = new RectF(rect);
            //圆角弧度
            canvas.drawRoundRect(rectF, borderRadii[0], borderRadii[0], paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // A null source rect stretches the whole srcBitmap into rect, which is how the 1x1
            // fallback bitmap fills the full size.
            canvas.drawBitmap(srcBitmap, null, rect, paint);


            //画圆角外边框
            int diameter = 2 * borderWidth;
            Bitmap bitmap = Bitmap.createBitmap(size[0]+diameter, size[1]+diameter, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // reset drops the SRC_IN transfer mode set above, so the stroke draws normally.
            paint.reset();
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(diameter);
            paint.setAntiAlias(true);

            //四角圆形
            rect = new Rect(borderWidth, borderWidth, bitmap.getWidth() - borderWidth, bitmap.getHeight() - borderWidth);
            rectF = new RectF(rect);
            //圆角弧度
            canvas.drawRoundRect(rectF, borderRadii[0], borderRadii[0], paint);
            // Drawing the content after the stroke covers the stroke's inner half wherever the
            // content is opaque, leaving a borderWidth-wide ring outside it.
            canvas.drawBitmap(dstBitmap, borderWidth, borderWidth, null);

            // createBitmap hands back the drawable's own bitmap when no scaling is needed, and
            // that one is not ours to recycle.
            if (!(drawable instanceof BitmapDrawable) || srcBitmap != ((BitmapDrawable) drawable).getBitmap()) {
                srcBitmap.recycle();
            }

            return new BitmapDrawable(context.getResources(), bitmap);
        } else if (originObject instanceof Integer) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor((Integer) originObject);
            gradientDrawable.setCornerRadii(borderRadii);
            gradientDrawable.setStroke(borderWidth, borderColor);
            return gradientDrawable;
        } else {
            KbdLog.w("unknown type of origin object[" + originObject + "].");
        }
        return null;
    }

    /**
     * Each value must be an Integer color. A Drawable value throws ClassCastException, and a null
     * value throws NullPointerException when unboxed.
     */
    public static ColorStateList createColorStateList(List<StateInfo> value) {
        int size = value.size();
        int[][] states = new int[size][];
        int[] colors = new int[size];
        for (int i = 0; i < value.size(); i++) {
            StateInfo stateInfo = value.get(i);
            states[i] = stateInfo.stateSet;
            colors[i] = (Integer) stateInfo.value;
        }

        return new ColorStateList(states, colors);
    }

    public static class StateInfo {
        int[] stateSet;
        Object value;

        public StateInfo(int[] stateSet, Object value) {
            this.stateSet = stateSet;
            this.value = value;
        }
    }
}
