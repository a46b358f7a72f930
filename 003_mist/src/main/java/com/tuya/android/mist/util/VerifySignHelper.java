/*
 * Checks that an archive entry carries a certificate byte-equal to one of the host app's
 * signatures. The entry is read to the end first, because the jar reader verifies it and exposes
 * its certificates only after that. Any failure gives false.
 */
package com.tuya.android.mist.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that an archive entry is signed by a certificate the host app itself is signed with.
 */
public class VerifySignHelper {

    public static boolean verifyApk(Context context, String apkPath, String entryName) {
        // The second argument turns on signature verification, and try-with-resources closes the
        // jar.
        try (JarFile jar = new JarFile(apkPath, true)) {
            JarEntry entry = jar.getJarEntry(entryName);
            if (entry == null) {
                return false;
            }
            // The certificates are known only once the entry has been read through.
            byte[] buffer = new byte[8192];
            try (InputStream is = jar.getInputStream(entry)) {
                // The entry is read to the end. An entry whose content fails verification throws
                // here, and that ends in false.
                while (is.read(buffer) != -1) {
                }
            }
            Certificate[] certs = entry.getCertificates();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // An unsigned entry or a missing signature list gives false.
            if (certs == null || info.signatures == null) {
                return false;
            }
            for (Certificate cert : certs) {
                byte[] encoded = cert.getEncoded();
                for (Signature signature : info.signatures) {
                    // A single match among all pairs is enough.
                    if (Arrays.equals(encoded, signature.toByteArray())) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            KbdLog.e("verifyApk fail: " + apkPath, t);
        }
        return false;
    }
}
