package aplicaciones.paleta.legiondorama.video;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Plays a page's HTML5 video fullscreen: when the page asks for it, the non-video layout is hidden
 * and the video view is put in the video layout; the listener is told of each change so the host
 * can set or clear its window flags. The web view is the one this client is set on.
 */
public class FullscreenChromeClient extends WebChromeClient {

    /** Told true when a video enters fullscreen and false when it leaves. */
    public interface FullscreenListener {
        void onToggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private View videoView;
    private CustomViewCallback videoCallback;
    private FullscreenListener listener;

    public FullscreenChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                  VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(FullscreenListener listener) {
        this.listener = listener;
    }

    public boolean isFullscreen() {
        return videoView != null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoView != null) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoCallback = callback;
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onToggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (videoView == null) {
            return;
        }
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        if (videoCallback != null) {
            videoCallback.onCustomViewHidden();
        }
        videoView = null;
        videoCallback = null;
        if (listener != null) {
            listener.onToggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }
}
