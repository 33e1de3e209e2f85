package com.peldezo.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host here: MainActivity launched from its launcher intent,
 * as the TV's launcher does it, and what it set up printed. Not a test (it asserts nothing), so the
 * default test run leaves it out: mvn -B test -Dtest=StartApp
 * Robolectric starts no service by itself, so the load it asks for contacts no address.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Host.launcherIntent());
        MainActivity activity = controller.create().get();
        System.out.println("Web UI page: " + shadowOf(MainActivity.getWebView()).getLastLoadedUrl());
        controller.start().resume();

        for (PluginEntry entry : MainActivity.getWebView().getCordovaWebView().getPluginManager().getPluginEntries()) {
            System.out.println("Plugin: " + entry.service + " -> " + entry.pluginClass);
        }
        Intent service = shadowOf(activity).getNextStartedService();
        System.out.println("Service: " + service.getComponent().getClassName() + " " + service.getAction());
        for (String key : service.getExtras().keySet()) {
            System.out.println("  " + key + " = " + service.getExtras().get(key));
        }
    }
}
