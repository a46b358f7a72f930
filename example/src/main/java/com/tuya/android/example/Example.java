/*
 * Runs one short demonstration of each library in turn and prints the results to the given stream.
 * The event bus observer prints both door states, and the resource service reads a platform
 * colour. The template demo needs MistCore initialised with the host's Config before anything is
 * downloaded. After that the card template is downloaded, built with data, printed as a view tree
 * and clicked, with the resolver's record printed last.
 */
package com.tuya.android.example;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.alibaba.fastjson.JSONObject;
import com.tuya.android.dynamic_resource_api.AbsTuyaResourceService;
import com.tuya.android.eventbus.TuyaLiveBus;
import com.tuya.android.mist.api.Builder;
import com.tuya.android.mist.api.Config;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.MistCore;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.core.MistBuilder;
import com.tuya.android.mist.core.internal.TemplateDownloader;

import java.io.PrintStream;
import java.util.Collections;

/**
 * One short example of each library, printing what it did.
 */
public class Example {

    public static void run(Application app, final PrintStream out) {
        // 002: the event bus
        TuyaLiveBus.with("door", String.class).observeForever(new Observer<String>() {
            @Override
            public void onChanged(String state) {
                out.println("event bus: door is " + state);
            }
        });
        TuyaLiveBus.with("door", String.class).setValue("open");
        TuyaLiveBus.with("door", String.class).setValue("closed");

        // 001: the resource service over the app's Resources
        AbsTuyaResourceService resources = new AppResourceService(app.getResources());
        out.println("resource service: android white is #" + Integer.toHexString(resources.getColor(android.R.color.white)));

        // 003: the host hands in its Config, then a template is downloaded, built, bound and clicked
        ExampleHost host = new ExampleHost(app, out);
        // ExampleHost fills all three Config roles, and init must run before the download below so
        // the library can reach the host.
        MistCore.getInstance().init(new Config(host, host, host), false);
        Env env = new Env();
        TemplateModel card = new TemplateModel("card", "{\"version\":\"1\"}", null);
        out.println("mist: download card -> " + TemplateDownloader.downloadTemplatesStatus(env, Collections.singletonList(card)));

        Builder builder = new MistBuilder().with(app, card);
        JSONObject user = new JSONObject();
        user.put("name", "Ann");
        builder.set("user", user);
        builder.set("count", 3);
        builder.set("icon", "example://icon.png");
        builder.set("link", "https://example.com/messages");
        // The built view is bound to user, count, icon and link, which the card's expressions
        // read.
        View view = builder.create();
        print(view, out, "  ");

        view.findViewWithTag("more").performClick();
        // A second click within half a second is dropped.
        android.os.SystemClock.sleep(1000);
        view.findViewWithTag("icon").performClick();
        // lastTap was set by the icon click just above, because that click ran CardResolver.onTap.
        out.println("mist: " + CardResolver.lastTap);
    }

    private static void print(View view, PrintStream out, String indent) {
        // TextViews show their text and ImageViews show their drawable's intrinsic width, while
        // other views show only their class and tag.
        String shown = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof ImageView ? " image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "px" : "";
        out.println(indent + view.getClass().getSimpleName() + (view.getTag() != null ? " #" + view.getTag() : "") + shown);
        // Recursion prints children two spaces deeper than their parent, which makes the view tree
        // readable.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out, indent + "  ");
            }
        }
    }
}
