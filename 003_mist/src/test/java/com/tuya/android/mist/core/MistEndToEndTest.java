/*
 * Runs the legacy template path end to end under Robolectric, checking every stage. Both tests
 * first register template content with MistTestHost and download it with TemplateDownloader, which
 * fills the TemplateModel. The first test then builds a view with MistBuilder and checks the bound
 * values and styles, how clicks are dropped, and what reaches the host. The second test adds sub
 * templates to card.json and inflates and binds each one by its id. MistTestHost keeps static
 * records (boundData, resolverCalls) that stay filled between steps, so the test clears them
 * before it reads them.
 */
package com.tuya.android.mist.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.android.mist.MistTestHost;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.api.TemplateStatus;
import com.tuya.android.mist.core.internal.TemplateDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The legacy template job, whole: download, parse, inflate, bind and click.
 */
@RunWith(RobolectricTestRunner.class)
public class MistEndToEndTest {

    @Test
    public void aLegacyTemplateIsDownloadedBuiltBoundAndClicked() {
        Application app = RuntimeEnvironment.getApplication();
        MistTestHost host = new MistTestHost(app);
        // The content served for id card is the card.json resource, under the same version text
        // that the model asks for below, so the download reports UPDATE.
        host.serve("card", "{\"version\":\"1\"}", MistTestHost.resource("templates/card.json"));
        ColorDrawable icon = new ColorDrawable(Color.BLUE);
        // The ImageView bound to this URL must show this exact drawable instance, which assertSame
        // checks further down.
        host.images.put("http://img/icon.png", icon);
        final List<String> envClicks = new ArrayList<>();
        Env env = new Env();
        // The listener records the tag of each clicked view. Returning false from onExecuteUrl
        // leaves the URL to the host, which is why host.urls receives the link.
        env.templateViewActionListener = new Env.TemplateViewActionListener() {
            @Override
            public void onClick(View event, Map<String, Object> data, Map view) {
                envClicks.add(String.valueOf(event.getTag()));
            }

            @Override
            public boolean onExecuteUrl(String url, Map view) {
                return false;
            }
        };
        TemplateModel model = new TemplateModel("card", "{\"version\":\"1\"}", null);

        assertEquals(TemplateStatus.UPDATE, TemplateDownloader.downloadTemplatesStatus(env, Collections.singletonList(model)));
        LegacyTemplateImpl impl = (LegacyTemplateImpl) model.getImplement();
        assertNotNull(impl.getLayoutBytes());
        assertTrue(impl.isAttachLayout());
        // The model is given its own Env that carries the template's bundle name, while the
        // caller's env keeps a null bundleName.
        assertNotSame(env, model.getEnv());
        assertEquals("card-bundle", model.getEnv().bundleName);
        assertNull(env.bundleName);
        assertNotNull(impl.getVariables());
        assertEquals(2, impl.getActions().size());
        // The resolver class named by the template is instantiated and can be looked up by class.
        // A sub template id that the template lacks gives null.
        assertNotNull(model.getClassInstance(MistTestHost.CardResolver.class));
        assertNull(model.getSubTemplate("row"));

        MistBuilder builder = new MistBuilder();
        builder.with(app, model);
        // The names user, link, icon and count are the variables that the template's expressions
        // read.
        builder.set("user", JSON.parseObject("{\"name\":\"Ann\",\"tags\":[\"a\",\"b\"]}"));
        builder.set("link", "http://example.com/more");
        builder.set("icon", "http://img/icon.png");
        builder.set("count", 2);
        View root = builder.create();

        TextView title = root.findViewWithTag("title");
        assertEquals("Ann", title.getText().toString());
        // Colour, line limit, background and the resource background of more all come from the
        // template's style for each tagged view.
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(3, title.getMaxLines());
        assertEquals(Color.GREEN, ((ColorDrawable) title.getBackground()).getColor());
        TextView more = root.findViewWithTag("more");
        assertEquals(android.R.drawable.ic_delete, shadowOf(more.getBackground()).getCreatedFromResId());
        assertSame(icon, ((ImageView) root.findViewWithTag("icon")).getDrawable());
        // MistTestHost.boundData holds what the last bound custom view received, including the
        // model itself under _template_json.
        assertEquals("Ann", MistTestHost.boundData.get("name"));
        assertEquals(JSON.parseArray("[\"a\",\"b\"]"), MistTestHost.boundData.get("tags"));
        assertSame(model, MistTestHost.boundData.get("_template_json"));

        // The clock moves before the first click so that the click counts. Of the three clicks
        // that follow, the icon click at the same instant as the more click is dropped, and the
        // one a second later passes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        MistTestHost.resolverCalls.clear();
        more.performClick();
        root.findViewWithTag("icon").performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        root.findViewWithTag("icon").performClick();

        // Result is two recorded clicks out of three. Only the more click opens its link, and only
        // the later icon click reaches the resolver.
        assertEquals("[more, icon]", envClicks.toString());
        assertEquals("[http://example.com/more]", host.urls.toString());
        assertEquals("[icon]", MistTestHost.resolverCalls.toString());
        // Only the last report line is checked: its prefix, the template name and version, and the
        // bound name at its end.
        String report = host.reports.get(host.reports.size() - 1);
        assertTrue(report, report.startsWith("click c1 s1 {") && report.contains("from=card")
                && report.contains("version=1") && report.endsWith("[Ann]"));
    }

    @Test
    public void subTemplatesAreReturnedByIdAndInflateAndBind() {
        Application app = RuntimeEnvironment.getApplication();
        MistTestHost host = new MistTestHost(app);
        JSONObject card = JSON.parseObject(MistTestHost.resource("templates/card.json"));
        // Each sub template brings its own resolver, variables and actions. Row greets through its
        // variable greet, which comes from user.name, and foot reads count directly.
        JSONObject subs = JSON.parseObject("{\"row\":{\"resolver\":\"tplcom.tuya.android.mist.MistTestHost$CardResolver\","
                + "\"variables\":{\"greet\":\"${user.name}\"},\"actions\":{\"greeting\":{\"text\":\"row ${greet}\"}}},"
                + "\"foot\":{\"actions\":{\"greeting\":{\"text\":\"foot ${count}\"}}}}");
        // Every sub template reuses the card's layout, so only the actions differ between them.
        for (String id : subs.keySet()) {
            subs.getJSONObject(id).put("templateContent", card.get("templateContent"));
        }
        card.put("sub_template", subs);
        host.serve("card", "{\"version\":\"2\"}", card.toJSONString());
        TemplateModel model = new TemplateModel("card", "{\"version\":\"2\"}", null);

        assertEquals(TemplateStatus.UPDATE, TemplateDownloader.downloadTemplatesStatus(new Env(), Collections.singletonList(model)));
        List<String> greetings = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String id : new String[]{"row", "foot"}) {
            TemplateModel sub = model.getSubTemplate(id);
            // Each sub template carries its own Env, which the bind call is given. The results are
            // "row Ann" and "foot 2".
            View view = MistLayoutInflater.from(activity).inflate(sub, null);
            MistViewBinder.from().bind(sub.getEnv(), sub, JSON.parseObject("{\"user\":{\"name\":\"Ann\"},\"count\":2}"), view, null);
            greetings.add(((TextView) view.findViewWithTag("greeting")).getText().toString());
        }
        assertEquals("[row Ann, foot 2]", greetings.toString());
        assertNotNull(model.getSubTemplate("row").getClassInstance(MistTestHost.CardResolver.class));
        assertNull(model.getSubTemplate("none"));
    }
}
