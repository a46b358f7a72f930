/*
 * Holds plain text sections and expression nodes in append order. compute walks them afresh on
 * each call, so the same node yields new text as context variables change. The result is always a
 * String Value, and it is empty when there are no sections.
 */
package com.tuya.android.mist.core.expression;

import java.util.ArrayList;
import java.util.List;

/**
 * Text with expressions inside, such as "Hi ${name}!": computes to the joined text, where a null
 * result adds nothing.
 */
public class HybirdExpressionStringNode implements ExpressionNode {
    private final List<Object> sections = new ArrayList<>();

    public void appendStringSection(String section) {
        sections.add(section);
    }

    public void appendExpresionNode(ExpressionNode node) {
        sections.add(node);
    }

    @Override
    public Value compute(ExpressionContext context) {
        StringBuilder builder = new StringBuilder();
        for (Object section : sections) {
            if (section instanceof ExpressionNode) {
                Object value = ((ExpressionNode) section).compute(context).value;
                // A non-null value appends through its string form, so 3 adds "3" and true adds
                // "true".
                builder.append(value == null ? "" : value);
            } else {
                builder.append(section);
            }
        }
        return new Value(builder.toString());
    }
}
