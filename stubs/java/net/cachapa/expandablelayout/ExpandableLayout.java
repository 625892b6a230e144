package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for ExpandableLayout (net.cachapa.expandablelayout, not served here): a FrameLayout
 * that shows its children when expanded and is gone when collapsed. It changes at once, without
 * animation, and tells the update listener of each change. A layout may set the boolean
 * attribute el_expanded (declared in the app's attrs) to start expanded; it starts collapsed
 * otherwise.
 */
public class ExpandableLayout extends FrameLayout {
    private static final int COLLAPSED = 0;
    private static final int EXPANDED = 3;

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private boolean expanded;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("el_expanded".equals(attrs.getAttributeName(i))) {
                    expanded = attrs.getAttributeBooleanValue(i, false);
                }
            }
        }
        setVisibility(expanded ? VISIBLE : GONE);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        setVisibility(expanded ? VISIBLE : GONE);
        if (listener != null) {
            listener.onExpansionUpdate(expanded ? 1f : 0f, expanded ? EXPANDED : COLLAPSED);
        }
    }
}
