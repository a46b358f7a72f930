/*
 * Stores a parsed template JSON object as a string-keyed map. As entries are put, it records
 * whether any value is an expression node or an element already holding one.
 */
package com.tuya.android.mist.flex.template;

import com.tuya.android.mist.core.expression.ExpressionNode;

import java.util.HashMap;

public class TemplateObject extends HashMap<String, Object> implements TemplateElement<String> {
    boolean containsExpressions = false;

    public TemplateObject() {

    }

    @Override
    public Object getValue() {
        throw new RuntimeException("method getValue(void) not supported by " + this.getClass().getName());
    }


    @Override
    public Object getValueAt(String s) {
        return get(s);
    }

    @Override
    public Object put(String key, Object value) {
        // The flag only moves from false to true; overwriting or removing entries never clears it.
        // A nested element's flag is read at put time, so that element must be filled before it is
        // put.
        if (!containsExpressions) {
            if (value instanceof ExpressionNode) {
                containsExpressions = true;
            } else if (value instanceof TemplateElement) {
                containsExpressions = ((TemplateElement) value).containsExpressions();
            }
        }
        return super.put(key, value);
    }

    @Override
    public boolean containsExpressions() {
        return containsExpressions;
    }
}
