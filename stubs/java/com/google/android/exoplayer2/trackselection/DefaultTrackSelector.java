package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): the default track choice.
 */
public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector() {
    }

    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
    }
}
