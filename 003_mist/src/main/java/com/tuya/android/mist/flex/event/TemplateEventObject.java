/*
 * Pairs an event value bound to a node with the expression data current at binding time. When once
 * is set, the value is wrapped in Once so that its fired flag can stop it from running again.
 */
package com.tuya.android.mist.flex.event;

import com.tuya.android.mist.core.expression.ExpressionContext;
import com.tuya.android.mist.flex.MistContext;

/**
 * An event bound to a node: its value, and the data it was bound with.
 */
public class TemplateEventObject {
    public final ExpressionContext expressionContext;
    /**
     * The value itself, or for a one-shot event a {@link Once} around it.
     */
    public final Object eventObject;

    public TemplateEventObject(MistContext mistContext, Object value, boolean once) {
        // Captured now, so later changes to the MistContext field do not affect this event.
        this.expressionContext = mistContext.expressionContext;
        this.eventObject = once ? new Once(value) : value;
    }

    /**
     * An event value that fires a single time.
     */
    static class Once {
        final Object value;
        /**
         * Mutable and held by the instance, so every event built on the same Once shares this
         * flag.
         */
        boolean fired;

        Once(Object value) {
            this.value = value;
        }
    }
}
