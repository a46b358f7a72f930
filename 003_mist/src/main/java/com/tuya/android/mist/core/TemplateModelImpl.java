/*
 * Base class for parsed template models; it wraps a plain TemplateModel and registers itself as
 * that model's implementation. createTemplateModelImpl parses the template JSON and picks a
 * subclass by its layout key. It then runs parseTemplateConfig, which stores a copy of the
 * configuration and lets the subclass parse it. When the subclass reports that something was
 * added, the template is rewritten on a background thread with the resolver path recorded.
 * initJavaClass loads an optional resolver object from a stored file path, from embedded base64
 * bytes, or from the given class loader. Name, info, extras and equality all come from the wrapped
 * model.
 */
package com.tuya.android.mist.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.Template;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.core.bind.cfgattr.AttributeSet;
import com.tuya.android.mist.core.dex.DexInstance;
import com.tuya.android.mist.core.internal.MonitorUtils;
import com.tuya.android.mist.core.internal.TemplateSystem;
import com.tuya.android.mist.flex.MistTemplateModelImpl;
import com.tuya.android.mist.util.KbdLog;
import com.tuya.android.mist.util.KbdUtils;
import com.tuya.android.mist.util.ThreadPoolUtil;

import java.io.File;
import java.io.Serializable;
import java.util.IllegalFormatException;
import java.util.Map;

public abstract class TemplateModelImpl extends TemplateModel implements Serializable {

    private   static final long serialVersionUID = -431143460815022076L;
    /**
     * Config keys read by initJavaClass: resolver class name, embedded base64 content and saved
     * file path; KEY_DEX_PATH is also written back by the background rewrite.
     */
    public   static String KEY_CLASS_NAME  = "resolver";
    public   static String KEY_DEX_CONTENT = "resolver_content";
    public   static String KEY_DEX_PATH = "apk_path";

    private  static final String TYPE_BIRDNEST = "BirdNest";

    /**
     * 唯一值标识
     */
    public String blockUniqueKey;

    /**
     * Resolver object loaded by initJavaClass; getClassInstance exposes it and checkImplement
     * counts it.
     */
    protected Object classInstance;
    protected DexInstance dexInstance;
    protected Env mEnv;

    /**
     * The public-facing model; its name and info drive the cache id, the unique key and hashCode,
     * and its equals drives equals.
     */
    private  TemplateModel wrapped;


    /**
     * Copy of the parsed template JSON, shared with the wrapped model and the superclass field by
     * parseTemplateConfig.
     */
    private JSONObject templateConfig;

    /**
     *
     * 子模板数据,用于key-value的形式保存
     */
    protected Map<String, TemplateModel> subTempleModel;

    private boolean isExisting;
    private boolean isSubTemplate;
    private Map<String,String> monitorParams;
    private String templateCacheId;
    private String classname;
    /**
     * Path of the resolver file. initJavaClass sets it, and the background rewrite writes it into
     * the template JSON, for sub-templates as well.
     */
    private String apkPath;



    /**
     * Requires templateObj.data to be a JSON string; a parse error is rethrown as
     * IllegalArgumentException. A layout value that is a JSON object selects
     * MistTemplateModelImpl; otherwise the legacy layout key selects LegacyTemplateImpl, the only
     * branch that receives params. If neither matches, null is returned. Both branches run
     * parseTemplateConfig at once, with the wrapped model's info as the template JSON.
     */
    public static TemplateModelImpl createTemplateModelImpl(Env env, TemplateModel wrapped, Template templateObj, final Map<String,String> params) throws IllegalFormatException {
        TemplateModelImpl result = null;
        JSONObject templateJsonObject = null;
        try {
            templateJsonObject = JSON.parseObject((String) templateObj.data);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Error occur while parse JSONObject.", e);
        }
        if (templateJsonObject.containsKey("layout")) {
            Object layoutData = templateJsonObject.get("layout");
            if (layoutData instanceof JSONObject) {
                result = new MistTemplateModelImpl(env, wrapped);
                result.parseTemplateConfig(templateObj, templateJsonObject, wrapped.getInfo());
            }
        }

        if (result == null && templateJsonObject.containsKey(LegacyTemplateImpl.KEY_LAYOUT)) {
            result = new LegacyTemplateImpl(env, wrapped, params);
            result.parseTemplateConfig(templateObj, templateJsonObject, wrapped.getInfo());
        }

        return result;
    }

    protected TemplateModelImpl(Env env, TemplateModel wrapped) {
        this(env,wrapped,false,null);
    }


