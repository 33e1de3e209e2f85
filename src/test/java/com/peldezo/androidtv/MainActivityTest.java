package com.peldezo.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.RenmeNo.RenmeNo;
import com.peldezo.androidtv.player.cordova.DeepLink;
import com.peldezo.androidtv.player.cordova.VideoPlayer;

import org.apache.cordova.dvbipi.DvbipiInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchSetsUpTheWebViewAndStartsTheLoad() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Host.launcherIntent());
        MainActivity activity = controller.create().get();
        assertEquals("http://vodclient.example/android.tv/production_app_nux_2.1.3/index.html",
                shadowOf(MainActivity.getWebView()).getLastLoadedUrl());
        controller.start().resume();

        assertTrue(Host.plugin("VideoPlayer") instanceof VideoPlayer);
        assertTrue(Host.plugin("DvbipiInfo") instanceof DvbipiInfo);
        assertTrue(Host.plugin("DeepLink") instanceof DeepLink);

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent capabilities = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.amazon.device.CAPABILITIES", capabilities.getAction());
        assertEquals("com.amazon.tv.launcher", capabilities.getPackage());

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
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = controller.setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Error de conexi\u00f3n", shadowOf(dialog).getTitle());
        assertNull("no load without a connection", shadowOf(activity).getNextStartedService());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
