package com.tuya.android.mist.core.html;

/**
 * Marker types, one per group of HTML tags. The empty classes carry no state; only their type
 * matters.
 */
public class SpanMark {

    /**
     * <b> 粗体
     * <strong> 强交调
     */
    public static class Bold {
    };

    /**
     * <i> 斜体字
     * <em> 着重语气
     * <cite> 持论
     * <dfn> 表示其中的内容是一个“定义元素”
     */
    public static class Italic {
    };

    /**
     * <u> 带下划线文本。
     * <ins> 插入
     */
    public static class Underline {
    };

    /**
     * <big> 文字加大
     */
    public static class Big {
    };

    /**
     * <small> 文字变小
     */
    public static class Small {
    };

    /**
     * 内容以等宽字体显示
     */
    public static class Monospace {
    };

    /**
     * <blockquote> 长引用
     */
    public static class Blockquote {
    };

    /**
     * <sup> 上标
     */
    public static class Super {
    };

    /**
     * <sub> 下标
     */
    public static class Sub {
    };

    /**
     * <strike> 删除字
     * <del> 删除
     * <s> 删除
     */
    public static class Strike {
    };

    /**
     * <h1>...<h6>
     */
    public static class Header {
        /**
         * Stored as given from the tag; no range check against 1 to 6 is made here.
         */
        public int mLevel;

        public Header(int level) {
            this.mLevel = level;
        }

    };

    /**
     * <font>
     * face,字体名称
     * color，颜色
     * size，大小
     * weight，粗细
     */
    public static class Font {

        /**
         * Raw attribute strings; none is parsed or validated here, so any of them may be null.
         */
        public String mColor;
        public String mFace;
        public String mSize;
        public String mWeight;

        public Font(String color, String face, String size, String weight) {
            this.mColor = color;
            this.mFace = face;
            this.mSize = size;
            this.mWeight = weight;
        }
    }

    public static class A {};
}
