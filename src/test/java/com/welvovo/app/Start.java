/*
 * The start: Robolectric is the Android host here. Starts MainActivity as the launcher would and
 * prints what its screen holds. Run with: mvn -q test -Dtest=Start
 */
package com.welvovo.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("loaded URL: " + shadowOf(a.web).getLastLoadedUrl());
        System.out.println("user agent: " + a.web.getSettings().getUserAgentString());
        System.out.println("JS interface UMTApp: " + shadowOf(a.web).getJavascriptInterface("UMTApp"));
        for (int i = 0; i < a.root.getChildCount(); i++) {
            View v = a.root.getChildAt(i);
            String name = v == a.web ? "web" : v == a.bar ? "progress bar"
                    : v == a.errorView ? "offline panel" : v == a.splash ? "splash" : "other";
            System.out.println("layer " + i + ": " + name + " "
                    + (v.getVisibility() == View.VISIBLE ? "visible" : "gone"));
        }
    }
}
