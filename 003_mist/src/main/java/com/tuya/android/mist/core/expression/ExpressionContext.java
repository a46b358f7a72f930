/*
 * Keeps a list per variable name, used as a stack, so a nested scope can push a value that hides
 * the outer one and pop it to bring the outer one back. Pushes and pops must pair up by key;
 * pushVariables pushes every entry of a map, and those entries must then be popped one key at a
 * time.
 */
package com.tuya.android.mist.core.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The variables an expression sees: one stack per name, where the latest push wins until it is
 * popped.
 */
public class ExpressionContext {
    private final Map<String, List<Object>> variables = new HashMap<>();

    public void pushVariables(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            pushVariableWithKey(entry.getKey(), entry.getValue());
        }
    }

    public void pushVariableWithKey(String key, Object value) {
        List<Object> stack = variables.get(key);
        if (stack == null) {
            stack = new ArrayList<>();
            variables.put(key, stack);
        }
        stack.add(value);
    }

    /**
     * Popping an unknown or already emptied name does nothing, so an extra pop never throws.
     */
    public void popVariableWithKey(String key) {
        List<Object> stack = variables.get(key);
        if (stack != null && !stack.isEmpty()) {
            stack.remove(stack.size() - 1);
        }
    }

    /**
     * Null for a name that was never pushed.
     */
    public Object getVariable(String key) {
        List<Object> stack = variables.get(key);
        // A name pushed and then fully popped also gives null, just like a name whose pushed value
        // is null.
        return stack == null || stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }
}
