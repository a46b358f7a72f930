package com.tuya.android.mist.core.html;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Turns HTML text into a Spanned: a SAX handler over TagSoup that marks where each tag starts with
 * its SpanMark and sets the real span when the tag ends.
 */
public class HtmlParser extends DefaultHandler {
    private static final float[] HEADER_SIZES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f};

    private final float density;
    private final Html.ImageGetter imageGetter;
    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    private final Deque<HtmlBlock> blocks = new ArrayDeque<>();

    private HtmlParser(float density, Html.ImageGetter imageGetter) {
        this.density = density;
        this.imageGetter = imageGetter;
    }

    public static Spanned parse(float density, Html.ImageGetter imageGetter, String html) throws Exception {
        HtmlParser handler = new HtmlParser(density, imageGetter);
        Parser parser = new Parser();
        parser.setContentHandler(handler);
        parser.parse(new InputSource(new StringReader(html)));
        return handler.builder;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String tag = localName.toLowerCase();
        HtmlBlock block = new HtmlBlock(tag, new AttributesImpl(attributes));
        blocks.push(block);
        if (tag.equals("br")) {
            builder.append('\n');
        } else if (tag.equals("p") || tag.equals("div")) {
            paragraph();
        } else if (tag.equals("b") || tag.equals("strong")) {
            mark(new SpanMark.Bold());
        } else if (tag.equals("i") || tag.equals("em") || tag.equals("cite") || tag.equals("dfn")) {
            mark(new SpanMark.Italic());
        } else if (tag.equals("u") || tag.equals("ins")) {
            mark(new SpanMark.Underline());
        } else if (tag.equals("big")) {
            mark(new SpanMark.Big());
        } else if (tag.equals("small")) {
            mark(new SpanMark.Small());
        } else if (tag.equals("tt")) {
            mark(new SpanMark.Monospace());
        } else if (tag.equals("blockquote")) {
            paragraph();
            mark(new SpanMark.Blockquote());
        } else if (tag.equals("sup")) {
            mark(new SpanMark.Super());
        } else if (tag.equals("sub")) {
            mark(new SpanMark.Sub());
        } else if (tag.equals("strike") || tag.equals("del") || tag.equals("s")) {
            mark(new SpanMark.Strike());
        } else if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            paragraph();
            mark(new SpanMark.Header(tag.charAt(1) - '0'));
        } else if (tag.equals("font")) {
            mark(new SpanMark.Font(block.getValue("color"), block.getValue("face"), block.getValue("size"),
                    block.getValue("weight")));
        } else if (tag.equals("a")) {
            mark(new SpanMark.A());
        } else if (tag.equals("img")) {
            image(block.getValue("src"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        HtmlBlock block = blocks.isEmpty() ? null : blocks.pop();
        if (block == null) {
            return;
        }
        String tag = block.tag;
        if (tag.equals("p") || tag.equals("div")) {
            paragraph();
        } else if (tag.equals("b") || tag.equals("strong")) {
            end(SpanMark.Bold.class, new StyleSpan(Typeface.BOLD));
        } else if (tag.equals("i") || tag.equals("em") || tag.equals("cite") || tag.equals("dfn")) {
            end(SpanMark.Italic.class, new StyleSpan(Typeface.ITALIC));
        } else if (tag.equals("u") || tag.equals("ins")) {
            end(SpanMark.Underline.class, new UnderlineSpan());
        } else if (tag.equals("big")) {
            end(SpanMark.Big.class, new RelativeSizeSpan(1.25f));
        } else if (tag.equals("small")) {
            end(SpanMark.Small.class, new RelativeSizeSpan(0.8f));
        } else if (tag.equals("tt")) {
            end(SpanMark.Monospace.class, new TypefaceSpan("monospace"));
        } else if (tag.equals("blockquote")) {
            end(SpanMark.Blockquote.class, new QuoteSpan());
            paragraph();
        } else if (tag.equals("sup")) {
            end(SpanMark.Super.class, new SuperscriptSpan());
        } else if (tag.equals("sub")) {
            end(SpanMark.Sub.class, new SubscriptSpan());
        } else if (tag.equals("strike") || tag.equals("del") || tag.equals("s")) {
            end(SpanMark.Strike.class, new StrikethroughSpan());
        } else if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            SpanMark.Header header = last(SpanMark.Header.class);
            if (header != null) {
                end(SpanMark.Header.class, new RelativeSizeSpan(HEADER_SIZES[header.mLevel - 1]), new StyleSpan(Typeface.BOLD));
            }
            paragraph();
        } else if (tag.equals("font")) {
            endFont();
        } else if (tag.equals("a")) {
            String href = block.getValue("href");
            end(SpanMark.A.class, href == null ? null : new URLSpan(href));
        }
    }

    /**
     * Runs of white space read as one space, and none at the start of a line.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                int len = builder.length();
                char prev = len == 0 ? '\n' : builder.charAt(len - 1);
                if (prev != ' ' && prev != '\n') {
                    builder.append(' ');
                }
            } else {
                builder.append(c);
            }
        }
    }

    private void paragraph() {
        int len = builder.length();
        if (len > 0 && builder.charAt(len - 1) != '\n') {
            builder.append('\n');
        }
    }

    private void image(String src) {
        Drawable drawable = imageGetter == null || src == null ? null : imageGetter.getDrawable(src);
        if (drawable == null) {
            return;
        }
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        int len = builder.length();
        builder.append('\uFFFC');
        builder.setSpan(new ImageSpan(drawable, src), len, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void mark(Object mark) {
        int len = builder.length();
        builder.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
    }

    private <T> T last(Class<T> kind) {
        T[] marks = builder.getSpans(0, builder.length(), kind);
        return marks.length == 0 ? null : marks[marks.length - 1];
    }

    /**
     * Replaces the latest mark of this kind with the given spans over the text since it.
     */
    private void end(Class<?> kind, Object... spans) {
        Object mark = last(kind);
        if (mark == null) {
            return;
        }
        int start = builder.getSpanStart(mark);
        builder.removeSpan(mark);
        if (start == builder.length()) {
            return;
        }
        for (Object span : spans) {
            if (span != null) {
                builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private void endFont() {
        SpanMark.Font font = last(SpanMark.Font.class);
        if (font == null) {
            return;
        }
        // HtmlUtils gives "#rrggbb" without alpha, so the colour is made opaque here.
        Object color = TextUtils.isEmpty(font.mColor) ? null
                : new ForegroundColorSpan(HtmlUtils.getHtmlColor(font.mColor) | 0xFF000000);
        Object size = TextUtils.isEmpty(font.mSize) ? null
                : new AbsoluteSizeSpan(HtmlUtils.getFontSize(density, font.mSize));
        Object face = TextUtils.isEmpty(font.mFace) ? null : new TypefaceSpan(font.mFace);
        Object weight = "bold".equalsIgnoreCase(font.mWeight) ? new StyleSpan(Typeface.BOLD) : null;
        end(SpanMark.Font.class, color, size, face, weight);
    }
}
