/*
 * Env is a HashMap that also carries package, bundle and biz identifiers and two optional
 * listeners. Its onBind, onClick and onExecuteUrl methods take a MistNode and pass node.getView()
 * to the matching listener. When that listener is unset, they do nothing or return false.
 */
package com.tuya.android.mist.api;

import android.view.View;

import com.tuya.android.mist.core.MistNode;
import com.tuya.android.mist.flex.ItemController;

import java.util.HashMap;
import java.util.Map;

public class Env extends HashMap {

    public String packageName;
    public String bundleName;
    public String bizCode;

    public TemplateViewActionListener templateViewActionListener;
    public OnViewAttrBindListener onViewAttrBindListener;

    public interface TemplateViewActionListener {

        /**
         * 视图点击触发回调
         *
         * @param event 视图
         * @param data  一级数据
         * @param view  视图本身数据
         */
        void onClick(View event, Map<String, Object> data, Map view);

        /*
         * 自定义url事件触发回调
         */
        boolean onExecuteUrl(String url, Map view);
    }

    public interface OnViewAttrBindListener {

        /**
         * 数据绑定后，视图属性被赋值后的回调
         *
         * @param path  模板路径
         * @param view  视图
         * @param data  一级数据
         * @param extra 视图本身数据
         */
        void onBind(String path, View view, Map<String, Object> data, Map extra);
    }

    /**
     * Unlike the other listener calls, the path argument is passed on, and the node is
     * dereferenced only when a listener is set.
     */
    public void onBind(String path, MistNode node, Map<String, Object> param, Map view) {
        if (onViewAttrBindListener != null) {
            onViewAttrBindListener.onBind(path, node.getView(), param, view);
        }
    }

    public void onClick(MistNode node, Map<String, Object> param, Map view) {
        if (templateViewActionListener != null) {
            templateViewActionListener.onClick(node.getView(), param, view);
        }
    }

    /**
     * The node argument is not used. The result is the listener's boolean, or false when no action
     * listener is set.
     */
    public boolean onExecuteUrl(MistNode node, String url, Map view) {
        if (templateViewActionListener != null) {
            return templateViewActionListener.onExecuteUrl(url, view);
        }
        return false;
    }

    /**
     * By default this returns false for every attribute name; subclasses may override it.
     */
    public boolean filterExtraAttribute(String attributeName) {
        return false;
    }

    /**
     * The default controller type is the base ItemController class itself.
     */
    public Class<? extends ItemController> getItemControllerClass() {
        return ItemController.class;
    }

    /**
     * HashMap.clone is shallow. The copy shares its map values, identifier strings and listener
     * objects with this instance.
     */
    @Override
    public Env clone() {
        return (Env) super.clone();
    }
}
