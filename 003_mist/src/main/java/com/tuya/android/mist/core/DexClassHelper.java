/*
 * Stores resolver code bytes as an .apk file in the app's private storage and creates resolver
 * instances from such files through a DexClassLoader. saveResolverFromBytes writes the file and
 * returns its path. newResolverFromPath hands that path to newResolverFromPathInternal, which
 * verifies the file's signature, then either reuses a cached loader keyed by class name or builds
 * a new one. If nothing is produced, it falls back to a class from the parent loader. Failures are
 * logged and reported to the configured monitor, and a static map of loaders is shared by every
 * call.
 */
package com.tuya.android.mist.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.Toast;

import com.tuya.android.mist.api.IResolver;
import com.tuya.android.mist.api.MistCore;
import com.tuya.android.mist.util.KbdLog;
import com.tuya.android.mist.util.KbdUtils;
import com.tuya.android.mist.util.VerifySignHelper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class DexClassHelper {
    static final String FILE_DIR = "files";

    /**
     * Returns the absolute path of the written file, or null when a directory cannot be used or
     * the write fails; each failure is reported to the monitor before returning.
     */
    public static String saveResolverFromBytes(Context applicationCtx, String name, byte[] body) {
        // getDir creates the directory when it is absent; the checks below handle the case where
        // it still is not a usable directory.
        File baseDir = applicationCtx.getDir(BASE_DIR, Context.MODE_PRIVATE);

        if (null == baseDir || !baseDir.exists() || !baseDir.isDirectory()) {
            MistCore.getInstance().getConfig().getMonitor().monitor("click",
                    "UC-KB-20160812", "resolver", null,
                    "save_apk_fail_create_path", BASE_DIR);
            KbdLog.e("Error occur while save file : create '" + baseDir + "' fail.");
            return null;
        }

        File dexPathFileDir = new File(baseDir, FILE_DIR);
        if (!dexPathFileDir.exists() && !dexPathFileDir.mkdirs()) {
            MistCore.getInstance().getConfig().getMonitor().monitor("click",
                    "UC-KB-20160812", "resolver", null,
                    "save_apk_fail_create_path", FILE_DIR);
            KbdLog.e("Error occur while save file : create '" + dexPathFileDir + "' fail.");
            return null;
        }

        // Naming by System.nanoTime() gives each save its own name, such as 123456789.apk, instead
        // of overwriting an earlier file. Distinct paths matter because the loader cache reuses a
        // loader only for an equal path string.
        File file = new File(dexPathFileDir, System.nanoTime() + ".apk");

        String filePath = file.getAbsolutePath();
        FileOutputStream dexWriter = null;
        try {
            dexWriter = new FileOutputStream(file);
            dexWriter.write(body);
            dexWriter.flush();

            return file.getAbsolutePath();
        } catch (Throwable t) {
            MistCore.getInstance().getConfig().getMonitor().monitor("click",
                    "UC-KB-20160812", "resolver", null,
                    "save_apk_fail_write_content", filePath);
            KbdLog.e("Error occur while save file to path : '" + filePath + "' fail.", t);
            return null;
        } finally {
            // A close failure is logged and reported, but it does not change the path already
            // chosen as the return value.
            if (null != dexWriter) {
                try {
                    dexWriter.close();
                } catch (IOException e) {
                    KbdLog.e("Error occur while close file output : " + filePath, e);
                    MistCore.getInstance().getConfig().getMonitor().monitor("click", "UC-KB-20160812", "resolver", null,
                            "save_apk_fail_close_file", filePath);
                }
            }
        }
    }

    /**
     * Example: with an empty filepath, no file load happens, loadFailed stays false, and the
     * fallback runs without a warning. With a filepath whose load returns null, loadFailed is true
     * and the warning below appears even if the fallback succeeds.
     */
    public static Object newResolverFromPath(String filepath, final String className, ClassLoader parentClassLoader) {
        Object instance = null;
        boolean loadFailed = false;
        if (!TextUtils.isEmpty(filepath)) {
            instance = newResolverFromPathInternal(filepath, className, parentClassLoader);
        }
        if (null == instance) {
            loadFailed = !TextUtils.isEmpty(filepath);
            try {
                // The fallback loads className without its first three characters from the parent
                // loader; any failure here, including a name shorter than three characters, is
                // caught and leaves instance null.
                instance = createCompatInstance(parentClassLoader, className.substring(3));
            } catch (Throwable t) {
                KbdLog.e("Error occur while new instance of [" + className + "]" + filepath, t);
            }

            // Reported on every fallback, with success or fail as the outcome.
            MistCore.getInstance().getConfig().getMonitor().monitor("click", "UC-KB-20160812", "resolver", null,
                    "load_internal_class", instance != null ? "success" : "fail", className);
        }

        if (loadFailed) {
            // In debug mode the warning is a toast posted to the main looper, because a Toast
            // needs a thread with a Looper; otherwise it is only logged.
            if (MistCore.getInstance().isDebug()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Context context = MistCore.getInstance().getConfig().getClientInfoProvider().getApplicationContext();
                        SpannableStringBuilder builder =
                                new SpannableStringBuilder("注意!resolver加载失败或加载了apk中的生成产物:\n" + className + "\n请清理上述类所在bundle并重新打包(本toast仅在debug时展示)");
                        builder.setSpan(new ForegroundColorSpan(Color.BLACK), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        Toast noticeToast = Toast.makeText(context, builder, 10000);
                        noticeToast.setGravity(Gravity.CENTER, 0, 0);
                        noticeToast.getView().setBackgroundColor(Color.parseColor("#dddddd"));
                        int dpValue = KbdUtils.dp2Px(context, 10.0F);
                        noticeToast.getView().setPadding(dpValue, dpValue, dpValue, dpValue);

                        noticeToast.show();
                    }
                });
            } else {
                KbdLog.e("load resolver fail or the class which packed in apk was been loaded:" + className);
            }
        }

        return instance;
    }

    /**
     * Returns null when verification of the file's classes.dex fails, when the class cannot be
     * loaded, or when its no-arg construction fails.
     */
    public static Object newResolverFromPathInternal(String filepath, final String className, ClassLoader parentClassLoader) {
        Context cxt = MistCore.getInstance().getConfig().getClientInfoProvider().getApplicationContext();
        boolean verifyed = VerifySignHelper.verifyApk(cxt, filepath, "classes.dex");
        if (!verifyed) {
            KbdLog.e("apk verify fail. apkFile:" + filepath);
            MistCore.getInstance().getConfig().getMonitor().monitor("click", "UC-KB-20160812", "resolver", null,
                    "apk_verify_fail", className, filepath);
            return null;
        }

        // A cached loader for a different path is evicted, and a cached loader that throws is
        // evicted too; both cases fall through to building a fresh loader below.
        if (sCachedClassLoader.containsKey(className)) {
            MistClassLoader classLoader = sCachedClassLoader.get(className);
            if (classLoader.filepath.equals(filepath)) { // 路径相同则复用缓存的 ClassLoader
                try {
                    return createCompatInstance(classLoader, className);
                } catch (Throwable t) {
                    KbdLog.e("Error occur while load class [" + className + "] from cache path:" + filepath, t);
                    sCachedClassLoader.remove(className);
                }
            } else {
                sCachedClassLoader.remove(className);
            }
        }
        // dex_dir is the file's directory with its trailing separator, so a/files/1.apk gives
        // a/files/. Optimized output goes to its opt/ subfolder, and dex_dir is passed as the
        // library search path.
        String dex_dir = filepath.substring(0, filepath.lastIndexOf(File.separator) + 1);
        String target_dexFile_dir = dex_dir + "opt/";
        File optDir = new File(target_dexFile_dir);
        if (!optDir.exists()) {
            optDir.mkdirs();
        }

        try {
            MistClassLoader dexLoader = new MistClassLoader(filepath, target_dexFile_dir, dex_dir, parentClassLoader);
            Object newInstance = createCompatInstance(dexLoader, className);
            // Only a loader that actually produced an instance is cached.
            if (null == newInstance) {
                return null;
            }
            sCachedClassLoader.put(className, dexLoader);
            return newInstance;
        } catch (Throwable t) {
            KbdLog.e("Error occur while load class [" + className + "] from path:" + filepath, t);
            MistCore.getInstance().getConfig().getMonitor().monitor("click", "UC-KB-20160812", "resolver", null,
                    "class_not_found");
        }
        return null;
    }

    static Object createCompatInstance(ClassLoader loader, String className) throws Throwable {
        // Class.forName with initialize set to true runs static initializers. A failure to find or
        // initialize the class propagates to the caller, while a constructor failure is logged and
        // turns into null.
        Class<?> c = Class.forName(className, true, loader);
        try {
            return c.newInstance();
        } catch (Throwable t) {
            KbdLog.e("Error occur while create instance of class[" + className + "].", t);
            return null;
        }
    }


    /**
     * Maps a class name to the loader that last produced it; entries leave only through a path
     * change or a failed load from the cache.
     */
    static HashMap<String, MistClassLoader> sCachedClassLoader = new HashMap<>();

    static final String BASE_DIR = "tuya";

    static class CompactHolder extends IResolver.ResolverHolder {
        Object wrapper;

        CompactHolder(Object holder) {
            wrapper = holder;
        }
    }

    /**
     * Keeps the dex path it was built from, so the cache can check whether a cached loader matches
     * the requested file.
     */
    static class MistClassLoader extends DexClassLoader {
        String filepath;

        MistClassLoader(String dexPath, String optimizedDirectory, String libraryPath, ClassLoader parent) {
            super(dexPath, optimizedDirectory, libraryPath, parent);
            filepath = dexPath;
        }
    }
}
