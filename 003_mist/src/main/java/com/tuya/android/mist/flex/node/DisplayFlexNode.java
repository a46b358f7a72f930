/*
 * Base node of a flex layout. Attributes pass through a per-node map from key to AttributeParser;
 * "style" gets a parser with its own map, and "background-color" sits inside that map. Expression
 * values are computed against the node's data before parsing. Parsers store results in node
 * fields, and getView later applies those fields to a new or recycled view. Subclasses add keys,
 * or replace a parser by registering the same key again.
 */
package com.tuya.android.mist.flex.node;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.tuya.android.mist.core.expression.ExpressionNode;
import com.tuya.android.mist.flex.MistContext;
import com.tuya.android.mist.flex.node.view.BackgroundUtil;
import com.tuya.android.mist.util.FlexParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a flex layout: its attributes are applied by the parser registered for each key, and
 * it makes or reuses the view that shows it.
 */
public class DisplayFlexNode {

    /**
     * Implemented by nodes that measure their own content.
     */
    public interface IMeasure {
    }

    private final MistContext mistContext;
    /**
     * One parser per key. Registering a key again replaces the earlier parser.
     */
    private final Map<String, AttributeParser> attributeParsers = new HashMap<>();

    /**
     * Takes precedence over backgroundColor in getView.
     */
    protected Drawable backgroundDrawable;
    protected Integer backgroundColor;

    public DisplayFlexNode(MistContext mistContext) {
        this.mistContext = mistContext;
        // Registered in the base constructor, so a subclass constructor that registers "style"
        // again replaces this parser.
        appendExtensionAttributeParser("style", new FlexNodeStyleParser());
    }

    public MistContext getMistContext() {
        return mistContext;
    }

    public void appendExtensionAttributeParser(String key, AttributeParser parser) {
        attributeParsers.put(key, parser);
    }

    /**
     * Applies the node's attributes: each key goes to its registered parser.
     */
    public void parse(Map<String, Object> attributes) {
        applyAttributes(attributeParsers, attributes, this);
    }

    /**
     * An expression value is first computed against the node's data. A key ending in "-once"
     * goes to the parser of the key without it.
     */
    static void applyAttributes(Map<String, AttributeParser> parsers, Map<String, Object> attributes,
                                DisplayFlexNode node) {
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof ExpressionNode) {
                // Only the computed value reaches the parser, never the expression itself.
                value = ((ExpressionNode) value).compute(node.mistContext.expressionContext).value;
            }
            AttributeParser parser = parsers.get(key);
            // An exact key wins. Otherwise "background-color-once" is handled by the
            // "background-color" parser, which still receives the full key.
            if (parser == null && key.endsWith("-once")) {
                parser = parsers.get(key.substring(0, key.length() - "-once".length()));
            }
            // Keys with no parser are skipped silently.
            if (parser != null) {
                parser.parse(key, value, node);
            }
        }
    }

    protected View createView(Context context) {
        return new View(context);
    }

    public String getKey() {
        return getClass().getSimpleName();
    }

    /**
     * Nodes of the same class return the same key.
     */
    public Object key() {
        return getClass();
    }

    public View getView(Context context, ViewGroup parent, View convertView) {
        // A recycled view is reused as is. Its background changes only when this node parsed one,
        // so a node without a background keeps the old one.
        View view = convertView != null ? convertView : createView(context);
        if (backgroundDrawable != null) {
            view.setBackground(backgroundDrawable);
        } else if (backgroundColor != null) {
            view.setBackgroundColor(backgroundColor);
        }
        return view;
    }

    /**
     * The "style" attribute: each style key goes to its parser.
     */
    public static class FlexNodeStyleParser implements AttributeParser<DisplayFlexNode> {
        /**
         * Each style parser instance has its own map, separate from the node's attribute parsers.
         */
        private final Map<String, AttributeParser> styleParsers = new HashMap<>();

        public FlexNodeStyleParser() {
            appendExtensionAttributeParser("background-color", new BackgroundColorParser());
        }

        public void appendExtensionAttributeParser(String key, AttributeParser parser) {
            styleParsers.put(key, parser);
        }

        @Override
        public void parse(String attrKey, Object attrValue, DisplayFlexNode node) {
            // A style value that is not a Map is ignored.
            if (attrValue instanceof Map) {
                // Style keys get the same expression computing and "-once" fallback as top-level
                // attributes.
                applyAttributes(styleParsers, (Map<String, Object>) attrValue, node);
            }
        }
    }

    /**
     * A colour, or a map of state names (normal, active, disable, highlighted) to colours.
     */
    static class BackgroundColorParser implements AttributeParser<DisplayFlexNode> {
        @Override
        public void parse(String attrKey, Object attrValue, DisplayFlexNode node) {
            Context context = node.mistContext.context;
            if (attrValue instanceof String) {
                node.backgroundColor = FlexParseUtil.getHtmlColor(context, (String) attrValue);
            } else if (attrValue instanceof Map) {
                List<BackgroundUtil.StateInfo> states = new ArrayList<>();
                // Each state colour goes through String.valueOf before parsing. Names missing from
                // STATE_IDS_MAP are dropped.
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) attrValue).entrySet()) {
                    int[] stateSet = BackgroundUtil.STATE_IDS_MAP.get(entry.getKey());
                    if (stateSet != null) {
                        states.add(new BackgroundUtil.StateInfo(stateSet,
                                FlexParseUtil.getHtmlColor(context, String.valueOf(entry.getValue()))));
                    }
                }
                // A Map value sets the drawable, which then hides any plain colour set on the same
                // node.
                node.backgroundDrawable = BackgroundUtil.createStateListDrawable(context, null, states,
                        new float[8], 0, 0);
            }
        }
    }
}
