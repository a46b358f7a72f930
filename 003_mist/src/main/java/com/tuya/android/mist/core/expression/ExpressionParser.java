/*
 * Parses the source by recursive descent over one forward-only cursor. parse starts at
 * parseConditional, which descends through parseBinary's precedence table to parseUnary and
 * parsePrimary; each step consumes text with accept or expect and builds a tree of the nested node
 * classes. Computing that tree later needs only an ExpressionContext: names read a variable's top
 * value, member access goes through ValueResolverFactory, and operands of the wrong type give null
 * instead of throwing. whole keeps integers as Integer or Long, and isTrue decides truth for
 * conditions and logic operators.
 */
package com.tuya.android.mist.core.expression;

import com.tuya.android.mist.core.expression.regex.UnicodeRegex;
import com.tuya.android.mist.core.internal.ValueResolverFactory;

import java.util.regex.Matcher;

/**
 * Parses the inside of "${...}": literals (numbers, quoted strings, true, false, null), names,
 * "a.b" and "a[i]" access, unary "!" and "-", "* / % + -", comparisons, "&&", "||", "?:" and
 * parentheses. A missing name or member computes to null.
 */
public class ExpressionParser {
    /**
     * Each two-character operator comes before the one-character operator it begins with, as "!="
     * before "!" and "<=" before "<", because acceptAny stops at the first entry found at the
     * cursor.
     */
    private static final String[] OPERATORS = {"&&", "||", "==", "!=", "<=", ">=", "<", ">", "+", "-", "*",
            "/", "%", "!", "?", ":", ".", "[", "]", "(", ")"};

    private final String source;
    /**
     * Index of the next unread character. It only ever moves forward, so there is no backtracking.
     */
    private int pos;

    private ExpressionParser(String source) {
        this.source = source;
    }

    /**
     * Throws IllegalArgumentException for text that is no expression.
     */
    public static ExpressionNode parse(String expression) {
        ExpressionParser parser = new ExpressionParser(expression);
        ExpressionNode node = parser.parseConditional();
        parser.skipSpaces();
        // The whole text must be consumed. In "a b", parsing stops after "a" with the cursor at
        // "b", and that leftover text is an error rather than being ignored.
        if (parser.pos < expression.length()) {
            throw parser.error();
        }
        return node;
    }

    /**
     * The condition is a full binary expression, so "a || b ? c : d" tests a || b. Both branches
     * recurse into parseConditional, which makes "a ? b : c ? d : e" group as "a ? b : (c ? d :
     * e)".
     */
    private ExpressionNode parseConditional() {
        ExpressionNode condition = parseBinary(0);
        if (!accept("?")) {
            return condition;
        }
        ExpressionNode whenTrue = parseConditional();
        expect(":");
        ExpressionNode whenFalse = parseConditional();
        return new ConditionalNode(condition, whenTrue, whenFalse);
    }

    /**
     * Binary operators by precedence, loosest first.
     */
    private static final String[][] LEVELS = {{"||"}, {"&&"}, {"==", "!="}, {"<=", ">=", "<", ">"}, {"+", "-"},
            {"*", "/", "%"}};

    /**
     * Each level parses its operands one level tighter and folds repeated operators to the left.
     * So "8 - 3 - 2" becomes (8 - 3) - 2 = 3, and in "1 + 2 * 3" the product sits under the sum,
     * giving 7.
     */
    private ExpressionNode parseBinary(int level) {
        if (level == LEVELS.length) {
            return parseUnary();
        }
        ExpressionNode left = parseBinary(level + 1);
        String op;
        while ((op = acceptAny(LEVELS[level])) != null) {
            left = new BinaryNode(op, left, parseBinary(level + 1));
        }
        return left;
    }

    private ExpressionNode parseUnary() {
        // Unary operators bind tighter than any binary one and may repeat, as in "!!a" or "--1".
        // Numbers never carry their own sign, so "-5" is negation applied to 5.
        String op = acceptAny(new String[]{"!", "-"});
        if (op != null) {
            return new UnaryNode(op, parseUnary());
        }
        ExpressionNode node = parsePrimary();
        // Postfix access binds tighter than unary, so "-a.b" negates a.b, and chains like
        // "a.b[0].c" apply from left to right.
        while (true) {
            if (accept(".")) {
                // After '.', the name becomes a literal key, so "a.b" asks for the key "b", not
                // the variable b.
                node = new MemberNode(node, new LiteralNode(parseName()));
            } else if (accept("[")) {
                // Inside brackets any expression is allowed and its value is the key, so "a[i]"
                // uses the variable i and "a[0]" the literal 0.
                node = new MemberNode(node, parseConditional());
                expect("]");
            } else {
                return node;
            }
        }
    }

