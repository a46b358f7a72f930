/*
 * Turns a view's binding JSON into a map of attribute values resolved against the data given at
 * construction. Strings starting with '$' are looked up through Expression, nested objects are
 * resolved the same way, and everything else is kept as parsed. parseContent must run before
 * getBindAttributeMap returns anything but an empty map, and each call replaces the previous
 * result.
 */
package com.tuya.android.mist.core.bind;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.android.mist.core.internal.Expression;
import com.tuya.android.mist.util.KbdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the binding a view's contentDescription holds: a JSON object of attributes, where a string
 * that starts with '$' is a path into the data ("$a.b[0]").
 */
public class XmlAttributeParser {
    private final Object data;
    private Map<String, Object> bindAttributeMap = new HashMap<>();

    public XmlAttributeParser(Object data) {
        this.data = data;
    }

    public void parseContent(String content) {
        try {
            bindAttributeMap = resolve(JSON.parseObject(content));
        } catch (Throwable t) {
            KbdLog.e("contentDescription is no binding: " + content, t);
            bindAttributeMap = new HashMap<>();
        }
    }

    public Map<String, Object> getBindAttributeMap() {
        return bindAttributeMap;
    }

    private Map<String, Object> resolve(JSONObject object) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String && ((String) value).startsWith("$")) {
                value = Expression.getValue(data, (String) value);
            } else if (value instanceof JSONObject) {
                value = resolve((JSONObject) value);
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }
}
