package com.tuya.android.mist.api;

import android.view.View;

public interface IResolver {
    /**
     * @param data 当前数据
     * @return 预处理的成果
     */
    ResolverHolder prepare(View targetView, Object data);

    /**
     * @param tplCtx 模板执行上下文
     * @param holder 预处理的成果
     */
    boolean resolve(TemplateContext tplCtx, ResolverHolder holder);


    /**
     * Carries prepare's result into resolve; data is package-private, so only this package reads
     * it.
     */
    class ResolverHolder {
        Object data;
    }
}
