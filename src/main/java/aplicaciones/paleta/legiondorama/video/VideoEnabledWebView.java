/*
 * Remembers the fullscreen-capable chrome client it is given, so that Back closes a fullscreen
 * video before it moves through the page history.
 */
package aplicaciones.paleta.legiondorama.video;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebView whose HTML5 videos can go fullscreen: paired with a FullscreenChromeClient, which swaps
 * the page for the video view. Back first leaves a fullscreen video.
 */
public class VideoEnabledWebView extends WebView {

    private FullscreenChromeClient fullscreenClient;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Any other client, or null, clears the reference, so canGoBack and goBack fall back to
        // plain history.
        fullscreenClient = client instanceof FullscreenChromeClient ? (FullscreenChromeClient) client : null;
        super.setWebChromeClient(client);
    }

    @Override
    public boolean canGoBack() {
        // Reports true while a video is fullscreen even with no history, so a host that checks
        // this before calling goBack sends Back to leaving the video.
        return (fullscreenClient != null && fullscreenClient.isFullscreen()) || super.canGoBack();
    }

    @Override
    public void goBack() {
        if (fullscreenClient != null && fullscreenClient.isFullscreen()) {
            // The client restores the page layout and notifies its listener; history is left
            // untouched.
            fullscreenClient.onHideCustomView();
        } else {
            super.goBack();
        }
    }
}
