/*
 * Computes the node's result against a context's variables and returns it wrapped in a Value.
 */
package com.tuya.android.mist.core.expression;

/**
 * A parsed expression, computed against the variables of a context.
 */
public interface ExpressionNode {

    Value compute(ExpressionContext context);
}
