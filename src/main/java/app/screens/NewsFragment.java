/*
 * Shows a web page in a VideoEnabledWebView, with the layout and start address chosen by the
 * "section" argument. Section 0 opens a news site, 11 a store page, and any other value a login
 * page. For section 0, a notice dialog or a short toast is shown first. The WebViewClient passes
 * .mp4 links to an external video app and reloads the target page once after the login redirect. A
 * FullscreenChromeClient toggles the window flags for video. The back key is routed through a
 * Handler to the WebView's history.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.video.VideoEnabledWebView;
import aplicaciones.paleta.legiondorama.video.FullscreenChromeClient;

import app.core.shared.dialogs.AppDialogs;
import app.ads.AppPrefs;
import app.ads.AdManager;

import com.google.android.gms.security.ProviderInstaller;

public class NewsFragment extends Fragment {

    private VideoEnabledWebView webView;
    private String url = "";
    /**
     * The section is read in onCreate, before onCreateView uses it. It defaults to 0, and getInt
     * also returns 0 when the key is missing.
     */
    private int section = 0;
    private Context context;
    private FullscreenChromeClient videoHelper;
    /**
     * This flag makes the post-login reload happen only once per fragment instance. Because the
     * instance is retained, the reload does not repeat across rotations.
     */
    private boolean pageLoaded = false;

    public NewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            section = getArguments().getInt("section");
        }
    }


    /**
     * A message with what 1 steps the WebView back, and other values are ignored. Posting through
     * the main thread runs goBack after the key listener has returned.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    goBack();
                    break;
            }
        }

    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewInflated = inflater.inflate(section == 0 ? R.layout.fragment_news : R.layout.fragment_other_web, container, false);

        context = getContext();

        AppPrefs appPrefs = new AppPrefs();

        if (section == 0) {
            // When consumeTimes returns 1, the notice dialog is shown; any other count shows only
            // the toast.
            if (appPrefs.consumeTimes(context, 0) == 1) {
                new AppDialogs(context).showLibraryNotice();
            } else {
                Toast.makeText(context, "Contenido generado y promovido por coanime.net", Toast.LENGTH_SHORT).show();
            }
        }

        // Any section other than 0 or 11, such as 12, gets the login address.
        url = section == 0 ? "https://coanime.net/" : (section == 11 ? "https://portal.example/tienda" : "https://portal.example/login?redirect=dashboard");

        // The security provider is updated before the first HTTPS load below.
        installProvider();

        webView = viewInflated.findViewById(R.id.wv_news);


        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, final String url) {

                // After the login redirect lands on the home page, load the target page once
                if (url.contains("portal") && url.contains("/home#_=_")) {
                    // History is cleared so that back does not return to the login pages. The
                    // cache is cleared only when isCloud is false.
                    if(!pageLoaded){
                        webView.clearHistory();
                        if(!appPrefs.isCloud(context))
                            webView.clearCache(true);
                        pageLoaded = true;
                        // NewsFragment.this.url is used because the parameter of the same name
                        // shadows the field.
                        view.loadUrl(NewsFragment.this.url);
                    }
                }


                webView.scrollTo(0, 0);
            }

            @Override
            public void onLoadResource(WebView view, String url) {


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For section 12, a link to the site's "/home" page built from the start address
                // is replaced by the start address itself before it is loaded.
                if (section == 12 && url.equals(NewsFragment.this.url.replace("/foro","") + "/home")) {
                    url = NewsFragment.this.url;
                }
                if (url.endsWith(".mp4")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setDataAndType(Uri.parse(url), "video/*");
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(browserIntent);
                } else {
                    view.loadUrl(url);
                    view.scrollTo(0, 0);
                }
                return true;
            }
        });

        View nonVideoLayout = viewInflated.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = viewInflated.findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        videoHelper = new FullscreenChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {

            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

        };

        videoHelper.setOnToggledFullscreen(lockLandscape -> {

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

        });

        webView.setWebChromeClient(videoHelper);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);


        webView.loadUrl(url);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(false);

        // Returning true for ACTION_MOVE consumes drag events before they reach the WebView. Taps
        // and other events pass through.
        webView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);

        webView.setOnKeyListener((v, keyCode, event) -> {

            // Back is handled only on key release and only while the WebView has history.
            // Otherwise false is returned so the activity handles back as usual.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {

                if (webView.canGoBack()) {
                    handler.sendEmptyMessage(1);
                    return true;
                }

            }
            return false;
        });
        // Only the non-news sections get the AdManager margin on the normal content layout.
        if (section > 0) {
            AdManager adManager = new AdManager(context);
            adManager.applyMargin(nonVideoLayout, 4, false);
        }

        return viewInflated;
    }

    // Updates the security provider on devices before Lollipop
    private void installProvider() {

        // The update runs only below API 21 and asynchronously. Both listener methods are empty,
        // so success or failure changes nothing here.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {
                    }

                    @Override
                    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                    }


                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void goBack() {
        webView.goBack();
    }

}
