/*
 * Reports page and template outcomes to the monitor from MistCore's config, building a parameter
 * map for each event. Failures go out as "mtBizResport" events under "BIZ_O2O" with the page name
 * or template id as the last argument, while template download failures and successes go out as
 * "behavior" events. Whether an env is marked as the BirdNest template type chooses between the
 * plain event names and those ending in "_Qp".
 */
package com.tuya.android.mist.core.internal;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.MistCore;
import com.tuya.android.mist.util.KbdLog;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtils {
    /**
     * Env key whose value "BirdNest" marks the page as that template type; any other or missing
     * value selects the "_Qp" event names.
     */
    private static final String KEY_TYPE = "templateType";
    private static final String KEY_TYPE_BIRDNEST = "BirdNest";

    public static void failedDynamicPageRpc(String pageName) {
        // Always uses the plain page event name with msg "none_blocks", without looking at any
        // env.
        ArrayMap params = new ArrayMap<String, String>();
        params.put("msg", "none_blocks");

        MistCore
            .getInstance()
            .getConfig()
            .getMonitor()
            .monitor("mtBizResport", "BIZ_O2O", "O2O_Dynamic_Page", params, pageName);
    }

    public static void failedDynamicPage(Env env, String failTemplateStr) {
        // A null env or empty bizCode falls back to the page name "MIST_DEF".
        String pageName = (env == null || TextUtils.isEmpty(env.bizCode)) ? "MIST_DEF" : env.bizCode;
        boolean fromBirdNest = (env != null && KEY_TYPE_BIRDNEST.equals(env.get(KEY_TYPE)));

        ArrayMap params = new ArrayMap<String, String>();
        // TemplateDownloader passes the failed template names joined by '#'; when the string is
        // empty, no failIds key is sent.
        if (!TextUtils.isEmpty(failTemplateStr)) {
            params.put("failIds", failTemplateStr);
        }

        MistCore
            .getInstance()
            .getConfig()
            .getMonitor()
            .monitor("mtBizResport", "BIZ_O2O", fromBirdNest ? "O2O_Dynamic_Page" : "O2O_Dynamic_Page_Qp" , params, pageName);
    }

    public static void failedDynamicTemplate(String templateId, Map<String, String> templateInfoJson,
                                      boolean fromBirdNest, String pageName) {

        ArrayMap params = new ArrayMap<String, String>();

        // pageName goes in first, so a "pageName" key inside templateInfoJson overwrites it.
        params.put("pageName", pageName);
        if (templateInfoJson != null) {
            params.putAll(templateInfoJson);
        }

        MistCore
            .getInstance()
            .getConfig()
            .getMonitor()
            .monitor("mtBizResport", "BIZ_O2O", fromBirdNest ? "O2O_Dynamic_Template" : "O2O_Dynamic_Template_Qp", params, templateId);
    }

    public static void failedDynamicTemplateDownload(String templateId, Map<String, String> templateInfoJson,
                                      boolean fromBirdNest, String pageName) {

        if (TextUtils.isEmpty(pageName)) {
            return;
        }

        Map<String, String> reportMap = new HashMap<>();
        // templateInfoJson is merged after these two, so its keys win over pageName and
        // templateId.
        reportMap.put("pageName", pageName);
        reportMap.put("templateId", templateId);

        if (templateInfoJson != null) {
            reportMap.putAll(templateInfoJson);
        }
        String templateFailureId = fromBirdNest ? "O2O_Dynamic_Template_Failure" : "O2O_Dynamic_Template_Failure_Qp";
        MistCore
            .getInstance()
            .getConfig()
            .getMonitor()
            .monitor("behavior", templateFailureId, null, reportMap);
    }

    /**
     * failedDynamicRender has the same shape; the two differ only in the event name and in which
     * values they log.
     */
    public static void failedDynamicParse(String templateId, Map<String, String> templateInfoJson, String msg) {
        ArrayMap params = new ArrayMap<String, String>();
        if (templateInfoJson != null) {
            params.putAll(templateInfoJson);
        }

        // msg is put after the merge, so it replaces any msg from templateInfoJson.
        params.put("msg", msg);

        MistCore
                .getInstance()
                .getConfig()
                .getMonitor()
                .monitor("mtBizResport", "BIZ_O2O", "O2O_Dynamic_Parse", params, templateId);

        KbdLog.w("failedDynamicParse, templateId: " + templateId + " msg: " + msg);
    }

    public static void failedDynamicRender(String templateId, Map<String, String> templateInfoJson, String msg) {
        ArrayMap params = new ArrayMap<String, String>();
        if (templateInfoJson != null) {
            params.putAll(templateInfoJson);
        }

        params.put("msg", msg);

        MistCore
                .getInstance()
                .getConfig()
                .getMonitor()
                .monitor("mtBizResport", "BIZ_O2O", "O2O_Dynamic_Render", params, templateId);

        KbdLog.w("failedDynamicRender, templateId: " + templateId);
    }

    public static void successDynamicPage(Env env) {
        String pageName = (env == null || TextUtils.isEmpty(env.bizCode)) ? "MIST_DEF" : env.bizCode;
        boolean fromBirdNest = (env != null && KEY_TYPE_BIRDNEST.equals(env.get(KEY_TYPE)));

        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("pageName", pageName);

        String pageSuccessId = fromBirdNest ? "O2O_Dynamic_Page" : "O2O_Dynamic_Page_Qp";
        MistCore
                .getInstance()
                .getConfig()
                .getMonitor()
                .monitor("behavior", pageSuccessId, null, reportMap);
    }

    public static void successDynamicTemplate(String templateId, boolean isAdd,
                                       Map<String, String> templateInfoJson, boolean fromBirdNest, String pageName) {
        Map<String, String> reportMap = new HashMap<>();
        if (templateInfoJson != null && !templateInfoJson.isEmpty()) {
            reportMap.putAll(templateInfoJson);
        }
        if (TextUtils.isEmpty(pageName)) {
            return;
        }

        reportMap.put("pageName", pageName);

        String state = isAdd ? "add" : "update";

        // The sent map carries pageName, templateId and state ("add" or "update"), with
        // templateInfoJson merged last so its keys override these.
        Map<String, String> map = new HashMap<>();
        map.put("pageName", pageName);
        map.put("templateId", templateId);
        map.put("state", state);
        if (templateInfoJson != null) {
            map.putAll(templateInfoJson);
        }

        String templateSuccessId = fromBirdNest ? "O2O_Dynamic_Template" : "O2O_Dynamic_Template_Qp";

        MistCore.getInstance().getConfig().getMonitor().monitor("behavior", templateSuccessId, null, map);
    }
}
