/*
 * Stand-in for ExoPlayer (not served by the registries here): a renderer, so it decodes nothing.
 * It has the members the app calls, in the shape of ExoPlayer 2.11's API, and keeps what it is given.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;

public final class MediaCodecInfo {
    public final String name;
    public final String codecMimeType;
    public final CodecCapabilities capabilities;

    MediaCodecInfo(String name, String codecMimeType, CodecCapabilities capabilities) {
        this.name = name;
        this.codecMimeType = codecMimeType;
        this.capabilities = capabilities;
    }
}
