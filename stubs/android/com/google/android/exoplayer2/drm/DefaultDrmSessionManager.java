/*
 * Stand-in for ExoPlayer (not served by the registries here): a renderer, so it decodes nothing.
 * It has the members the app calls, in the shape of ExoPlayer 2.11's API, and keeps what it is given.
 */
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public class DefaultDrmSessionManager<T extends ExoMediaCrypto> implements DrmSessionManager<T> {
    public final UUID uuid;
    public final ExoMediaDrm.Provider exoMediaDrmProvider;
    public final boolean multiSession;
    public final MediaDrmCallback callback;

    DefaultDrmSessionManager(UUID uuid, ExoMediaDrm.Provider exoMediaDrmProvider, boolean multiSession, MediaDrmCallback callback) {
        this.uuid = uuid;
        this.exoMediaDrmProvider = exoMediaDrmProvider;
        this.multiSession = multiSession;
        this.callback = callback;
    }

    public static final class Builder {
        private UUID uuid;
        private ExoMediaDrm.Provider exoMediaDrmProvider;
        private boolean multiSession;

        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider exoMediaDrmProvider) {
            this.uuid = uuid;
            this.exoMediaDrmProvider = exoMediaDrmProvider;
            return this;
        }

        public Builder setMultiSession(boolean multiSession) {
            this.multiSession = multiSession;
            return this;
        }

        public DefaultDrmSessionManager<ExoMediaCrypto> build(MediaDrmCallback callback) {
            return new DefaultDrmSessionManager<>(uuid, exoMediaDrmProvider, multiSession, callback);
        }
    }
}
