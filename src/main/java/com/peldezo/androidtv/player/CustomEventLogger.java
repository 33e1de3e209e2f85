/*
 * A player listener that writes each state change and each playback error to the Android log.
 */
package com.peldezo.androidtv.player;

import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

/**
 * Logs the player's state changes and errors.
 */
public class CustomEventLogger implements Player.EventListener {
    private static final String LOG_TAG = "CustomEventLogger";

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // playbackState is logged as ExoPlayer's raw int constant, not as its name.
        Log.d(LOG_TAG, "state: playWhenReady " + playWhenReady + ", playbackState " + playbackState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(LOG_TAG, "player error", error);
    }
}
