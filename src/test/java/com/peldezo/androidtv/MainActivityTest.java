/*
 * Drives MainActivity through Robolectric: launch with and without a network, deep links, remote
 * keys, pause and resume, display and HDMI changes, and the launcher capability broadcasts. Most
 * checks read what the activity told the web UI, the javascript URL last loaded into its WebView.
 * They read it through Host once the main looper has run the posted work. Most tests launch a
 * fresh activity, and the Host helpers reach it through MainActivity's static WebView.
 */
package com.peldezo.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.RenmeNo.RenmeNo;
import com.peldezo.androidtv.player.cordova.DeepLink;
import com.peldezo.androidtv.player.cordova.VideoPlayer;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.dvbipi.DvbipiInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchSetsUpTheWebViewAndStartsTheLoad() {
        // The controller is stepped by hand so the loaded URL can be read right after create,
        // before start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Host.launcherIntent());
        MainActivity activity = controller.create().get();
        assertEquals("https://vodclient.example/android.tv/production_app_nux_2.1.3/index.html",
                shadowOf(MainActivity.getWebView()).getLastLoadedUrl());
        controller.start().resume();

        // The three plugins are looked up by name through Cordova's plugin manager and must be
        // instances of these classes.
        assertTrue(Host.plugin("VideoPlayer") instanceof VideoPlayer);
        assertTrue(Host.plugin("DvbipiInfo") instanceof DvbipiInfo);
        assertTrue(Host.plugin("DeepLink") instanceof DeepLink);

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The capabilities broadcast must be the last one sent during launch.
        Intent capabilities = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.amazon.device.CAPABILITIES", capabilities.getAction());
        assertEquals("com.amazon.tv.launcher", capabilities.getPackage());

        // The DVB-IPI load is a started service on RenmeNo, whose extras carry the OPCH address
        // and port and the DNS address, all as strings.
        Intent load = shadowOf(activity).getNextStartedService();
        assertEquals(RenmeNo.class.getName(), load.getComponent().getClassName());
        assertEquals("movistar.telefonica.dvbipi.action.LOAD", load.getAction());
        assertEquals("239.0.2.30", load.getStringExtra("movistar.telefonica.dvbipi.extra.OPCH_ADDRESS"));
        assertEquals("22222", load.getStringExtra("movistar.telefonica.dvbipi.extra.OPCH_PORT"));
        assertEquals("172.26.23.3", load.getStringExtra("movistar.telefonica.dvbipi.extra.DNS_ADDRESS"));
    }

    @Test
    public void launchOfflineShowsTheErrorAndItsOkFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Host.launcherIntent());
        // The active network is cleared before setup, so the activity already sees no connection
        // during create.
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = controller.setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Error de conexi\u00f3n", shadowOf(dialog).getTitle());
        assertNull("no load without a connection", shadowOf(activity).getNextStartedService());

        // Idling the main looper runs what the click set off before isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
    @Test
    public void deepLinkOfTheLaunchAndOfANewIntent() throws Exception {
        Host.launch();
        // A launch with no VIEW intent leaves no link. execute reports the action as not handled,
        // and the answer text is the message.
        Host.Answer none = Host.call("DeepLink", "deeplink");
        assertFalse(none.handled);
        assertEquals("No uri expected", none.text());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tvapp://content/101"));
        // setClass points the VIEW intent at MainActivity so it can serve as the launch intent.
        ActivityController<MainActivity> controller = Host.launch(link.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals("tvapp://content/101", Host.call("DeepLink", "deeplink").text());

        // A new intent doesn't relaunch the activity: the page is sent newLinkReceived, and the
        // plugin then returns the new link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tvapp://content/102")));
        assertEquals(Host.event("newLinkReceived"), Host.lastUrl());
        assertEquals("tvapp://content/102", Host.call("DeepLink", "deeplink").text());
    }

    /**
     * Reads a private MediaPlayer field of the activity by its name through reflection.
     */
    private static MediaPlayer sound(MainActivity activity, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }

    @Test
    public void remoteKeysSoundAndReachTheWebUi() throws Exception {
        // Every shadow MediaPlayer is given a 100 ms duration, so the key sounds can be prepared
        // and played under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MainActivity activity = Host.launch();

        // DPAD_UP plays only the navigation sound and is forwarded to the page as its key code,
        // 19.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(sound(activity, "mpNavigate").isPlaying());
        assertFalse(sound(activity, "mpSelection").isPlaying());
        assertEquals("javascript:cordova.fireDocumentEvent('nativebutton', { data:19});", Host.lastUrl());

        // DPAD_CENTER plays the selection sound and forwards its key code, 23.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(sound(activity, "mpSelection").isPlaying());
        assertEquals("javascript:cordova.fireDocumentEvent('nativebutton', { data:23});", Host.lastUrl());
    }

    @Test
    public void backgroundAndForegroundAndTheReloadAfterTwoHours() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(Host.launcherIntent());
        // Loading a page recreates Cordova's plugins.
        CordovaPlugin plugin = Host.plugin("DeepLink");

        // Each pause and each resume sends its own event to the page.
        controller.pause();
        assertEquals(Host.event("evt_background"), Host.lastUrl());
        controller.resume();
        assertEquals(Host.event("evt_foreground"), Host.lastUrl());
        // The same plugin instance shows that the page was not loaded again.
        assertSame("no reload after a short pause", plugin, Host.plugin("DeepLink"));

        controller.pause();
        Field paused = MainActivity.class.getDeclaredField("datePausedMilliseconds");
        paused.setAccessible(true);
        // Back-dates the pause by 2 × 3600 × 1000 + 1000 = 7,201,000 ms, one second past two
        // hours, so the resume sees a long absence.
        paused.setLong(controller.get(), System.currentTimeMillis() - 2 * 3600 * 1000 - 1000);
        controller.resume();
        assertEquals(Host.event("evt_foreground"), Host.lastUrl());
        // A new plugin instance shows the page was loaded again, while the foreground event is
        // still sent.
        assertNotSame("the page is loaded again", plugin, Host.plugin("DeepLink"));
    }

    @Test
    public void displayChangesReachTheWebUi() {
        Host.launch();
        // Each change to Robolectric's display list reaches the page as its own event.
        int display = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        assertEquals(Host.event("displayAdded"), Host.lastUrl());
        ShadowDisplayManager.changeDisplay(display, "w3840dp-h2160dp");
        assertEquals(Host.event("displayChanged"), Host.lastUrl());
        ShadowDisplayManager.removeDisplay(display);
        assertEquals(Host.event("displayRemoved"), Host.lastUrl());
    }

    private static Intent lastBroadcast() {
        // Idling lets the receivers run and send their broadcasts before the latest one is taken.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void launcherCapabilitiesOnRequestAndOnLogin() throws Exception {
        Host.launch();
        // Before login, the capabilities name only the sign-in activity and carry no play class.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.amazon.device.REQUEST_CAPABILITIES"));
        Intent capabilities = lastBroadcast();
        assertEquals("com.amazon.device.CAPABILITIES", capabilities.getAction());
        assertEquals("com.peldezo.androidtv.MainActivity", capabilities.getStringExtra("amazon.intent.extra.SIGNIN_INTENT_CLASS"));
        assertFalse(capabilities.hasExtra("amazon.intent.extra.PLAY_INTENT_CLASS"));

        // updateLogin true swaps the sign-in class for the play class and stores the flag in the
        // "preferences" file.
        Host.call("VideoPlayer", "updateLogin", true);
        capabilities = lastBroadcast();
        assertEquals("com.peldezo.androidtv.MainActivity", capabilities.getStringExtra("amazon.intent.extra.PLAY_INTENT_CLASS"));
        assertFalse(capabilities.hasExtra("amazon.intent.extra.SIGNIN_INTENT_CLASS"));
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("logged", false));

        Host.call("VideoPlayer", "updateLogin", false);
        assertTrue(lastBroadcast().hasExtra("amazon.intent.extra.SIGNIN_INTENT_CLASS"));
        // Reading with a default of true shows that false was really stored.
        assertFalse(preferences.getBoolean("logged", true));
    }

    @Test
    public void bootOpensMainActivity() {
        // Boot completion starts MainActivity from outside an activity, which the platform allows
        // only with FLAG_ACTIVITY_NEW_TASK.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void hdmiAudioPlugStates() {
        Host.launch();
        Intent plug = new Intent("android.media.action.HDMI_AUDIO_PLUG");
        // The receiver is called directly. Reusing the intent means putExtra replaces the plug
        // state: 1 fires hdmiAdded and 0 fires hdmiRemoved.
        new HDMIReceiver().onReceive(RuntimeEnvironment.getApplication(), plug.putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
        assertEquals(Host.event("hdmiAdded"), Host.lastUrl());
        new HDMIReceiver().onReceive(RuntimeEnvironment.getApplication(), plug.putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0));
        assertEquals(Host.event("hdmiRemoved"), Host.lastUrl());
    }
}