    /**
     * @param isSubTemplate 是子模板
     */
    protected TemplateModelImpl(Env env, TemplateModel wrapped, boolean isSubTemplate, Map<String,String> params) {
        // Links both directions: the wrapped model's implement and this object's own implement
        // field both point here, so either side reaches this instance.
        this.mEnv = env;
        this.wrapped = wrapped;
        this.wrapped.setImplement(this);
        implement = this;
        isExisting = false;
        this.monitorParams = params;
        this.isSubTemplate = isSubTemplate;

        // Cache id and unique key are derived from the wrapped name and info at construction and
        // are not recomputed later, though setBlockUniqueKey can replace the key.
        String templateId = this.wrapped.getName();
        String templateJson = this.wrapped.getInfo();
        this.templateCacheId = TemplateSystem.createCacheIdWithTemplate(templateId,templateJson);
        this.blockUniqueKey = KbdUtils.calculateKey(templateId + templateJson);
    }

    @Override
    public void setBlockUniqueKey(String blockUniqueKey) {
        this.blockUniqueKey = blockUniqueKey;
    }

    /**
     * Does nothing unless the config names a resolver class; the embedded content and stored path
     * are removed from the config whenever present. It first tries an existing file at the stored
     * path; if that load fails, it decodes and saves the embedded bytes. The class loader with no
     * path is tried only when there are no embedded bytes. It returns true only when new bytes
     * were saved and loaded, which signals that apkPath must be recorded. Every null load is
     * reported through checkClassInstance.
     */
    protected boolean initJavaClass(ClassLoader loader, Context appCtx) {
        if(templateConfig.containsKey(KEY_CLASS_NAME)) {
            classname = templateConfig.getString(KEY_CLASS_NAME);
            Object dex64 = templateConfig.remove(KEY_DEX_CONTENT);
            if(templateConfig.containsKey(KEY_DEX_PATH)) {
                apkPath = String.valueOf(templateConfig.remove(KEY_DEX_PATH));
                File f = new File(apkPath);
                if(f.exists()) {
                    classInstance = DexClassHelper.newResolverFromPath(apkPath, classname, loader);
                    if(checkClassInstance(classInstance)) {
                        return false;
                    }
                }
            }

            if(dex64 instanceof String) {
                byte[] bytes = Base64.decode((String) dex64, Base64.DEFAULT);
                apkPath = DexClassHelper.saveResolverFromBytes(appCtx, classname, bytes);
                classInstance = DexClassHelper.newResolverFromPath(apkPath, classname, loader);
                if(checkClassInstance(classInstance)) {
                    return true;
                }
            }else if(!TextUtils.isEmpty(classname)){  //依赖程序的类加载器
                classInstance = DexClassHelper.newResolverFromPath(null, classname, loader);
                if(checkClassInstance(classInstance)) {
                    return false;
                }
            }
        }
        return false;
    }

    public String getTemplateCacheId() {
        return templateCacheId;
    }

    protected abstract boolean parseTemplateConfigInternal(JSONObject configurationItem);


    public void parseTemplateConfig(final Template templateObj,final String templateJson) {
        // Convenience overload; templateObj.data must be a JSON string.
        final JSONObject templateJsonObject = JSON.parseObject((String) templateObj.data);
        parseTemplateConfig(templateObj, templateJsonObject, templateJson);
    }

