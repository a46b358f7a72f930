/*
 * Checks the three outcomes of TemplateDownloader.downloadTemplatesStatus: UPDATE when served
 * content loads, FAIL when there is no copy anywhere, and EXIST when an older saved copy is kept.
 * Each test reads the model's loaded state after the call.
 */
package com.tuya.android.mist.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tuya.android.mist.MistTestHost;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.api.TemplateStatus;
import com.tuya.android.mist.core.LegacyTemplateImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TemplateDownloaderTest {
    private MistTestHost host;
    private String card;

    @Before
    public void setUp() {
        host = new MistTestHost(RuntimeEnvironment.getApplication());
        card = MistTestHost.resource("templates/card.json");
    }

    @Test
    public void aDownloadedTemplateIsSavedAndLoaded() {
        // Served and requested versions match, so the template is fetched, saved and loaded as a
        // LegacyTemplateImpl.
        host.serve("card", "{\"version\":\"1\"}", card);
        TemplateModel model = new TemplateModel("card", "{\"version\":\"1\"}", null);

        assertEquals(TemplateStatus.UPDATE, TemplateDownloader.downloadTemplatesStatus(new Env(), Collections.singletonList(model)));
        assertTrue(model.isLoaded());
        assertTrue(model.getImplement() instanceof LegacyTemplateImpl);
    }

    @Test
    public void aTemplateThatIsNowhereFails() {
        // Nothing is served or saved under missing, so loading fails and one report listing the
        // failed id is recorded.
        TemplateModel model = new TemplateModel("missing", "{\"version\":\"1\"}", null);

        assertEquals(TemplateStatus.FAIL, TemplateDownloader.downloadTemplatesStatus(new Env(), Collections.singletonList(model)));
        assertFalse(model.isLoaded());
        assertTrue(host.reports.contains("mtBizResport BIZ_O2O O2O_Dynamic_Page_Qp {failIds=missing#} [MIST_DEF]"));
    }

    @Test
    public void aFailedDownloadHoldsOnToTheOlderCopy() {
        // Only version 1 is saved, and nothing is served. The request for version 2 falls back to
        // that copy, which gives EXIST with the model loaded.
        TemplateSystem.saveTemplate(new Env(), MistTestHost.template("card", card), "{\"version\":\"1\"}");
        TemplateModel model = new TemplateModel("card", "{\"version\":\"2\"}", null);

        assertEquals(TemplateStatus.EXIST, TemplateDownloader.downloadTemplatesStatus(new Env(), Collections.singletonList(model)));
        assertTrue(model.isLoaded());
    }
}
