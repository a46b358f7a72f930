/*
 * Converts fastjson data into a template tree: objects become TemplateObject, arrays become
 * TemplateObjectArray, strings are scanned for expressions, and other values pass through
 * unchanged. Children are parsed before they are put or added, so each container's expression flag
 * already reflects its whole subtree.
 */
package com.tuya.android.mist.flex.template;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.android.mist.core.expression.ExpressionNode;
import com.tuya.android.mist.core.expression.ExpressionParser;
import com.tuya.android.mist.core.expression.HybirdExpressionStringNode;
import com.tuya.android.mist.core.expression.regex.ExpressionRegex;

import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public class TemplateParser {

    /**
     * A null or empty object yields null. Otherwise the cast holds, because a JSONObject always
     * parses to a TemplateObject.
     */
    public TemplateObject parse(JSONObject jsonObject, TemplateElement rootTemplate, boolean isRoot) {
        if (null != jsonObject && !jsonObject.isEmpty()) {
            return (TemplateObject) parseTemplateElement(jsonObject);
        }
        return null;
    }

    public Object parseTemplateElement(Object object) {
        if (object instanceof String) {
            return parseExpression((String) object);
        } else if (object instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) object;

            TemplateObjectArray templateObjectArray = new TemplateObjectArray();
            for (Object value : jsonArray) {
                templateObjectArray.add(parseTemplateElement(value));
            }

            return templateObjectArray;
        } else if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            TemplateObject node = new TemplateObject();
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                node.put(entry.getKey(), parseTemplateElement(entry.getValue()));
            }
            return node;
        } else {
            return object;
        }
    }

    /**
     * 解析表达式
     */
    Object parseExpression(String string) {
        Matcher matcher = ExpressionRegex.getInstance().regex.matcher(string);
        // Text with no expression stays a plain String.
        if (!matcher.find()) {
            return string;
        } else if (matcher.start() == 0 && matcher.end() == string.length()) {
            //整个表达式，去掉首尾的两个前缀字符和一个后缀字符
            return ExpressionParser.parse(string.substring(2, string.length() - 1));
        } else {
            //混合表达式
            HybirdExpressionStringNode ret = new HybirdExpressionStringNode();
            // lastEnd is where the previous match ended. For a 20-character string with matches at
            // [2,8) and [12,18), the node gets text [0,2), an expression, text [8,12), an
            // expression, then text [18,20).
            int lastEnd = 0;
            // A do-while is used because find already succeeded above, and the first pass must
            // consume that match before searching again.
            do {
                MatchResult mr = matcher.toMatchResult();
                int start = mr.start();
                int end = mr.end();

                if (start > lastEnd) {
                    ret.appendStringSection(string.substring(lastEnd, start));
                }

                String realExpression = string.substring(start + 2, end - 1);
                lastEnd = end;

                ExpressionNode element = ExpressionParser.parse(realExpression);
                ret.appendExpresionNode(element);
            } while (matcher.find());

            if (lastEnd < string.length()) {
                ret.appendStringSection(string.substring(lastEnd));
            }

            return ret;
        }
    }
}
