/*
 * Turns a configuration map, or a list of maps, into an ordered list of key/value entries in which
 * each string value is pre-parsed. Plain text stays a String, a string that is wholly one
 * expression match becomes an ExpressionNode, and mixed text becomes a List of literal pieces and
 * nodes. compute then evaluates the entries in list order against an ExpressionContext, publishing
 * each result with pushVariableWithKey before moving on. Once all entries are done it pops every
 * key, leaving the context with only the variables it had before.
 */
package com.tuya.android.mist.core.bind.cfgattr;

import com.tuya.android.mist.core.expression.ExpressionContext;
import com.tuya.android.mist.core.expression.ExpressionNode;
import com.tuya.android.mist.core.expression.ExpressionParser;
import com.tuya.android.mist.core.expression.Value;
import com.tuya.android.mist.core.expression.regex.ExpressionRegex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public class AttributeSet extends ArrayList<Map.Entry<String, Object>> {

    public AttributeSet() {
        super();
    }

    /**
     * Entries keep the iteration order of the LinkedHashMap built by parse, which follows the
     * source map's own iteration order.
     */
    public AttributeSet(Map src) {
        Map<String, Object> map = parse(src, null);
        Set<Map.Entry<String, Object>> collection = map.entrySet();
        for (Map.Entry<String, Object> e : collection) {
            add(e);
        }
    }

    /**
     * Items that are not maps are skipped. Each map's entries are appended one map after another,
     * so two maps sharing a key yield two entries with that key.
     */
    public AttributeSet(List src) {
        for (Object item : src) {
            if (item instanceof Map) {
                Map map = (Map) item;
                appendMap(map);
            }
        }
    }

    private void appendMap(Map map) {
        Map<String, Object> m = parse(map, null);
        Set<Map.Entry<String, Object>> collection = m.entrySet();
        for (Map.Entry<String, Object> e : collection) {
            add(e);
        }
    }

    /**
     * Recursive: nested maps become new LinkedHashMaps, so each map keeps its entry order and an
     * entry can refer to a sibling before it. Keys are cast to String, so a non-String key throws
     * ClassCastException.
     */
    private Map<String, Object> parse(Map origin, Map target) {
        Map<String, Object> out = target == null ? new LinkedHashMap<>() : target;
        for (Object o : origin.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // Only Map and String values are transformed; numbers, booleans, lists and null are
            // stored untouched.
            if (entry.getValue() instanceof Map) {
                out.put((String) entry.getKey(), parse((Map) entry.getValue(), null));
            } else if (entry.getValue() instanceof String) {
                out.put((String) entry.getKey(), parseValue((String) entry.getValue()));
            } else {
                out.put((String) entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    public Map<String, Object> compute(ExpressionContext context) {
        return compute(context, this);
    }

    /**
     * Results go into a HashMap, so the returned map does not keep entry order even though
     * evaluation does.
     */
    private Map<String, Object> compute(ExpressionContext context, List<Map.Entry<String, Object>> vars) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : vars) {
            // A List comes from parseValue on mixed text and is rendered by concatenation: literal
            // "w=" followed by a node yielding 10 gives "w=10", and a node yielding null adds
            // nothing.
            if (entry.getValue() instanceof List) {
                StringBuilder builder = new StringBuilder();
                for (Object obj : (List) entry.getValue()) {
                    if (obj instanceof String) {
                        builder.append(obj);
                    } else if (obj instanceof ExpressionNode) {
                        Value val = ((ExpressionNode) obj).compute(context);
                        builder.append(val != null && val.value != null ? val.value : "");
                    }
                }
                map.put(entry.getKey(), builder.toString());
                context.pushVariableWithKey(entry.getKey(), builder.toString());
            } else if (entry.getValue() instanceof Map) {
                // The nested LinkedHashMap is evaluated recursively. Its own keys are pushed and
                // then popped inside that call, so they are visible only within it, and the outer
                // key is pushed afterwards with the whole computed map.
                Map<String, Object> value = compute(context, new ArrayList(((Map) entry.getValue()).entrySet()));
                map.put(entry.getKey(), value);
                context.pushVariableWithKey(entry.getKey(), value);
            } else if (entry.getValue() instanceof ExpressionNode) {
                Object result = "";
                Value value = ((ExpressionNode) entry.getValue()).compute(context);
                if (value != null && value.value != null) {
                    // Primitive and boxed numeric, character and boolean results keep their type,
                    // so an expression yielding Integer 3 is stored as 3. Any other object is
                    // stored as its String.valueOf text, and a null result stays "".
                    if (value.type == int.class || value.type == long.class || value.type == short.class || value.type == byte.class
                            || value.type == char.class || value.type == double.class || value.type == float.class
                            || value.type == boolean.class) {
                        result = value.value;
                    } else if (value.type == Integer.class || value.type == Long.class || value.type == Short.class
                            || value.type == Byte.class || value.type == Character.class || value.type == Double.class
                            || value.type == Float.class || value.type == Boolean.class) {
                        result = value.value;
                    } else {
                        result = String.valueOf(value.value);
                    }
                }
                map.put(entry.getKey(), result);
                context.pushVariableWithKey(entry.getKey(), result);
            } else {
                map.put(entry.getKey(), entry.getValue());
                context.pushVariableWithKey(entry.getKey(), entry.getValue());
            }
        }

        for (Map.Entry<String, Object> entry : vars) {
            context.popVariableWithKey(entry.getKey());
        }
        return map;
    }

    /**
     * 初始化表达式node数据
     *
     * @param valueStr
     * @return String OR List OR ExpressionNode
     */
    private Object parseValue(String valueStr) {
        Matcher matcher = ExpressionRegex.getInstance().regex.matcher(valueStr);
        if (matcher.find()) {
            // A whole-string match yields a lone node, so compute can keep a typed result instead
            // of producing a string.
            if (matcher.start() == 0 && matcher.end() == valueStr.length()) {
                // 编译期间计算子节点
                return ExpressionParser.parse(valueStr.substring(2, valueStr.length() - 1));
            } else {
                ArrayList<Object> list = new ArrayList<>();

                // Each match emits the literal text between the previous match's end and its own
                // start only when that text is non-empty, so adjacent matches add no empty
                // strings. For "ab", a match, then "cd", the list is ["ab", node, "cd"].
                int lastExpressionEnd = 0;
                do {
                    MatchResult matchResult = matcher.toMatchResult();
                    int start = matchResult.start();
                    int end = matchResult.end();

                    if (start > lastExpressionEnd) {
                        list.add(valueStr.substring(lastExpressionEnd, start));
                    }
                    // As in the whole-string case, the first two characters and the last character
                    // of the match are dropped before parsing.
                    String expStr = valueStr.substring(start + 2, end - 1);
                    lastExpressionEnd = end;
                    ExpressionNode expression = ExpressionParser.parse(expStr);
                    list.add(expression);
                } while (matcher.find());

                if (lastExpressionEnd < valueStr.length()) {
                    list.add(valueStr.substring(lastExpressionEnd));
                }
                return list;
            }
        } else {
            return valueStr;
        }
    }
}
