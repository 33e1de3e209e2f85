/*
 * Stand-in for ExoPlayer (not served by the registries here): a renderer, so it decodes nothing.
 * It has the members the app calls, in the shape of ExoPlayer 2.11's API, and keeps what it is given.
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource implements MediaSource {
    public final Uri uri;
    public final DashChunkSource.Factory chunkSourceFactory;
    public final DataSource.Factory manifestDataSourceFactory;
    public final long livePresentationDelayMs;
    public final DrmSessionManager<?> drmSessionManager;

    DashMediaSource(Uri uri, DashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory,
                    long livePresentationDelayMs, DrmSessionManager<?> drmSessionManager) {
        this.uri = uri;
        this.chunkSourceFactory = chunkSourceFactory;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
        this.livePresentationDelayMs = livePresentationDelayMs;
        this.drmSessionManager = drmSessionManager;
    }

    public static final class Factory {
        private final DashChunkSource.Factory chunkSourceFactory;
        private final DataSource.Factory manifestDataSourceFactory;
        private long livePresentationDelayMs;
        private DrmSessionManager<?> drmSessionManager;

        public Factory(DashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        /**
         * The overridesManifest flag is ignored here and only the delay is kept, while in
         * ExoPlayer that flag decides whether this delay is used in preference to one given in the
         * manifest.
         */
        public Factory setLivePresentationDelayMs(long livePresentationDelayMs, boolean overridesManifest) {
            this.livePresentationDelayMs = livePresentationDelayMs;
            return this;
        }

        public Factory setDrmSessionManager(DrmSessionManager<?> drmSessionManager) {
            this.drmSessionManager = drmSessionManager;
            return this;
        }

        public DashMediaSource createMediaSource(Uri uri) {
            return new DashMediaSource(uri, chunkSourceFactory, manifestDataSourceFactory, livePresentationDelayMs, drmSessionManager);
        }
    }
}
