/*
 * Applies a template's bindings to an inflated view tree through a shared singleton. A bind call
 * first evaluates the model's variables against the input data and merges them with that data.
 * When the model defines actions, it also builds an expression context from the merged data.
 * recursionBind then walks the MistNode tree depth first, taking each node's attributes from its
 * content description plus the action for its tag, and hands them to the binder picked by
 * MistNode.findAttributeBind. The attribute keys afterChildBind and noneNeedBindChild decide
 * whether a node is bound before or after its children and whether its children are visited at
 * all.
 */
package com.tuya.android.mist.core;

import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.TemplateContext;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.core.accessibility.TemplateAccessibilityHelper;
import com.tuya.android.mist.core.bind.XmlAttributeParser;
import com.tuya.android.mist.core.bind.cfgattr.AttributeSet;
import com.tuya.android.mist.core.bind.viewbind.IAttributesBind;
import com.tuya.android.mist.core.expression.ExpressionContext;
import com.tuya.android.mist.util.KbdLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class MistViewBinder {

    public static final char R_START_CHAR_PREFIX = '@';
    public static final char R_THIRD_BUNDLE_CHAR_PREFIX = ':';

    static MistViewBinder sInstance;

    /**
     * Creates the instance on first use under the class lock, so concurrent first calls still
     * share one object.
     */
    public static MistViewBinder from() {
        synchronized (MistViewBinder.class) {
            if (sInstance == null) {
                sInstance = new MistViewBinder();
            }
        }
        return sInstance;
    }

    /**
     * Prefers the Env held by the actor's template implementation, which must be a
     * TemplateModelImpl, and otherwise uses a fresh Env. The package name is written only when the
     * Env has none. Because getEnv returns the model's own Env object, this also fills the name in
     * on the model for later calls.
     */
    public static Env obtainEnvFromActor(Actor actor, String packageName) {
        Env resEnv = actor != null && actor.getTemplate() != null ?
                ((TemplateModelImpl) actor.getTemplate().getImplement()).getEnv() : new Env();
        if (TextUtils.isEmpty(resEnv.packageName)) {
            resEnv.packageName = packageName;
        }
        return resEnv;
    }

    static TemplateModel obtainTemplateModelFromActor(Actor actor) {
        // A null actor gives a null model, which makes bind skip variables and actions entirely.
        return actor != null ? actor.getTemplate() : null;
    }


    /**
     * 方法描述：
     *
     * @param view 模板View对象
     * @param data 展示数据内容
     * @param actor 参与该模板展示流程的必要装配环境.
     */
    @Deprecated
    public void bind(View view, Object data, Actor actor) {
        // Delegates with a fixed default package name, which is used only if the actor's Env has
        // none.
        bind("com.tuya.smart", view, data, actor);
    }

    /**
     * 方法描述：
     * @param packageName 包名
     * @param view 模板View对象
     * @param data 展示数据内容
     * @param actor 参与该模板展示流程的必要装配环境.
     */
    @Deprecated
    public void bind(String packageName, View view, Object data, Actor actor) {
        Env resEnv = obtainEnvFromActor(actor, packageName);
        bind(resEnv, obtainTemplateModelFromActor(actor), data, view, actor);
    }

    /**
     * How the data is prepared depends on the model. With variables, each one is computed against
     * the raw data, and the raw data is then merged on top, so a raw key wins: variables
     * {title:"A"} and data {id:1,title:"B"} give {title:"B",id:1}. With actions, that merged data
     * also seeds an expression context that recursionBind evaluates for each tagged node. Without
     * actions no context is passed, so only content-description attributes apply. A null model
     * binds the raw data directly.
     */
    public void bind(Env resEnv, TemplateModel model, Object data, View view, Actor actor) {
        if (model != null) {
            ExpressionContext expContext = null;
            JSONObject computedData = null;
            TemplateModelImpl modelImpl = (TemplateModelImpl) model.getImplement();
            if (modelImpl.getVariables() != null) {
                expContext = createExpressionContext(data);
                computedData = new JSONObject();
                Map<String, Object> evaluatedObject = modelImpl.getVariables().compute(expContext);
                computedData.putAll(evaluatedObject);
            }

            if (modelImpl.getActions() != null) {
                if (computedData != null) {
                    // The merge reuses computedData as its result object.
                    data = createComputedData(data, computedData);
                }
                // Rebuilt from the merged data so actions can see computed variables as well as
                // raw fields; the earlier context saw only raw data.
                expContext = createExpressionContext(data);
                recursionBind(resEnv, new TemplateContext(resEnv, model, data, view),
                        MistNode.from(view), expContext, actor);
            } else {
                if (computedData != null) {
                    computedData = createComputedData(data, computedData);
                    recursionBind(resEnv, new TemplateContext(resEnv, model, computedData, view),
                            MistNode.from(view), null, actor);
                } else {
                    recursionBind(resEnv, new TemplateContext(resEnv, model, data, view),
                            MistNode.from(view), null, actor);
                }
            }
        } else {
            recursionBind(resEnv, new TemplateContext(resEnv, model, data, view),
                    MistNode.from(view), null, actor);
        }
    }

    /**
     * Same flow as the View overload, but starts from an existing node and stores that node in the
     * TemplateContext instead of a view.
     */
    public void bind(Env resEnv, TemplateModel model, Object data, MistNode node, Actor actor) {
        if (model != null) {
            ExpressionContext expContext = null;
            JSONObject computedData = null;
            TemplateModelImpl modelImpl = (TemplateModelImpl) model.getImplement();
            if (modelImpl.getVariables() != null) {
                expContext = createExpressionContext(data);
                computedData = new JSONObject();
                Map<String, Object> evaluatedObject = modelImpl.getVariables().compute(expContext);
                computedData.putAll(evaluatedObject);
            }

            if (modelImpl.getActions() != null) {
                if (computedData != null) {
                    data = createComputedData(data, computedData);
                }
                expContext = createExpressionContext(data);
                recursionBind(resEnv, new TemplateContext(resEnv, model, data, node),
                        node, expContext, actor);
            } else {
                if (computedData != null) {
                    computedData = createComputedData(data, computedData);
                    recursionBind(resEnv, new TemplateContext(resEnv, model, computedData, node),
                            node, null, actor);
                } else {
                    recursionBind(resEnv, new TemplateContext(resEnv, model, data, node),
                            node, null, actor);
                }
            }
        } else {
            recursionBind(resEnv, new TemplateContext(resEnv, model, data, node),
                    node, null, actor);
        }
    }

    @Deprecated
    public void bind(Env resEnv, View view, Object data, Actor actor) {
        bind(resEnv, obtainTemplateModelFromActor(actor), data, view, actor);
    }

    private static void recursionBind(Env resEnv, TemplateContext tplCtx, MistNode holder,
                                      ExpressionContext expContext, Actor actor) {
        // The node's attributes come from its content description, parsed against the context
        // data. When an expression context exists and the model is loaded, the action keyed by the
        // node's tag is evaluated and added, overriding description attributes of the same name.
        // The same tplCtx and expContext are shared by the whole subtree.
        CharSequence desc = holder.getContentDescription();
        Map<String, Object> attributeMap = null;
        if ((desc != null && desc.length() > 0)) {
            XmlAttributeParser parser = new XmlAttributeParser(tplCtx.data);
            parser.parseContent(desc.toString());
            attributeMap = parser.getBindAttributeMap();
        } else {
            attributeMap = new HashMap<String, Object>();
        }
        if (expContext != null && tplCtx.model.isLoaded()) {
            TemplateModelImpl modelImpl = (TemplateModelImpl) tplCtx.model.getImplement();
            Map<String, AttributeSet> actions = modelImpl.getActions();
            Object tag = holder.getTag();
            if (tag != null && actions.containsKey(tag)) {
                AttributeSet attrSet = actions.get(tag);
                Map<String, Object> evaluatedMap = attrSet.compute(expContext);
                attributeMap.putAll(evaluatedMap);
            }
        }
        if (!attributeMap.isEmpty()) {
            // Binds before the children unless afterChildBind is set. When noneNeedBindChild is
            // present it binds here even if afterChildBind is also set, so that node is bound
            // exactly once and its children are never visited.
            if (!attributeMap.containsKey("afterChildBind") || attributeMap.containsKey("noneNeedBindChild")) {
                bindData(resEnv, tplCtx, holder, attributeMap, actor);
            }

            if (attributeMap.containsKey("noneNeedBindChild")) {
                return;
            }
        }
        //set childs
        final int childCount = holder.getChildCount();
        // Children of ViewPager, ListView and GridView are not visited, nor are those of
        // non-container views, whose child count is zero.
        if (childCount > 0 && holder.isNeedBindChild()) {
            for (int idx = 0; idx < childCount; ++idx) {
                MistNode c = holder.getChildAt(idx);
                recursionBind(resEnv, tplCtx, c, expContext, actor);
            }
        }

        // Reached only when noneNeedBindChild is absent, so a node marked afterChildBind is bound
        // once, after all its descendants.
        if (!attributeMap.isEmpty() && attributeMap.containsKey("afterChildBind")) {
            bindData(resEnv, tplCtx, holder, attributeMap, actor);
        }
    }

    /**
     * Flattens the data into variables. A Map contributes its entries; any other object
     * contributes its public fields, including static and inherited ones, and fields that cannot
     * be read are logged and skipped. The whole object is also available as _data_. The data must
     * be non-null, since getClass is called on any value that is not a Map.
     */
    private static ExpressionContext createExpressionContext(Object data) {
        ExpressionContext result = new ExpressionContext();
        if (data instanceof Map) {
            result.pushVariables((Map) data);
        } else {
            Class<?> dataClazz = data.getClass();
            Field[] fields = dataClazz.getFields();
            for (Field f : fields) {
                try {
                    result.pushVariableWithKey(f.getName(), f.get(data));
                } catch (IllegalAccessException e) {
                    KbdLog.e("Error occur while put variable from Object");
                }
            }
        }
        result.pushVariableWithKey("_data_", data);
        return result;
    }


    /**
     * Copies the raw data into compuData, which must be a JSONObject, and returns that same
     * object; raw values overwrite computed ones with equal keys. Unlike createExpressionContext,
     * static fields are skipped, and any failure reading a field is logged and that field omitted.
     * A null compuData starts from an empty object.
     */
    private static JSONObject createComputedData(Object rawdata, Map<String, Object> compuData) {
        JSONObject result = null;
        if (compuData == null) {
            result = new JSONObject();
        } else {
            result = (JSONObject) compuData;
        }

        if (rawdata instanceof Map) {
            result.putAll((Map<String, Object>) rawdata);
        } else {
            Class<?> dataClazz = rawdata.getClass();
            Field[] fields = dataClazz.getFields();
            for (Field f : fields) {
                int mod = f.getModifiers();
                if (Modifier.isPublic(mod) && !Modifier.isStatic(mod)) {
                    try {
                        result.put(f.getName(), f.get(rawdata));
                    } catch (Throwable e) {
                        KbdLog.e("Error occur while put values for field : " + f.getName());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Applies the attributes through the type-specific binder, then installs the template
     * accessibility delegate on the node.
     */
    private static void bindData(Env resEnv, TemplateContext tplCtx, MistNode holder, Map<String, Object> attributeMap, Actor actor) {
        IAttributesBind attrBind = holder.findAttributeBind();

        if (null != attrBind) {
            attrBind.onBindData(resEnv, tplCtx, holder, attributeMap, actor);

            TemplateAccessibilityHelper.setViewAccessibilityDelegate(holder);
        } else {
            KbdLog.d("bindData:IAttributesBind is null");
        }
    }

}
