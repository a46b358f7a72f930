/*
 * Reads text from raw resources, assets and files, lists asset directories, and writes bytes to a
 * file. Each reader hands its stream to readInputStream, which decodes it, closes it, and returns
 * null after logging any failure. listAssetsFiles keeps the last listing in static fields shared
 * by all callers.
 */
package com.tuya.android.mist.util;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * 文件读写工具类
 */
public class FileUtil {

    /**
     * 读取一个raw下面的资源文件
     */
    public static String readRaw(Resources resources, int resId) {
        // A missing resource id throws from openRawResource before readInputStream's try begins,
        // so that exception reaches the caller.
        return readInputStream(resources.openRawResource(resId));
    }

    /**
     * 读取一个asset目录下的文件
     */
    public static String readAssetFile(Resources resources, String file) {
        AssetManager am = resources.getAssets();
        InputStream is;
        try {
            is = am.open(file);
            // readInputStream closes is. A failure in open is logged and the method returns null.
            return readInputStream(is);
        } catch (Throwable e) {
            KbdLog.e("readAssetFile:" + e.getMessage());
        }
        return null;
    }

    /**
     * 读取一个文本文件
     */
    public static String readFile(String filePath) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            // readInputStream already closes fis, so the close in finally repeats it; closing an
            // already closed FileInputStream has no effect.
            return readInputStream(fis);
        } catch (Throwable t) {
            KbdLog.e("error occur while readFile:" + filePath, t);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable t) {
                    KbdLog.e("error occur while readFile then close File:" + filePath, t);
                }
            }
        }
        return null;
    }

    private static String assetsFileList[] = null;
    private static String assetsDirectory = null;

    /**
     * 列出assets文件夹下的文件
     */
    public static String[] listAssetsFiles(Resources resources, String directory) {

        // The last successful listing is cached with its directory, so a call for another
        // directory lists again. A failed or null listing is not cached, so the next call tries
        // again.
        if (assetsFileList == null || !directory.equals(assetsDirectory)) {
            assetsFileList = null;
            assetsDirectory = directory;
            AssetManager am = resources.getAssets();
            try {
                assetsFileList = am.list(directory);

                KbdLog.i("AssetsManager list " + directory + ", size=" + (assetsFileList != null ? assetsFileList.length : 0));

                if (assetsFileList != null) {
                    return assetsFileList;
                }
            } catch (Throwable e) {
                KbdLog.i("list assets files error:" + e.getMessage());
            }
        }
        // The cached array itself is returned, so a caller that changes its entries changes what
        // later calls for the same directory get.
        return assetsFileList;
    }

    /**
     * Decodes with the platform default charset, UTF-8 on Android, reading 1024 chars at a time. A
     * null stream makes the reader constructor throw, which is caught, so the result is null. Any
     * read error likewise returns null, never a partial string.
     */
    public static String readInputStream(InputStream is) {
        Reader r = null;
        try {
            r = new InputStreamReader(is);
            char[] buf = new char[1024];
            int size;
            StringBuilder sb = new StringBuilder();
            while ((size = r.read(buf)) != -1) {
                sb.append(buf, 0, size);
            }
            return sb.toString();
        } catch (Throwable t) {
            KbdLog.e("readInputStream", t);
        } finally {
            try {
                if (r != null)
                    r.close();
            } catch (IOException e) {
                KbdLog.e("readInputStream", e);
            }

            // Closing the reader already closes is; this second close covers the case where the
            // reader was never created.
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                KbdLog.e("readInputStream", e);
            }
        }
        return null;
    }

    public static boolean saveBytesToFile(String path, byte[] data) {
        FileOutputStream fos = null;
        File file = new File(path);
        // A missing parent directory makes createNewFile throw. That is only logged, the
        // FileOutputStream below then fails too, and the method returns false.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    return false;
                }
            } catch (Throwable t) {
                KbdLog.e("Error occur while create file:" + path, t);
            }
        }

        try {
            // FileOutputStream without append truncates an existing file, so data replaces its old
            // contents.
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();

            return true;
        } catch (Throwable t) {
            KbdLog.e("Error occur while write file to path:" + path, t);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    KbdLog.e("Error occur while close file output:" + path, e);
                }
            }
        }
    }
}
