/*
 * Runs TagSoup over the HTML string with this object as the SAX content handler, building all text
 * in one SpannableStringBuilder. Each start tag pushes its block and a mark, or null, onto two
 * stacks that move in step. The mark is a zero-length SPAN_MARK_MARK span at the current end, and
 * it stays at the tag's start as later text is appended. At the end tag both stacks pop, the
 * mark's position gives the span start, and endSpans turns the mark and the block's attributes
 * into real spans. White space collapses, paragraph tags force line breaks, and images become a
 * replacement character carrying an ImageSpan.
 */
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
import java.util.LinkedList;

/**
 * Turns HTML text into a Spanned: a SAX handler over TagSoup that marks where each tag starts with
 * its SpanMark and sets the real spans when the tag ends.
 */
public class HtmlParser extends DefaultHandler {
    /**
     * Relative sizes for h1 to h6, indexed by level minus one: h1 text is 1.5 times the base size
     * and h6 stays unchanged.
     */
    private static final float[] HEADER_SIZES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f};

    private final float density;
    private final Html.ImageGetter imageGetter;
    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    /**
     * blocks can be an ArrayDeque, but marks must be a LinkedList because it holds nulls, which
     * ArrayDeque rejects.
     */
    private final Deque<HtmlBlock> blocks = new ArrayDeque<>();
    /**
     * The mark each open block set, null where it set none.
     */
    private final Deque<Object> marks = new LinkedList<>();

    private HtmlParser(float density, Html.ImageGetter imageGetter) {
        this.density = density;
        this.imageGetter = imageGetter;
    }

    public static Spanned parse(float density, Html.ImageGetter imageGetter, String html) throws Exception {
        // A fresh handler per call keeps parses from sharing state, and the returned Spanned is
        // that handler's builder itself.
        HtmlParser handler = new HtmlParser(density, imageGetter);
        Parser parser = new Parser();
        parser.setContentHandler(handler);
        parser.parse(new InputSource(new StringReader(html)));
        return handler.builder;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Tags are lowercased, so "B" and "b" are styled alike.
        String tag = localName.toLowerCase();
        // The attributes are copied because SAX only guarantees the Attributes object during this
        // callback.
        HtmlBlock block = new HtmlBlock(tag, new AttributesImpl(attributes));
        blocks.push(block);
        // A paragraph tag moves to a fresh line before its mark is set, so the mark and its spans
        // begin after that newline.
        if (isParagraph(tag)) {
            paragraph();
        }
        Object mark = startMark(block);
        if (mark != null) {
            int len = builder.length();
            builder.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
        }
        // A null is pushed too, so every end tag pops exactly one mark for its block.
        marks.push(mark);
    }

    /**
     * The SpanMark of a tag that styles its text; null for any other tag.
     */
    private Object startMark(HtmlBlock block) {
        String tag = block.tag;
        // br and img add content at the cursor but return no mark, so they style nothing.
        if (tag.equals("br")) {
            builder.append('\n');
        } else if (tag.equals("b") || tag.equals("strong")) {
            return new SpanMark.Bold();
        } else if (tag.equals("i") || tag.equals("em") || tag.equals("cite") || tag.equals("dfn")) {
            return new SpanMark.Italic();
        } else if (tag.equals("u") || tag.equals("ins")) {
            return new SpanMark.Underline();
        } else if (tag.equals("big")) {
            return new SpanMark.Big();
        } else if (tag.equals("small")) {
            return new SpanMark.Small();
        } else if (tag.equals("tt")) {
            return new SpanMark.Monospace();
        } else if (tag.equals("blockquote")) {
            return new SpanMark.Blockquote();
        } else if (tag.equals("sup")) {
            return new SpanMark.Super();
        } else if (tag.equals("sub")) {
            return new SpanMark.Sub();
        } else if (tag.equals("strike") || tag.equals("del") || tag.equals("s")) {
            return new SpanMark.Strike();
        } else if (isHeader(tag)) {
            // The level is the tag's digit, so "h3" gives 3.
            return new SpanMark.Header(tag.charAt(1) - '0');
        } else if (tag.equals("font")) {
            return new SpanMark.Font(block.getValue("color"), block.getValue("face"), block.getValue("size"),
                    block.getValue("weight"));
        } else if (tag.equals("a")) {
            return new SpanMark.A();
        } else if (tag.equals("img")) {
            image(block.getValue("src"));
        }
        return null;
    }

    /**
     * Replaces the tag's mark with its spans over the text since the tag started.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        // An end tag with no open block is ignored; popping the empty deque would throw.
        if (blocks.isEmpty()) {
            return;
        }
        HtmlBlock block = blocks.pop();
        Object mark = marks.pop();
        if (mark != null) {
            int start = builder.getSpanStart(mark);
            // The mark is removed in every case, so no marker objects remain in the returned
            // Spanned.
            builder.removeSpan(mark);
            // A tag that wrapped no text, like "<b></b>", gets no spans, since
            // SPAN_EXCLUSIVE_EXCLUSIVE spans may not have zero length.
            if (start < builder.length()) {
                for (Object span : endSpans(mark, block)) {
                    // Null entries stand for absent font attributes or an a tag without href, and
                    // are skipped.
                    if (span != null) {
                        builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        // The closing newline is added after the spans are set, so they do not cover it.
        if (isParagraph(block.tag)) {
            paragraph();
        }
    }

    /**
     * Maps a mark to its spans. A header gives two, size and bold, so h2 gets
     * RelativeSizeSpan(1.4) plus bold; a font gives up to four.
     */
    private Object[] endSpans(Object mark, HtmlBlock block) {
        if (mark instanceof SpanMark.Bold) {
            return new Object[]{new StyleSpan(Typeface.BOLD)};
        } else if (mark instanceof SpanMark.Italic) {
            return new Object[]{new StyleSpan(Typeface.ITALIC)};
        } else if (mark instanceof SpanMark.Underline) {
            return new Object[]{new UnderlineSpan()};
        } else if (mark instanceof SpanMark.Big) {
            return new Object[]{new RelativeSizeSpan(1.25f)};
        } else if (mark instanceof SpanMark.Small) {
            return new Object[]{new RelativeSizeSpan(0.8f)};
        } else if (mark instanceof SpanMark.Monospace) {
            return new Object[]{new TypefaceSpan("monospace")};
        } else if (mark instanceof SpanMark.Blockquote) {
            return new Object[]{new QuoteSpan()};
        } else if (mark instanceof SpanMark.Super) {
            return new Object[]{new SuperscriptSpan()};
        } else if (mark instanceof SpanMark.Sub) {
            return new Object[]{new SubscriptSpan()};
        } else if (mark instanceof SpanMark.Strike) {
            return new Object[]{new StrikethroughSpan()};
        } else if (mark instanceof SpanMark.Header) {
            return new Object[]{new RelativeSizeSpan(HEADER_SIZES[((SpanMark.Header) mark).mLevel - 1]),
                    new StyleSpan(Typeface.BOLD)};
        } else if (mark instanceof SpanMark.Font) {
            SpanMark.Font font = (SpanMark.Font) mark;
            // HtmlUtils gives "#rrggbb" without alpha, so the colour is made opaque here.
            return new Object[]{
                    TextUtils.isEmpty(font.mColor) ? null
                            : new ForegroundColorSpan(HtmlUtils.getHtmlColor(font.mColor) | 0xFF000000),
                    TextUtils.isEmpty(font.mSize) ? null
                            : new AbsoluteSizeSpan(HtmlUtils.getFontSize(density, font.mSize)),
                    TextUtils.isEmpty(font.mFace) ? null : new TypefaceSpan(font.mFace),
                    "bold".equalsIgnoreCase(font.mWeight) ? new StyleSpan(Typeface.BOLD) : null};
        }
        // What is left is the A mark: a link to its href.
        String href = block.getValue("href");
        return new Object[]{href == null ? null : new URLSpan(href)};
    }

    /**
     * Exactly 'h' followed by one digit from 1 to 6, so "h7" and "hr" are not headers.
     */
    private static boolean isHeader(String tag) {
        return tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6';
    }

    /**
     * These tags get a newline before and after. blockquote is both a paragraph and a styled mark.
     */
    private static boolean isParagraph(String tag) {
        return tag.equals("p") || tag.equals("div") || tag.equals("blockquote") || isHeader(tag);
    }

    /**
     * Runs of white space read as one space, and none at the start of a line.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            // Only space, newline, tab and carriage return collapse; other white space, such as a
            // no-break space, is kept as text.
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                int len = builder.length();
                // An empty builder counts as following a newline, so leading white space is
                // dropped.
                char prev = len == 0 ? '\n' : builder.charAt(len - 1);
                // For example, "a \n  b" becomes "a b": the first space is kept, and the newline
                // and later spaces follow a space and are dropped.
                if (prev != ' ' && prev != '\n') {
                    builder.append(' ');
                }
            } else {
                builder.append(c);
            }
        }
    }

    /**
     * Adds a newline only when the text is non-empty and does not already end with one. Nested or
     * back-to-back paragraph tags therefore yield a single line break, and the output never starts
     * with one.
     */
    private void paragraph() {
        int len = builder.length();
        if (len > 0 && builder.charAt(len - 1) != '\n') {
            builder.append('\n');
        }
    }

    /**
     * When there is no ImageGetter, no src, or no drawable from the getter, the img tag adds
     * nothing.
     */
    private void image(String src) {
        Drawable drawable = imageGetter == null || src == null ? null : imageGetter.getDrawable(src);
        if (drawable == null) {
            return;
        }
        // A Drawable's bounds start empty, and ImageSpan draws within them, so they are set to the
        // intrinsic size first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        int len = builder.length();
        // The object replacement character U+FFFC is the one character the ImageSpan covers.
        builder.append('\uFFFC');
        builder.setSpan(new ImageSpan(drawable, src), len, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
