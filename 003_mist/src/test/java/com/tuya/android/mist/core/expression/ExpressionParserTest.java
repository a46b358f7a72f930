/*
 * Exercises ExpressionParser, AttributeSet and TemplateParser against one set of variables. The
 * compute helper pushes fixed data (a=7, b=2, s, user.tags, i=1) into a fresh ExpressionContext,
 * parses the text and returns the computed value. Later tests build their own contexts in the same
 * way.
 */
package com.tuya.android.mist.core.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.tuya.android.mist.core.bind.cfgattr.AttributeSet;
import com.tuya.android.mist.flex.template.TemplateObject;
import com.tuya.android.mist.flex.template.TemplateParser;

import org.junit.Test;

import java.util.Map;

public class ExpressionParserTest {

    private static Object compute(String expression) {
        ExpressionContext context = new ExpressionContext();
        context.pushVariables(JSON.parseObject("{\"a\":7,\"b\":2,\"s\":\"x\",\"user\":{\"tags\":[\"t0\",\"t1\"]},\"i\":1}"));
        return ExpressionParser.parse(expression).compute(context).value;
    }

    @Test
    public void operatorsFollowTheirPrecedence() {
        // Multiplication binds tighter than addition: 7 + 2*2 is 11, while (7+2)*2 is 18.
        assertEquals(11, compute("a + b * 2"));
        assertEquals(18, compute("(a + b) * 2"));
        // 7 % 4 - 2 / 2 is 3 - 1, which equals the Integer 2. Only inexact division gives a
        // fraction, as in 7 / 2 = 3.5.
        assertEquals(2, compute("a % 4 - b / 2"));
        assertEquals(3.5, compute("a / b"));
        assertEquals(-5, compute("-a + b"));
        assertEquals(true, compute("a > b && b >= 2 && !(a <= b) && a != b"));
        // The int 7 compares equal to 7.0, so this is true even though a < b is false.
        assertEquals(true, compute("a < b || a == 7.0"));
        assertEquals("big", compute("a > 5 ? 'big' : 'small'"));
        // The conditional operator nests to the right: a > 9 is false, so b > 5 is tested next,
        // and that is false too.
        assertEquals("small", compute("a > 9 ? 'big' : b > 5 ? 'mid' : 'small'"));
    }

    @Test
    public void stringsMembersAndMissingNames() {
        // Once a string is involved, + concatenates, so "x" + 7 is "x7".
        assertEquals("x7", compute("s + a"));
        assertEquals("7 x", compute("a + ' ' + s"));
        assertEquals("\u00e9\"", compute("'\\u00e9\\\"'"));
        assertEquals("t1", compute("user.tags[i]"));
        assertEquals("t0", compute("user['tags'][0]"));
        // A missing name, a member lookup on a list, or an index out of range gives null rather
        // than an exception. A missing name also equals null.
        assertNull(compute("nobody.name"));
        assertNull(compute("user.tags.name"));
        assertNull(compute("user.tags[5]"));
        assertEquals(false, compute("nobody == 1"));
        assertEquals(true, compute("nobody == null"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void textThatIsNoExpressionIsRefused() {
        ExpressionParser.parse("a +");
    }

    @Test
    public void attributeSetKeepsNumbersAndBooleansAndLaterEntriesSeeEarlierOnes() {
        // Entries are computed in order. label reads total, which the first entry produced, and
        // gives n=6.
        AttributeSet set = new AttributeSet(JSON.parseArray(
                "[{\"total\":\"${a * b}\"},{\"ok\":\"${a > b}\"},{\"tags\":\"${user.tags}\"},{\"label\":\"n=${total}\"}]"));
        ExpressionContext context = new ExpressionContext();
        context.pushVariables(JSON.parseObject("{\"a\":3,\"b\":2,\"user\":{\"tags\":[\"t\"]}}"));

        Map<String, Object> result = set.compute(context);

        assertEquals(6, result.get("total"));
        assertEquals(true, result.get("ok"));
        // The list value comes back as JSON text, while numbers and booleans keep their types.
        assertEquals("[\"t\"]", result.get("tags"));
        assertEquals("n=6", result.get("label"));
        // Results stay in the returned map and are never pushed into the context.
        assertNull(context.getVariable("total"));
        // OrderedField keeps z before c, so c can read z. The missing name nobody turns into empty
        // text.
        AttributeSet ordered = new AttributeSet(JSON.parseObject("{\"z\":\"${a}\",\"c\":\"n=${z}, ${nobody}.\"}", Feature.OrderedField));
        assertEquals("n=3, .", ordered.compute(context).get("c"));
    }

    @Test
    public void templateParserMarksExpressions() {
        TemplateParser parser = new TemplateParser();
        // An expression nested under style still marks the whole object as containing expressions.
        TemplateObject whole = parser.parse(JSON.parseObject("{\"style\":{\"text\":\"${name}\"}}"), null, true);
        TemplateObject mixed = parser.parse(JSON.parseObject("{\"text\":\"Hi ${name}!\"}"), null, true);
        TemplateObject plain = parser.parse(JSON.parseObject("{\"text\":\"Hi\",\"list\":[1]}"), null, true);
        ExpressionContext context = new ExpressionContext();
        context.pushVariableWithKey("name", "Ann");

        assertTrue(whole.containsExpressions());
        assertTrue(mixed.containsExpressions());
        assertFalse(plain.containsExpressions());
        // Mixed text becomes an ExpressionNode that fills the placeholder and keeps the literal
        // text around it.
        assertEquals("Hi Ann!", ((ExpressionNode) mixed.get("text")).compute(context).value);
    }
}
