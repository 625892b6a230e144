package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): makes the renderers of a player; nothing is rendered here.
 */
public interface RenderersFactory {
}
