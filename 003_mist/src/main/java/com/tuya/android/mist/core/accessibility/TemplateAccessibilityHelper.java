/*
 * Installs one shared AccessibilityDelegate on a node. The delegate lets the platform fill node
 * info and events as usual, then blanks their content description, so what is announced comes from
 * the other fields. The delegate keeps no state, so one static instance serves every node.
 */
package com.tuya.android.mist.core.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tuya.android.mist.core.MistNode;

/**
 * A bound view's contentDescription holds its binding JSON; this keeps accessibility from
 * announcing it.
 */
public class TemplateAccessibilityHelper {

    private static final View.AccessibilityDelegate DELEGATE = new View.AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            // The super call runs first; clearing before it would let the default fill-in put the
            // description back.
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setContentDescription(null);
        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            super.onInitializeAccessibilityEvent(host, event);
            event.setContentDescription(null);
        }
    };

    public static void setViewAccessibilityDelegate(MistNode node) {
        node.setAccessibilityDelegate(DELEGATE);
    }
}
