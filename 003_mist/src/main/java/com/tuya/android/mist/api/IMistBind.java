/*
 * Binding callback that receives a data map and names a template-JSON key.
 */
package com.tuya.android.mist.api;

import java.util.Map;

public interface IMistBind {
    String KEY_TPL_JSON = "_template_json";

    void onBind(Map<String, Object> data);
}