    /**
     * 方法描述：在解析/编写模板文件后必须手动调用该模板以确保模板加载的正确性.
     * 在解析出模板配置成功后会执行异步{@link Runnable}用于将修改得到的最新的模板重新写入文件系统中.
     * @see {@link TemplateSystem#saveTemplate(Env, Template, String)}
     */
    public boolean parseTemplateConfig(final Template templateObj, final JSONObject templateJsonObject, final String templateJson) {
        // Stores a clone of the parsed object for the subclass to parse and shares it with the
        // wrapped model and the superclass field. The background rewrite is skipped for
        // sub-templates, whose paths their parent's rewrite records.
        this.templateConfig = (JSONObject)templateJsonObject.clone();
        this.wrapped.templateConfig = this.templateConfig;
        super.templateConfig = this.templateConfig;
        boolean append = parseTemplateConfigInternal( this.templateConfig);
        if(append && !isSubTemplate) {
            // The runnable edits the passed-in object, not the clone. It records apkPath and
            // copies each sub-template's non-empty apkPath into the matching entry under the
            // sub-template key. It then serializes the result into templateObj.data and saves it.
            // Since this runs later on a pool thread, templateObj.data changes after this method
            // has returned.
            ThreadPoolUtil.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    templateJsonObject.put(KEY_DEX_PATH, apkPath);
                    if(subTempleModel != null && !subTempleModel.isEmpty()) {
                        JSONObject sub = templateJsonObject.getJSONObject(LegacyTemplateImpl.KEY_SUB_TEMPLATE);
                        for (Map.Entry<String, TemplateModel> e : subTempleModel.entrySet()) {
                            TemplateModelImpl subModelImpl = (TemplateModelImpl)e.getValue();
                            if (!TextUtils.isEmpty(subModelImpl.apkPath)) {
                                JSONObject subModelObject = sub.getJSONObject(e.getKey());
                                subModelObject.put(TemplateModelImpl.KEY_DEX_PATH,subModelImpl.apkPath);
                            }
                        }
                    }
                    templateObj.data = JSON.toJSONString(templateJsonObject) ;
                    TemplateSystem.saveTemplate(mEnv, templateObj, templateJson);
                }
            });
        }
        return append;
    }


    public void destroy() {

    }

    /**
     * At this level there are no actions or variables, so MistViewBinder binds such a model from
     * content descriptions only.
     */
    public Map<String, AttributeSet> getActions() {
        return null;
    }

    public AttributeSet getVariables() {
        return null;
    }

    private boolean checkClassInstance(Object classInstance) {
        // Returns whether a resolver was created; a null resolver is reported as a failed dynamic
        // render with the template name and the monitor params.
        if(classInstance == null) {
            MonitorUtils.failedDynamicRender(this.wrapped.getName(), monitorParams,"create_resolver_fail");
            return false;
        }else {
            return true;
        }
    }

    public String getBundleName() {
        return mEnv.bundleName;
    }

    public String getPackageName() {
        return mEnv.packageName;
    }

    /**
     * Returns the same value as getInfo, the wrapped model's info.
     */
    public String getVersion() {
        return wrapped.getInfo();
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public String getInfo() {
        return wrapped.getInfo();
    }

    @Override
    public Object getExtraValue(String key) {
        return wrapped.getExtraValue(key);
    }

    @Override
    public Map<String, Object> getExtras() {
        return wrapped.getExtras();
    }

    @Override
    public Env getEnv() {
        return mEnv;
    }

    public boolean equalsUniqueKey(String uniqueKey) {
        // Null-tolerant comparison, in which two nulls count as equal.
        return TextUtils.equals(blockUniqueKey, uniqueKey);
    }

    @Override
    public int hashCode() {
        // Combines the wrapped model's name and info with the usual multiplier of 31; a null part
        // counts as 0.
        final int prime = 31;
        int result = 1;

        String templateId = this.wrapped.getName();
        String templateJson = this.wrapped.getInfo();
        result = prime * result + ((templateId == null) ? 0 : templateId.hashCode());
        result = prime * result + ((templateJson == null) ? 0 : templateJson.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the same concrete subclass and then defers to the wrapped models' equals,
        // treating two null wrapped models as equal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TemplateModelImpl other = (TemplateModelImpl) obj;
        if (this.wrapped == null) {
            if (other.wrapped != null) {
                return false;
            }
        } else if (!this.wrapped.equals(other.wrapped)) {
            return false;
        }
        return true;

    }

    @Override
    public <T> T getClassInstance(Class<T> clazz) {
        // Returns the resolver only when it is an instance of the requested type; otherwise,
        // including when none was loaded, it returns null.
        if(clazz.isInstance(classInstance)) {
            return clazz.cast(classInstance);
        }else {
            return null;
        }
    }

    public DexInstance getDexInstance() {
        return dexInstance;
    }

    public boolean isExisting() {
        return isExisting;
    }

    public static boolean isFromBirdNest(Env env) {
        // Reads templateType from the Env as a String and compares it with TYPE_BIRDNEST; a
        // missing value gives false.
        String templateType = (String) env.get("templateType");
        KbdLog.d("TemplateType >> " + templateType);
        return TYPE_BIRDNEST.equals(templateType);
    }

    public void setExisting(boolean exist) {
        isExisting = exist;
    }

    public  Map<String,String> obtainMonitorParams() {
        return monitorParams;
    }



    /**
     * At this level no layout bytes are kept: the getter always returns null and the setter
     * discards its argument.
     */
    public byte[] getLayoutBytes() {
        return null;
    }
    public void setLayoutBytes(byte[] layoutBytes) {
    }

    public boolean isAttachLayout() {
        return false;
    }


    @Override
    protected boolean checkImplement() {
        // Counts as implemented when layout bytes exist or a resolver was loaded; without an
        // overriding getLayoutBytes, only the resolver can make this true.
        return getLayoutBytes() != null || classInstance != null;
    }

    @Override
    public TemplateModel getSubTemplate(String viewId) {
        // Null when no sub-templates were parsed or none is registered for the id.
        return subTempleModel == null ? null : subTempleModel.get(viewId);
    }

    @Override
    public String getBlockUniqueKey() {
        return blockUniqueKey;
    }

    @Override
    public JSONObject getTemplateConfig() {
        // The clone stored by parseTemplateConfig, or null before that method runs.
        return templateConfig;
    }


}
