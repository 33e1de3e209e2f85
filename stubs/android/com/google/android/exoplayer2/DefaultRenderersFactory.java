/*
 * Stand-in for ExoPlayer (not served by the registries here): a renderer, so it decodes nothing.
 * It has the members the app calls, in the shape of ExoPlayer 2.11's API, and keeps what it is given.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    public final Context context;
    public int extensionRendererMode;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
        return this;
    }
}
