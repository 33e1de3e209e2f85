/*
 * Stand-in for ExoPlayer (not served by the registries here): a renderer, so it decodes nothing.
 * It has the members the app calls, in the shape of ExoPlayer 2.11's API, and keeps what it is given.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps playWhenReady and a position; STATE_IDLE until prepare, STATE_READY after it, STATE_IDLE
 * after release. It reads no media, so it knows no duration and no format.
 */
public class SimpleExoPlayer implements Player {
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    public final TrackSelector trackSelector;
    public final LoadControl loadControl;
    public MediaSource mediaSource;
    private final List<EventListener> listeners = new ArrayList<>();
    private final List<VideoListener> videoListeners = new ArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long position;

    SimpleExoPlayer(TrackSelector trackSelector, LoadControl loadControl) {
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
    }

    public static final class Builder {
        private TrackSelector trackSelector;
        private LoadControl loadControl;

        /**
         * Here the context and renderers factory are ignored, while ExoPlayer uses both to create
         * its renderers.
         */
        public Builder(Context context, RenderersFactory renderersFactory) {
        }

        public Builder setTrackSelector(TrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(trackSelector, loadControl);
        }
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        this.mediaSource = mediaSource;
        if (resetPosition) {
            position = 0;
        }
        // One renderer per type, with the media's track groups: none, as nothing is read.
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[RENDERER_TYPES.length];
        for (int i = 0; i < rendererTrackGroups.length; i++) {
            rendererTrackGroups[i] = new TrackGroupArray();
        }
        trackSelector.selectTracks(RENDERER_TYPES, rendererTrackGroups);
        // Here prepare goes straight to STATE_READY within the call, while ExoPlayer buffers first
        // and reports its states asynchronously.
        setState(playWhenReady, STATE_READY);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playWhenReady, playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        position = positionMs == C.TIME_UNSET ? 0 : positionMs;
    }

    public void release() {
        setState(playWhenReady, STATE_IDLE);
        listeners.clear();
        videoListeners.clear();
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Here the duration is always C.TIME_UNSET, and both formats below are always null, while
     * ExoPlayer reports them once it reads the media.
     */
    public long getDuration() {
        return C.TIME_UNSET;
    }

    public long getCurrentPosition() {
        return position;
    }

    public Format getVideoFormat() {
        return null;
    }

    public Format getAudioFormat() {
        return null;
    }

    public boolean isCurrentWindowDynamic() {
        return false;
    }

    private void setState(boolean playWhenReady, int playbackState) {
        if (playWhenReady == this.playWhenReady && playbackState == this.playbackState) {
            return;
        }
        this.playWhenReady = playWhenReady;
        this.playbackState = playbackState;
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
