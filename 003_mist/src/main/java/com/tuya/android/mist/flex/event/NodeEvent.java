/*
 * Carries one node event, such as a tap or a text change, from a view to the app's ItemController.
 * A Builder collects the context, data, node, view and bound event object, and create stamps the
 * event type. invoke then unwraps a one-shot value and calls the controller method whose name the
 * value holds, passing this event as the argument. A one-shot value fires at most once for its
 * Once instance.
 */
package com.tuya.android.mist.flex.event;

import android.view.View;

import com.tuya.android.mist.core.dex.DexInstance;
import com.tuya.android.mist.core.expression.ExpressionContext;
import com.tuya.android.mist.flex.ItemController;
import com.tuya.android.mist.flex.MistContext;
import com.tuya.android.mist.flex.node.DisplayFlexNode;
import com.tuya.android.mist.util.KbdLog;

/**
 * One event of a node, handed to the ItemController method its event object names.
 */
public class NodeEvent {
    public final MistContext context;
    public final String type;
    public final ExpressionContext expressionContext;
    public final DisplayFlexNode node;
    public final View view;
    /**
     * Set by each invoke, before the one-shot check, so a suppressed repeat still records its
     * sender.
     */
    public Object sender;
    private final Object eventObject;

    /**
     * Package-private, so events are made only through Builder.create.
     */
    NodeEvent(Builder builder, String type) {
        this.context = builder.context;
        this.type = type;
        this.expressionContext = builder.expressionContext;
        this.node = builder.node;
        this.view = builder.view;
        this.eventObject = builder.eventObject;
    }

    public static Builder builder(MistContext context) {
        return new Builder(context);
    }

    /**
     * A String event object names the ItemController method that gets this event.
     */
    public void invoke(Object sender) {
        this.sender = sender;
        Object action = eventObject;
        // On the first call, fired is set and the wrapped value is used. Every later call returns
        // without dispatching.
        if (action instanceof TemplateEventObject.Once) {
            TemplateEventObject.Once once = (TemplateEventObject.Once) action;
            if (once.fired) {
                return;
            }
            // Marked before dispatch, so a handler that fails still counts as fired.
            once.fired = true;
            action = once.value;
        }
        ItemController controller = context.getItemController();
        // Non-String values, null values, and a controller that could not be created all end in a
        // warning instead of a call.
        if (action instanceof String && controller != null) {
            // The method named by the String is looked up on the controller and invoked with this
            // event as its argument.
            new DexInstance(controller).invoke((String) action, this);
        } else {
            KbdLog.w("event " + type + " has no handler: " + action);
        }
    }

    public static class Builder {
        final MistContext context;
        ExpressionContext expressionContext;
        Object eventObject;
        DisplayFlexNode node;
        View view;

        Builder(MistContext context) {
            this.context = context;
        }

        public Builder setExpressionContext(ExpressionContext expressionContext) {
            this.expressionContext = expressionContext;
            return this;
        }

        public Builder setEventObject(Object eventObject) {
            this.eventObject = eventObject;
            return this;
        }

        public Builder setNode(DisplayFlexNode node) {
            this.node = node;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public NodeEvent create(String type) {
            return new NodeEvent(this, type);
        }
    }
}
