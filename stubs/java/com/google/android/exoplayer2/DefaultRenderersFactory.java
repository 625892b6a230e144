package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): the default renderers.
 */
public class DefaultRenderersFactory implements RenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
