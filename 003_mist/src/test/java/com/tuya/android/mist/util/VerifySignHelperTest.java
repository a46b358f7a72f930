/*
 * Checks that a resolver APK is accepted only when its signature matches the app's own. The test
 * makes the DER certificate the app's signature in Robolectric's package manager. It then loads
 * three APKs from the sign resources through DexClassHelper and reads only whether an
 * apk_verify_fail report was recorded.
 */
package com.tuya.android.mist.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.tuya.android.mist.MistTestHost;
import com.tuya.android.mist.core.DexClassHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The signature check that guards a template's resolver APK.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifySignHelperTest {

    @Test
    public void onlyAnApkSignedWithTheAppsCertificateIsLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MistTestHost host = new MistTestHost(app);
        byte[] cert = Files.readAllBytes(file("app-cert.der").toPath());
        // The app's package info now carries this certificate as its only signature, and each APK
        // is compared against it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(cert)};

        assertEquals("", verifyFailures(host, "app-signed.apk"));
        assertEquals("apk_verify_fail", verifyFailures(host, "unsigned.apk"));
        assertEquals("apk_verify_fail", verifyFailures(host, "other-signed.apk"));
    }

    /**
     * Clears reports before each load, so a failure reported for one APK cannot carry over to the
     * next. The loaded resolver itself is ignored.
     */
    private static String verifyFailures(MistTestHost host, String apk) {
        host.reports.clear();
        DexClassHelper.newResolverFromPathInternal(file(apk).getPath(), "com.example.Resolver",
                VerifySignHelperTest.class.getClassLoader());
        return host.reports.toString().contains("apk_verify_fail") ? "apk_verify_fail" : "";
    }

    private static File file(String name) {
        return new File(VerifySignHelperTest.class.getClassLoader().getResource("sign/" + name).getPath());
    }
}
