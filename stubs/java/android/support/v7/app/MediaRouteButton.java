package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the support library's MediaRouteButton (com.android.support:mediarouter-v7, not
 * served for support 28): the button that picks a cast device. No cast device is ever found here
 * (see com.google.android.gms.cast.framework.CastContext), so it is a plain view with no routes.
 */
public class MediaRouteButton extends View {
    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
