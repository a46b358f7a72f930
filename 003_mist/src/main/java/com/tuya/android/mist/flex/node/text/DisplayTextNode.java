/*
 * Text node: the "text" attribute becomes a String array whose first entry is shown in a TextView.
 * "@string/" values are resolved from the app's resources.
 */
package com.tuya.android.mist.flex.node.text;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tuya.android.mist.flex.MistContext;
import com.tuya.android.mist.flex.node.AttributeParser;
import com.tuya.android.mist.flex.node.DisplayFlexNode;

/**
 * A node that shows text, from its "text" attribute.
 */
public class DisplayTextNode extends DisplayFlexNode {
    /**
     * Only the first entry is displayed.
     */
    protected String[] text;

    public DisplayTextNode(MistContext mistContext) {
        super(mistContext);
        appendExtensionAttributeParser("text", new TextAttributeParser());
        // Replaces the "style" parser the base constructor registered. The replacement inherits
        // all its style handling.
        appendExtensionAttributeParser("style", new TextNodeStyleParser());
    }

    @Override
    protected View createView(Context context) {
        return new TextView(context);
    }

    @Override
    public View getView(Context context, ViewGroup parent, View convertView) {
        // The view is a TextView when the base made it through createView, and a recycled view is
        // cast the same way.
        View view = super.getView(context, parent, convertView);
        // Null or empty text leaves the view's current text, so a recycled view keeps what it
        // showed before.
        if (text != null && text.length > 0) {
            ((TextView) view).setText(text[0]);
        }
        return view;
    }

    public static class TextNodeStyleParser extends FlexNodeStyleParser {
    }

    public static class TextAttributeParser implements AttributeParser<DisplayTextNode> {
        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextNode node) {
            // Every value is stringified, so null becomes the text "null".
            node.text = new String[]{getRawString(String.valueOf(attrValue), node.getMistContext().context)};
        }

        /**
         * "@string/name" is read from the app's resources; any other text is itself.
         */
        public String getRawString(String text, Context context) {
            if (text.startsWith("@string/")) {
                int id = context.getResources().getIdentifier(text.substring("@string/".length()), "string",
                        context.getPackageName());
                // An id of 0 means the name was not found. Then "@string/title" comes back as the
                // literal text "@string/title".
                if (id != 0) {
                    return context.getResources().getString(id);
                }
            }
            return text;
        }
    }
}
