/*
 * Fetches template models through the configured resource provider, then checks each one against
 * locally stored templates to produce an overall status. downloadTemplatesStatus asks the provider
 * for "template" resources and reads the per-name status map that its callback filled.
 * checkLocalTemplates resolves each model through getTemplateObject, parses it with TemplateSystem
 * and, for an Activity context, appends it. The result is FAIL if any model could not be loaded,
 * UPDATE if at least one was added or updated, and EXIST otherwise, with monitoring events sent
 * along the way.
 */
package com.tuya.android.mist.core.internal;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.android.mist.api.Config;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.MistCore;
import com.tuya.android.mist.api.Template;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.api.TemplateStatus;
import com.tuya.android.mist.core.TemplateModelImpl;
import com.tuya.android.mist.util.KbdLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TemplateDownloader {

    public interface DownloadCallback {
        void callback(boolean isSuc, List<TemplateModel> modelList);
    }

    public static boolean downloadTemplates(Env env, List<TemplateModel> templateModels) {
        // Only FAIL counts as false; EXIST and UPDATE both count as success.
        return downloadTemplatesStatus(env, templateModels) != TemplateStatus.FAIL;
    }


    public static TemplateStatus downloadTemplatesStatus(Env env, List<TemplateModel> templateModels) {
        return downloadTemplatesStatus(null, env, templateModels);
    }

    public static TemplateStatus downloadTemplatesStatus(final Context context, final Env env, final List<TemplateModel> templateModels) {

        // A null or empty list needs nothing, so it reports EXIST without contacting the provider.
        if (templateModels == null || templateModels.isEmpty()) {
            return TemplateStatus.EXIST;
        }

        //先调用同步逻辑
        final Config.ResProvider resProvider = MistCore.getInstance().getConfig().getResProvider();
        Config.ResProvider.ResParam resParam = new Config.ResProvider.ResParam();
        resParam.value = templateModels;
        resParam.put("env", env);

        //回调中直接同步结果
        final Config.ResProvider.ResResult result = new Config.ResProvider.ResResult();
        resProvider.obtainRemote("template", resParam, new Config.ResProvider.Callback() {
            @Override
            public void onCallback(Config.ResProvider.ResResult res) {
                result.value = res.value;
                result.putAll(res);
            }
        }, false);
        // Stays null unless the callback ran before obtainRemote returned; checkLocalTemplates
        // then treats every model as EXIST.
        Map<String, TemplateStatus> mapRet = (Map<String, TemplateStatus>) result.value; //接下来统一使用 mapRet

        return checkLocalTemplates(context, env, templateModels, mapRet);
    }

    public static TemplateStatus checkLocalTemplates(Env env, List<TemplateModel> templateModels, Map<String, TemplateStatus> mapRet) {
        return checkLocalTemplates(null, env, templateModels, mapRet);
    }

    public static TemplateStatus checkLocalTemplates(Context context, Env env, List<TemplateModel> templateModels, Map<String, TemplateStatus> mapRet) {
        TemplateStatus status = TemplateStatus.EXIST;
        StringBuilder builder  = new StringBuilder();
        int updateCount = 0;
        TemplateModel model;
        for(int i = 0, s = templateModels.size(); i < s; ++i) {
            model = templateModels.get(i);

            Map<String, TemplateStatus> modelMapRet = mapRet;
            // With no status map, each model counts as existing, so getTemplateObject loads the
            // regular local template instead of the compatible fallback.
            if (mapRet == null) {
                modelMapRet = Collections.singletonMap(model.getName(), TemplateStatus.EXIST);
            }

            // The parsed info JSON goes on as a raw Map, which the monitoring calls merge into
            // their reports as extra fields.
            JSONObject jsonObject = JSON.parseObject(model.getInfo());

            TemplateResult templateResult = getTemplateObject(env, model, modelMapRet, (Map) jsonObject);
            if (templateResult != null && templateResult.template != null) {

                TemplateModelImpl impl = TemplateSystem.parseTemplateModelImpl(env, templateResult.template,
                        model, jsonObject);
                if (impl != null) {
                    impl.setExisting(true);
                    // A name missing from the map counts as EXIST; only ADD and UPDATE raise
                    // updateCount, which picks UPDATE or EXIST at the end.
                    TemplateStatus s2 = modelMapRet.containsKey(model.getName()) ? modelMapRet.get(model.getName()) : TemplateStatus.EXIST;
                    updateCount += (s2 == TemplateStatus.ADD || s2 == TemplateStatus.UPDATE) ? 1 : 0;
                    if (context instanceof Activity) {
                        // True when the download status was missing or FAIL, that is, when the
                        // template came from the local compatible fallback.
                        boolean appendCompat = (templateResult == null || templateResult.status == null || templateResult.status == TemplateStatus.FAIL);
                        TemplateSystem.getInstance().appendTemplateModelImpl(context, impl, appendCompat);
                    }
                } else {
                    // Failed names are joined with a trailing '#', as in "a#b#", and reported once
                    // after the loop.
                    builder.append(model.getName()).append("#");
                    status = TemplateStatus.FAIL;
                }
            } else {
                builder.append(model.getName()).append("#");
                status = TemplateStatus.FAIL;
            }
        }

        // A single failure makes the whole result FAIL; the loop still visits every model, so all
        // failed names are collected.
        if (status == TemplateStatus.FAIL) {
            MonitorUtils.failedDynamicPage(env, builder.toString());
        } else {
            status = updateCount > 0 ? TemplateStatus.UPDATE : TemplateStatus.EXIST;
        }

        return status;
    }

    static class TemplateResult {
        TemplateStatus status;
        Template template;
    }

    /**
     * 这里当失败的时候上报
     * @param model
     * @param mapRet
     * @return
     */
    private static TemplateResult getTemplateObject(Env env, TemplateModel model, Map<String, TemplateStatus> mapRet, Map<String, String> info) {
        String templateId = model.getName();
        // Same "MIST_DEF" fallback as MonitorUtils when env or bizCode is missing.
        String pageName = (env == null || TextUtils.isEmpty(env.bizCode)) ? "MIST_DEF" : env.bizCode;
        StringBuilder msg = new StringBuilder();
        msg.append("getTemplateObject() TemplateId: ").append(templateId);
        msg.append(" TemplateJson: ").append(model.getInfo());

        TemplateResult templateResult = new TemplateResult();

        // A missing status is handled like FAIL: the download failure is reported and the
        // compatible local template is used.
        templateResult.status = mapRet.get(templateId);
        if (null == templateResult.status || templateResult.status == TemplateStatus.FAIL) {
            msg.append(" Download status :FAIL");
            MonitorUtils.failedDynamicTemplateDownload(model.getName(), info, TemplateModelImpl.isFromBirdNest(env), pageName);
            // 这里失败后拿本地兼容版本，失败的就更新不了，但是要挺住, 所以这里拿本地即可
            templateResult.template = TemplateSystem.getLocalTemplateCompatible(env, model);
        } else {
            if (templateResult.status == TemplateStatus.ADD || templateResult.status == TemplateStatus.UPDATE){
                msg.append(" Download status :").append(mapRet.get(templateId));
                // ADD is reported with the state "add" and UPDATE with "update".
                MonitorUtils.successDynamicTemplate(model.getName(), templateResult.status == TemplateStatus.ADD, info, TemplateModelImpl.isFromBirdNest(env), pageName);
            } else if (mapRet.get(templateId) == TemplateStatus.EXIST) {
                msg.append(" Download status :EXIST");
            }
            // Any status other than FAIL or missing, including EXIST, loads the regular local
            // template.
            templateResult.template = TemplateSystem.getLocalTemplate(env, model);
        }

        // A null template here also reports failedDynamicTemplate, on top of any earlier
        // download-failure report.
        if (templateResult != null && templateResult.template != null) {
            msg.append(" version: ").append(templateResult.template.version);
            msg.append(" tplVersion: ").append(templateResult.template.engineVersion);
        } else {
            MonitorUtils.failedDynamicTemplate(model.getName(), info, TemplateModelImpl.isFromBirdNest(env), pageName);
        }

        KbdLog.d(msg.toString());

        return templateResult;
    }
}
