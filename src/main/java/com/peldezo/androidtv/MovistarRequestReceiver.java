/*
 * Passes every broadcast it receives to the listener given at construction, whatever the intent's
 * action, which is only logged.
 */
package com.peldezo.androidtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the launcher's capabilities request and tells its listener, which answers it.
 */
public class MovistarRequestReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = MovistarRequestReceiver.class.getSimpleName();

    public interface AmazonReceiverListener {
        void onCapabiliesRequestReceived();
    }

    private final AmazonReceiverListener listener;

    public MovistarRequestReceiver(AmazonReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive: " + intent.getAction());
        // There is no null check, so the listener passed to the constructor must not be null.
        listener.onCapabiliesRequestReceived();
    }
}