    private ExpressionNode parsePrimary() {
        skipSpaces();
        // Running out of text where an operand is expected, as in "a +", is an error.
        if (pos >= source.length()) {
            throw error();
        }
        char c = source.charAt(pos);
        if (accept("(")) {
            ExpressionNode node = parseConditional();
            expect(")");
            return node;
        } else if (c == '\'' || c == '"') {
            return new LiteralNode(parseString(c));
        } else if (Character.isDigit(c)) {
            return new LiteralNode(parseNumber());
        }
        // true, false and null are keywords here, so no variable can be read under those names.
        String name = parseName();
        switch (name) {
            case "true":
                return new LiteralNode(Boolean.TRUE);
            case "false":
                return new LiteralNode(Boolean.FALSE);
            case "null":
                return new LiteralNode(null);
            default:
                return new NameNode(name);
        }
    }

    private String parseName() {
        skipSpaces();
        int start = pos;
        // A name is made of letters, digits, '_' and '$'. After '.', as in "a.0", even a leading
        // digit is read as a name, because parsePrimary's digit check is not involved there.
        while (pos < source.length() && (Character.isLetterOrDigit(source.charAt(pos))
                || source.charAt(pos) == '_' || source.charAt(pos) == '$')) {
            pos++;
        }
        if (start == pos) {
            throw error();
        }
        return source.substring(start, pos);
    }

