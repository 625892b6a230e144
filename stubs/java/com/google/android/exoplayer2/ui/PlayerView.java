package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): the view that shows a player's video and its controls. Nothing is
 * rendered; the controls are the layout given by the attribute controller_layout_id (declared in
 * the app's attrs), inflated inside the view, or the view's own children.
 */
public class PlayerView extends FrameLayout {
    private Player player;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("controller_layout_id".equals(attrs.getAttributeName(i))) {
                    LayoutInflater.from(context).inflate(attrs.getAttributeResourceValue(i, 0), this);
                }
            }
        }
    }

    public void setPlayer(Player player) {
        this.player = player;
    }
}
