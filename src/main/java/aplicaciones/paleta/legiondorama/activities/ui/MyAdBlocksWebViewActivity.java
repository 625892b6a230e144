/*
 * Loads a page into a video-capable web view whose client returns an empty response for each
 * request that VideoPlayerHelper's rules block under the current player option. onCreate sets up
 * the toolbar, the view, progress and fullscreen handling, then calls loadPage last. Subclasses
 * change what is shown by overriding loadPage, which by default loads the "url" extra, and
 * getPlayerOption, which picks the rules. Back steps through the page history before closing, and
 * pause and resume are passed on to the web view.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.video.FullscreenChromeClient;
import aplicaciones.paleta.legiondorama.video.VideoEnabledWebView;
import aplicaciones.paleta.legiondorama.video.VideoPlayerHelper;

import app.net.util.DomainFilter;

/**
 * Opens a stream page in an in-app web view that drops the requests of known ad hosts (the
 * player's ad-host rules), with fullscreen video and a toolbar in the caller's colour.
 */
public class MyAdBlocksWebViewActivity extends ToolbarActivity {

    protected VideoEnabledWebView webView;
    private VideoPlayerHelper adHostRules;

    /**
     * Starts this screen for a plain page; a missing colour extra falls back to the primary
     * colour.
     */
    public static void open(Activity activity, String url, int color) {
        Intent intent = new Intent(activity, MyAdBlocksWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("color", color);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_host);
        setUpToolbar(getIntent().getIntExtra("color", getResources().getColor(R.color.colorPrimary)), null, true);
        adHostRules = new VideoPlayerHelper(this);

        ProgressBar progressBar = findViewById(R.id.pb_web_page);
        webView = findViewById(R.id.wv_web_page);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Lets embedded players start video without a tap; this setting exists only from API 17,
        // so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // The chrome client gets the non-video and video layouts for fullscreen playback; its
        // subclass also drives the progress bar, visible while progress is below 100 and hidden at
        // 100.
        FullscreenChromeClient chromeClient = new FullscreenChromeClient(findViewById(R.id.nonVideoLayout),
                findViewById(R.id.videoLayout), null, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        };
        // Fullscreen video hides the status bar and keeps the screen on until it ends.
        chromeClient.setOnToggledFullscreen(fullscreen -> {
            int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            if (fullscreen) {
                getWindow().addFlags(flags);
            } else {
                getWindow().clearFlags(flags);
            }
        });
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Blocked URLs get DomainFilter's empty response in place of the real one;
                // returning the super result lets WebView load everything else as usual.
                if (adHostRules.isBlockedRequest(url, getPlayerOption())) {
                    return DomainFilter.emptyResponse();
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        // Runs after the settings and both clients are set, so the first request is already
        // filtered.
        loadPage();
    }

    /** The player option whose ad-host rules apply; none for a plain page. */
    protected String getPlayerOption() {
        return "";
    }

    protected void loadPage() {
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back moves through the page's history first, and leaves the screen only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }
}