    /**
     * Digits and dots are taken greedily. "1.2.3" makes Double.valueOf fail, and a whole number
     * beyond the long range makes parseLong fail; both become a parse error.
     */
    private Object parseNumber() {
        int start = pos;
        while (pos < source.length() && (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '.')) {
            pos++;
        }
        String text = source.substring(start, pos);
        try {
            if (text.contains(".")) {
                return Double.valueOf(text);
            }
            return whole(Long.parseLong(text));
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    private String parseString(char quote) {
        StringBuilder builder = new StringBuilder();
        pos++;
        while (pos < source.length()) {
            char c = source.charAt(pos++);
            if (c == quote) {
                return builder.toString();
            }
            if (c == '\\' && pos < source.length()) {
                c = source.charAt(pos++);
                if (c == 'u') {
                    Matcher matcher = UnicodeRegex.getInstance().regex.matcher(source.substring(pos));
                    if (!matcher.find()) {
                        throw error();
                    }
                    c = (char) Integer.parseInt(matcher.group(), 16);
                    pos += 4;
                }
            }
            builder.append(c);
        }
        throw error();
    }

    private void skipSpaces() {
        while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Returns the operator consumed, or null. In the null case only spaces have been skipped,
     * because the text here is either no operator or not one of ops, and the caller can try
     * something else.
     */
    private String acceptAny(String[] ops) {
        skipSpaces();
        for (String op : OPERATORS) {
            if (source.startsWith(op, pos)) {
                // The longest operator at this place decides, so "<=" is never read as "<".
                for (String wanted : ops) {
                    if (wanted.equals(op)) {
                        pos += op.length();
                        return op;
                    }
                }
                return null;
            }
        }
        return null;
    }

    private boolean accept(String op) {
        return acceptAny(new String[]{op}) != null;
    }

    private void expect(String op) {
        if (!accept(op)) {
            throw error();
        }
    }

    /**
     * The message carries the cursor position and the whole source, so a failure can be located.
     */
    private IllegalArgumentException error() {
        return new IllegalArgumentException("bad expression at " + pos + ": " + source);
    }

    /**
     * An Integer where the value fits one, else a Long.
     */
    static Object whole(long value) {
        if (value == (int) value) {
            return (int) value;
        }
        return value;
    }

    /**
     * False, any numeric zero (0 or 0.0), the empty string and null are false. Every other object,
     * even an empty list, is true.
     */
    static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof String) {
            return !((String) value).isEmpty();
        }
        return value != null;
    }

    static class LiteralNode implements ExpressionNode {
        final Object value;

        LiteralNode(Object value) {
            this.value = value;
        }

        @Override
        public Value compute(ExpressionContext context) {
            // The value is fixed at parse time; each compute wraps it in a new Value.
            return new Value(value);
        }
    }

    static class NameNode implements ExpressionNode {
        final String name;

        NameNode(String name) {
            this.name = name;
        }

        /**
         * Reads the variable's top value when computed, not when parsed, so one tree gives
         * different results as variables are pushed and popped.
         */
        @Override
        public Value compute(ExpressionContext context) {
            return new Value(context.getVariable(name));
        }
    }

    static class MemberNode implements ExpressionNode {
        final ExpressionNode target;
        final ExpressionNode member;

        MemberNode(ExpressionNode target, ExpressionNode member) {
            this.target = target;
            this.member = member;
        }

        /**
         * Number keys become int first, so a[1.9] and a[1] both ask for "1". A null key is passed
         * as the text "null", and any RuntimeException the lookup throws becomes a null result.
         */
        @Override
        public Value compute(ExpressionContext context) {
            Object object = target.compute(context).value;
            Object key = member.compute(context).value;
            if (key instanceof Number) {
                key = ((Number) key).intValue();
            }
            try {
                return new Value(ValueResolverFactory.getValue(object, String.valueOf(key)));
            } catch (RuntimeException e) {
                return new Value(null);
            }
        }
    }

    static class UnaryNode implements ExpressionNode {
        final String op;
        final ExpressionNode operand;

        UnaryNode(String op, ExpressionNode operand) {
            this.op = op;
            this.operand = operand;
        }

        /**
         * '-' is computed as 0 minus the operand, which keeps whole numbers whole and gives null
         * for a non-number: -2 is Integer -2, -2.5 is -2.5, and -"x" is null.
         */
        @Override
        public Value compute(ExpressionContext context) {
            Object value = operand.compute(context).value;
            if (op.equals("!")) {
                return new Value(!isTrue(value));
            }
            return new Value(BinaryNode.arithmetic("-", 0, value));
        }
    }

    static class ConditionalNode implements ExpressionNode {
        final ExpressionNode condition;
        final ExpressionNode whenTrue;
        final ExpressionNode whenFalse;

        ConditionalNode(ExpressionNode condition, ExpressionNode whenTrue, ExpressionNode whenFalse) {
            this.condition = condition;
            this.whenTrue = whenTrue;
            this.whenFalse = whenFalse;
        }

        @Override
        public Value compute(ExpressionContext context) {
            // Only the chosen branch is computed.
            return isTrue(condition.compute(context).value) ? whenTrue.compute(context) : whenFalse.compute(context);
        }
    }

    static class BinaryNode implements ExpressionNode {
        final String op;
        final ExpressionNode left;
        final ExpressionNode right;

        BinaryNode(String op, ExpressionNode left, ExpressionNode right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        /**
         * '&&' and '||' always give a Boolean, never an operand: "x" || 0 is true, not "x".
         */
        @Override
        public Value compute(ExpressionContext context) {
            Object a = left.compute(context).value;
            // "&&" and "||" compute their right side only when it decides.
            if (op.equals("&&")) {
                return new Value(isTrue(a) && isTrue(right.compute(context).value));
            } else if (op.equals("||")) {
                return new Value(isTrue(a) || isTrue(right.compute(context).value));
            }
            Object b = right.compute(context).value;
            switch (op) {
                case "==":
                    return new Value(equal(a, b));
                case "!=":
                    return new Value(!equal(a, b));
                case "<":
                case "<=":
                case ">":
                case ">=":
                    return new Value(compare(op, a, b));
                default:
                    // '+' joins text when either side is a String, with null joining as nothing: 1
                    // + "2" is "12", and "a" + null is "a". Anything else falls through to
                    // arithmetic.
                    if (op.equals("+") && (a instanceof String || b instanceof String)) {
                        return new Value((a == null ? "" : String.valueOf(a)) + (b == null ? "" : String.valueOf(b)));
                    }
                    return new Value(arithmetic(op, a, b));
            }
        }

        /**
         * Numbers compare by their double values across types, so Integer 1 equals Long 1 and 1.0,
         * which Integer.equals would refuse. Other values use equals, and null equals only null,
         * so "1" == 1 is false.
         */
        static boolean equal(Object a, Object b) {
            if (a instanceof Number && b instanceof Number) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return a == null ? b == null : a.equals(b);
        }

        /**
         * Numbers compare as doubles and strings by char order. Mixed or null operands give null,
         * which isTrue then treats as false.
         */
        static Boolean compare(String op, Object a, Object b) {
            int result;
            if (a instanceof Number && b instanceof Number) {
                result = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            } else if (a instanceof String && b instanceof String) {
                result = ((String) a).compareTo((String) b);
            } else {
                return null;
            }
            switch (op) {
                case "<":
                    return result < 0;
                case "<=":
                    return result <= 0;
                case ">":
                    return result > 0;
                default:
                    return result >= 0;
            }
        }

        /**
         * Whole numbers stay whole, but for a division that leaves a remainder; anything that is
         * no number, or a whole division by zero, gives null.
         */
        static Object arithmetic(String op, Object a, Object b) {
            if (!(a instanceof Number) || !(b instanceof Number)) {
                return null;
            }
            if (isWhole(a) && isWhole(b)) {
                long x = ((Number) a).longValue();
                long y = ((Number) b).longValue();
                // This check must come before the remainder test on the next step, which would
                // otherwise throw ArithmeticException on x % 0.
                if (y == 0 && (op.equals("/") || op.equals("%"))) {
                    return null;
                }
                if (op.equals("/") && x % y != 0) {
                    return (double) x / y;
                }
                long r = op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y
                        : op.equals("/") ? x / y : x % y;
                return whole(r);
            }
            double x = ((Number) a).doubleValue();
            double y = ((Number) b).doubleValue();
            return op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y
                    : op.equals("/") ? x / y : x % y;
        }

        /**
         * Other Number types, such as BigDecimal, are not treated as whole and take the double
         * path.
         */
        static boolean isWhole(Object value) {
            return value instanceof Integer || value instanceof Long || value instanceof Short
                    || value instanceof Byte;
        }
    }
}
