/*
 * Walks paths such as "$.items[0].name" into an object one segment at a time through
 * ValueResolverFactory, and evaluates expression strings with one shared JEval Evaluator, logging
 * and returning null on an EvaluationException.
 */
package com.tuya.android.mist.core.internal;

import android.text.TextUtils;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;
import com.tuya.android.mist.util.KbdLog;

import java.util.StringTokenizer;

public class Expression {

    private static final String DELIMITER = "$.[]";

    public static final Evaluator EVALUATOR = new Evaluator();

    // 按 $ . [ ] 分隔逐级取值
    public static Object getValue(Object context, String expression) {
        if (context == null || TextUtils.isEmpty(expression)) {
            return null;
        }

        Object current = context;
        // With returnDelims set, the separators come back as tokens; they are skipped below, so
        // "a[0]" resolves a, then 0.
        StringTokenizer st = new StringTokenizer(expression, DELIMITER, true);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            if (token.length() ==  1) {
                char c = token.charAt(0);
                if (DELIMITER.indexOf(c) >= 0) {
                    continue;
                }
            }

            current = ValueResolverFactory.getValue(current, token);

            // Stopping at the first missing segment keeps later lookups from getting a null
            // context; the result is then null.
            if (null == current) {
                break;
            }
        }

        return current;
    }

    // 使用 Evaluator 实现
    public static Object evaluate(String expression) {

        try {
            return EVALUATOR.evaluate(expression);
        } catch (EvaluationException e) {
            KbdLog.e("Expression.evaluate error", e);
        }

        return null;
    }
}
