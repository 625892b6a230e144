package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.8's SimpleExoPlayer (com.google.android.exoplayer). The app's code
 * needs the 2.8 API, which the served versions (2.14, 2.19) no longer have, and a player renders
 * video, which is not rebuilt here. This plain stand-in keeps the player's state and renders
 * nothing: a prepared source stays buffering, as no media is ever loaded; the position moves
 * only by seekTo; listeners are told of each change of play-when-ready or playback state.
 */
public class SimpleExoPlayer implements Player {
    private final List<EventListener> listeners = new ArrayList<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long position;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        position = 0;
        setState(playWhenReady, STATE_BUFFERING);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playWhenReady, playbackState);
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, positionMs);
    }

    public long getCurrentPosition() {
        return position;
    }

    public void release() {
        mediaSource = null;
        playbackState = STATE_IDLE;
        listeners.clear();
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
