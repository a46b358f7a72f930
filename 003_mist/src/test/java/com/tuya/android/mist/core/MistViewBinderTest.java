/*
 * Checks MistViewBinder on plain Android views with no inflated template. The bind helper passes a
 * fresh Env, a null model and the parsed data. Each view states its binding as JSON in its content
 * description, and view() attaches that JSON. The last test binds against a model loaded from
 * card.json instead, so that the template's variables and actions apply.
 */
package com.tuya.android.mist.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tuya.android.mist.MistTestHost;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.TemplateModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MistViewBinderTest {
    private Application app;
    private MistTestHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new MistTestHost(app);
    }

    /**
     * Returns the same view so that it can be created, described and assigned in one expression.
     */
    private <T extends View> T view(T view, String contentDescription) {
        view.setContentDescription(contentDescription);
        return view;
    }

    private void bind(View view, String data) {
        // With a null model, the content description alone decides what gets bound.
        MistViewBinder.from().bind(new Env(), null, JSON.parseObject(data), view, null);
    }

    @Test
    public void theContentDescriptionBindsDataPaths() {
        LinearLayout root = new LinearLayout(app);
        // The path $user.names[1] indexes into the array, so this view receives the second name,
        // "Bo".
        TextView name = view(new TextView(app), "{\"text\":\"$user.names[1]\"}");
        root.addView(name);
        View hidden = view(new View(app), "{\"visibility\":\"$user.shown\"}");
        // A description that is not JSON is left alone, so this text stays "unchanged" after
        // binding.
        TextView plain = view(new TextView(app), "just a description");
        // bindData mixes a data path with a literal. The custom view receives name=Ann and fixed=7
        // as one map.
        MistTestHost.BindView custom = view(new MistTestHost.BindView(app, null), "{\"bindData\":{\"name\":\"$user.names[0]\",\"fixed\":7}}");
        root.addView(hidden);
        root.addView(plain);
        root.addView(custom);
        plain.setText("unchanged");

        bind(root, "{\"user\":{\"names\":[\"Ann\",\"Bo\"],\"shown\":false}}");

        assertEquals("Bo", name.getText().toString());
        assertEquals(View.GONE, hidden.getVisibility());
        assertEquals("unchanged", plain.getText().toString());
        // A TreeMap sorts the keys, so the printed map does not depend on the order of the bound
        // map.
        assertEquals("{fixed=7, name=Ann}", new java.util.TreeMap<>(MistTestHost.boundData).toString());
    }

    @Test
    public void htmlTextCarriesItsSpans() {
        TextView text = view(new TextView(app), "{\"text\":\"$html\"}");

        // The markup yields bold, colour, size, link and image spans, and the br tag becomes a
        // newline.
        bind(text, "{\"html\":\"<b>Bold</b> <font color='#ff0000' size='20px'>red</font><br>"
                + "<a href='http://x.y'>link</a><img src='@android:drawable/ic_delete'/>\"}");

        Spanned spanned = (Spanned) text.getText();
        assertEquals("Bold red\nlink\uFFFC", spanned.toString());
        StyleSpan bold = spanned.getSpans(0, spanned.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Bold", range(spanned, bold));
        ForegroundColorSpan color = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xffff0000, color.getForegroundColor());
        assertEquals("red", range(spanned, color));
        AbsoluteSizeSpan size = spanned.getSpans(0, spanned.length(), AbsoluteSizeSpan.class)[0];
        assertEquals(20, size.getSize());
        assertEquals("red", range(spanned, size));
        URLSpan url = spanned.getSpans(0, spanned.length(), URLSpan.class)[0];
        assertEquals("http://x.y", url.getURL());
        assertEquals("link", range(spanned, url));
        ImageSpan image = spanned.getSpans(0, spanned.length(), ImageSpan.class)[0];
        assertEquals(android.R.drawable.ic_delete, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("\uFFFC", range(spanned, image));
    }

    /**
     * Gives the exact text that a span covers, for example "red" for both the colour span and the
     * size span.
     */
    private static String range(Spanned spanned, Object span) {
        return spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
    }

    @Test
    public void aRemoteImageComesFromTheHostElseTheLocalDefault() {
        ColorDrawable served = new ColorDrawable(0xff00ff00);
        host.images.put("http://img/a.png", served);
        // Both views share one spec. src is a data path, and def names a local resource used when
        // the host has no image for that URL.
        String image = "{\"image\":{\"src\":\"$icon\",\"def\":\"@android:drawable/ic_delete\"}}";
        ImageView remote = view(new ImageView(app), image);
        ImageView fallback = view(new ImageView(app), image);

        bind(remote, "{\"icon\":\"http://img/a.png\"}");
        // The host serves nothing for none.png, so this view falls back to the def resource.
        bind(fallback, "{\"icon\":\"http://img/none.png\"}");

        assertSame(served, remote.getDrawable());
        assertEquals(android.R.drawable.ic_delete, shadowOf(fallback.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void actionsComputeFromTheTemplateVariables() {
        TemplateModel model = new TemplateModel("card", "{}", null);
        // Loading card.json into the model supplies the variables and actions that bind reads
        // below.
        TemplateModelImpl.createTemplateModelImpl(new Env(), model,
                MistTestHost.template("card", MistTestHost.resource("templates/card.json")), Collections.<String, String>emptyMap());
        LinearLayout root = new LinearLayout(app);
        TextView greeting = new TextView(app);
        greeting.setTag("greeting");
        View badge = new View(app);
        badge.setTag("badge");
        root.addView(greeting);
        root.addView(badge);

        MistViewBinder.from().bind(model.getEnv(), model, JSON.parseObject("{\"user\":{\"name\":\"Ann\"},\"count\":0}"), root, null);

        // With count 0 the greeting reads "Hi Ann x0!" and the badge is hidden.
        assertEquals("Hi Ann x0!", greeting.getText().toString());
        assertEquals(View.GONE, badge.getVisibility());
    }
}
