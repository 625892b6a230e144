package com.inmobi.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for InMobi's InMobiBanner (see com.inmobi.sdk.InMobiSdk): an empty view, as a load is
 * never filled.
 */
public class InMobiBanner extends FrameLayout {
    public enum AnimationType {
        ROTATE_HORIZONTAL_AXIS
    }

    private AnimationType animationType;

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public void load() {
    }
}
