package com.peldezo.androidtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

/**
 * HDMI audio plug changes below API 23, where PlayerTV registers it for HDMI_AUDIO_PLUG: the same
 * events AudioDeviceCallbackProvider fires on API 23 and later.
 */
public class HDMIReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = HDMIReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
        Log.d(LOG_TAG, "HDMI audio plug state " + state);
        if (state == 1) {
            MainActivity.fireEvent("hdmiAdded");
        } else if (state == 0) {
            MainActivity.fireEvent("hdmiRemoved");
        }
    }
}
