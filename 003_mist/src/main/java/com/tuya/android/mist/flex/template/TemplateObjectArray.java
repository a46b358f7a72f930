/*
 * List counterpart of TemplateObject. add records whether any element is an expression node or an
 * element that contains one, and entrySet exposes the elements as a set.
 */
package com.tuya.android.mist.flex.template;

import com.tuya.android.mist.core.expression.ExpressionNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TemplateObjectArray extends ArrayList implements TemplateElement<Integer> {
    boolean containsExpressions = false;

    Set entrySet;

    @Override
    public Set entrySet() {
        // The set is made once and then refilled with addAll on each call without being cleared.
        // It therefore keeps every element present at any earlier call, and equal elements
        // collapse into one.
        if (entrySet == null) {
            entrySet = new HashSet();
        }

        entrySet.addAll(this);

        return entrySet;
    }

    @Override
    public boolean add(Object object) {
        if (!containsExpressions) {
            if (object instanceof ExpressionNode) {
                containsExpressions = true;
            } else if (object instanceof TemplateElement) {
                containsExpressions = ((TemplateElement) object).containsExpressions();
            }
        }
        return super.add(object);
    }

    @Override
    public Object getValue() {
        throw new RuntimeException("method getValue(void) not supported by " + this.getClass().getName());
    }

    @Override
    public Object getValueAt(Integer index) {
        // The Integer index is unboxed, so null throws NullPointerException and an out-of-range
        // index throws IndexOutOfBoundsException.
        return get(index);
    }

    @Override
    public boolean containsExpressions() {
        return containsExpressions;
    }
}
