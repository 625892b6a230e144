package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Stand-in for the Cast framework's CastButtonFactory (see CastContext): sets up the buttons that
 * pick a cast device. No cast device is ever found, so a menu's cast item is hidden and a
 * MediaRouteButton gets no routes.
 */
public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId + ".");
        }
        item.setVisible(false);
        return item;
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
    }
}
