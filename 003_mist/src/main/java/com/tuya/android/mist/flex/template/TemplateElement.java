/*
 * Common contract for parsed template maps and lists that can report embedded expression nodes.
 */
package com.tuya.android.mist.flex.template;

import java.util.Set;

public interface TemplateElement<Index> {
    boolean isEmpty();

    Set entrySet();

    Object getValue();

    Object getValueAt(Index index);

    boolean containsExpressions();

    Object clone();
}
