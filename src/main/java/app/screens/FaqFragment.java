/*
 * Shows the FAQ either as a web page or, when there is no network, as static text from the layout.
 * Online, it sets up a VideoEnabledWebView with JavaScript and a WebViewClient that passes links
 * ending in .mp4 to an external video app and loads all other links in place. A
 * FullscreenChromeClient swaps between the normal and video layouts, and its listener adds or
 * clears the window's fullscreen and keep-screen-on flags. The page address comes from
 * AppPrefs.getEncryptedConstant with index 3.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.video.VideoEnabledWebView;
import aplicaciones.paleta.legiondorama.video.FullscreenChromeClient;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.NetworkUtils;

public class FaqFragment extends Fragment {

    private LinearLayout ll_faq;
    private TextView tv_faq;
    private Context context;
    private VideoEnabledWebView webView;
    private FullscreenChromeClient videoHelper;

    public FaqFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View viewInflated = inflater.inflate(R.layout.fragment_faq, container, false);
        context = getContext();

        tv_faq = viewInflated.findViewById(R.id.tv_faq);
        ll_faq = viewInflated.findViewById(R.id.ll_faq_text);

        tv_faq.setText(tv_faq.getText().toString());

        // The activity is locked to portrait here. The fullscreen listener below only changes
        // window flags and never the orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        RelativeLayout primaryContent = viewInflated.findViewById(R.id.rl_separation);
        new AdManager(context).applyMargin(primaryContent, 4, false);

        webView = viewInflated.findViewById(R.id.webview);

        // The network check is made once, when the view is built. Losing or regaining the
        // connection later does not switch between the web and static modes.
        if (new NetworkUtils().isNetworkConnected(context)) {

            webView.setHorizontalScrollBarEnabled(false);
            webView.getSettings().setJavaScriptEnabled(true);

            // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices keep
            // the default that requires a tap before media plays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Every finished page is scrolled back to the top, including pages loaded by
                    // following links.
                    webView.scrollTo(0, 0);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The test is on the raw URL ending. For example, ".../clip.mp4" goes to an
                    // external player, but ".../clip.mp4?x=1" is loaded in the WebView.
                    if (url.endsWith(".mp4")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setDataAndType(Uri.parse(url), "video/*");
                        // NEW_TASK is set because the intent is started from the view's context
                        // rather than from the fragment.
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(browserIntent);
                    } else {
                        view.loadUrl(url);
                        view.scrollTo(0, 0);
                    }
                    // Returning true tells the WebView the link was handled here. Non-video links
                    // therefore load only through the explicit loadUrl call above.
                    return true;
                }
            });

            View nonVideoLayout = viewInflated.findViewById(R.id.nonVideoLayout);
            ViewGroup videoLayout = viewInflated.findViewById(R.id.videoLayout);
            // The loading view is inflated without a parent and handed to the chrome client, which
            // shows it while a fullscreen video is being prepared.
            View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

            videoHelper = new FullscreenChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {

                // This empty override means progress updates from the page have no effect on this
                // screen.
                @Override
                public void onProgressChanged(WebView view, int progress) {
                }

            };

            videoHelper.setOnToggledFullscreen(new FullscreenChromeClient.FullscreenListener() {
                @Override
                public void onToggledFullscreen(boolean lockLandscape) {

                    // When true, the listener adds the fullscreen and keep-screen-on flags and
                    // dims the system bars. When false, it clears both flags and makes the system
                    // UI visible again. Both branches rely on getActivity() being non-null when
                    // the callback fires.
                    if (lockLandscape) {
                        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getActivity().getWindow().setAttributes(attrs);
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    } else {
                        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getActivity().getWindow().setAttributes(attrs);
                        //noinspection all
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            });
            webView.setWebChromeClient(videoHelper);

            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

            // Index 3 selects which stored constant holds the FAQ page address.
            String url = new AppPrefs().getEncryptedConstant(context, 3);

            webView.loadUrl(url);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.getSettings().setBuiltInZoomControls(false);

            // In the online branch, the static text and its container are hidden so that only the
            // web view is visible.
            tv_faq.setVisibility(View.GONE);
            ll_faq.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

        } else {
            // In the offline branch, the web view is never configured or loaded, and only the
            // static FAQ text is shown.
            webView.setVisibility(View.GONE);
            tv_faq.setVisibility(View.VISIBLE);
            ll_faq.setVisibility(View.VISIBLE);
        }

        return viewInflated;
    }
}
