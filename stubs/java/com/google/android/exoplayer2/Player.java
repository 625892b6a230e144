package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): a player's playback states and the listener told of their changes.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }

    abstract class DefaultEventListener implements EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }
}
