package com.peldezo.androidtv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The host's part in the tests: the TV's launcher, the web UI's plugin calls and what the WebView was last told. */
public final class Host {

    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.peldezo.androidtv");
    }

    /** Launched as the TV's launcher does it; never destroyed, as MainActivity.onDestroy exits the process. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static MainActivity launch() {
        return launch(launcherIntent()).get();
    }

    public static CordovaPlugin plugin(String name) {
        return MainActivity.getWebView().getCordovaWebView().getPluginManager().getPlugin(name);
    }

    /** Runs a plugin action as the web UI does, and waits for its answer. */
    public static Answer call(String plugin, String action, Object... args) throws JSONException {
        Answer answer = new Answer();
        answer.handled = plugin(plugin).execute(action, new JSONArray(args), answer);
        return answer;
    }

    /** The last URL the WebView loaded, once the main looper has run what was posted to it. */
    public static String lastUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivity.getWebView()).getLastLoadedUrl();
    }

    /** Every URL the WebView loaded, as the main looper runs what is due one task at a time. */
    public static List<String> loadedUrls() {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (Duration next = looper.getNextScheduledTaskTime();
             !next.isZero() && next.toMillis() <= SystemClock.uptimeMillis(); next = looper.getNextScheduledTaskTime()) {
            looper.runOneTask();
            String url = shadowOf(MainActivity.getWebView()).getLastLoadedUrl();
            if (urls.isEmpty() || !urls.get(urls.size() - 1).equals(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

    public static String event(String name) {
        return "javascript:cordova.fireDocumentEvent('" + name + "');";
    }

    public static final class Answer extends CallbackContext {
        private final CountDownLatch done = new CountDownLatch(1);
        private PluginResult result;
        public boolean handled;

        Answer() {
            super("test", MainActivity.getWebView().getCordovaWebView());
        }

        /** The first result, as a callback sends one; a later one is ignored. */
        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            if (result == null) {
                result = pluginResult;
                done.countDown();
            }
        }

        public PluginResult result() {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue("the plugin answered", done.await(30, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return result;
        }

        public boolean ok() {
            return result().getStatus() == PluginResult.Status.OK.ordinal();
        }

        /** The answer's text, or null when it answered null. */
        public String text() {
            PluginResult r = result();
            if (r.getMessageType() == PluginResult.MESSAGE_TYPE_NULL) {
                return null;
            }
            return r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
        }
    }
}
