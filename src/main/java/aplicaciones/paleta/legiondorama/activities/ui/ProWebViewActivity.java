/*
 * Shows a full-screen WebView that loads a provider page (videoUrl) and watches the resources it
 * loads for a playable stream address. Once a stream is found, showPlayback stores it in
 * resolvedUrl and shows the control overlay. Depending on operation, it then passes the stream to
 * VideoPlayerHelper to play or download, or finishes the activity. The provider (playerName) and
 * the mode (operation) come from the launch extras or from saved state, and many branches test
 * substrings of playerName. The inner WebViewClient drives the flow: it classifies loaded URLs,
 * keeps every navigation inside the view, answers blocked requests with empty bodies, and may
 * start one ApiRequestTask retry after captcha or HTTP errors. onCreate must call findViews before
 * bindClickListeners and setupWebView, because both use the views that findViews looks up.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.video.VideoPlayerHelper;

import app.net.request.ApiRequestTask;
import app.ads.AppPrefs;
import app.ads.ResponseParser;
import app.main.core.stats.PlaybackStats;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ProWebViewActivity extends AppCompatActivity implements View.OnClickListener, ApiRequestTask.RequestCallback {

    /**
     * Static, so its value is shared by every instance of this activity. showPlayback sets it, as
     * do stage-4 detection and FHD quality changes, and the settings button empties it. The play
     * button only opens its menu while this is non-empty.
     */
    private static String resolvedUrl = "";

    /**
     * Static titles are restored from extras or saved state, then passed to the cast, download and
     * playback helpers.
     */
    private static String animeTitle = "";
    private static String episodeTitle = "";
    private ImageView playButton;
    private ImageView downloadButton;
    private ImageView rotationButton;
    private ImageView reloadButton;
    private ImageView helpButton;
    private ImageView closeButton;
    private ImageView tvButton;
    private ImageView quitButton;
    private ImageView optionsButton;
    private ImageView browserButton;
    private ImageView settingsButton;
    private WebSettings webSettings;
    private Button skipAdsButton;
    private LinearLayout optionsLayout;
    private LinearLayout blackLayout;
    /**
     * While false, onLoadResource sends each loaded URL to classifyUrl. Once true, it only watches
     * for "pk_video" and FHD quality-change URLs.
     */
    private boolean streamReady = false;
    /**
     * Passed to playerManager.rotate and replaced by the value it returns, so each tap moves on
     * from the previous mode.
     */
    private int orientationMode = 0;
    private String playerName = "";
    private String videoType;
    /**
     * Replaced by the second element of each loadCandidateUrl result and passed back into the next
     * call.
     */
    private String quality = "0p";
    private String videoUrl;
    private boolean loadComplete = false;
    /**
     * 0 plays normally and opens stats, 1 is download-only with controls hidden, and 3 starts
     * playback and finishes inside showPlayback.
     */
    private int operation = 0;
    /**
     * Set by the settings button and by FHD quality detection. While true, the mode-4 download
     * listener shows playback but does not rebuild the local player HTML.
     */
    private boolean qualityChanged = false;
    private PlaybackStats playbackStats;
    /**
     * Set when a "pk_video" resource loads for a player whose name contains "4". It lets
     * resumeWebView resume that player's WebView.
     */
    private boolean pkVideoSeen = false;
    /**
     * Read from the isHardwareAcceleration preference. When true, configureWebView is skipped, and
     * the value is also passed to applyPlayerSettings.
     */
    private boolean noCache = false;


    private ApiRequestTask requestTask;
    private Activity activity;
    private WebView webView;
    private VideoPlayerHelper videoHelper;

    private Context context;
    private ResponseParser playerManager;
    private AppPrefs prefsHelper;

    /**
     * Cancels the retry request if one was started; any exception is swallowed. Called from
     * onDestroy.
     */
    private void removeAsyncProccess() {
        try {
            if (requestTask != null) {
                requestTask.cancel(true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {

        // Pauses the page before leaving and hands orientation back to the system, undoing any
        // lock set by the rotation button.
        webView.onPause();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onBackPressed();

    }


    @Override
    public void onClick(View v) {


        // Every button registered in bindClickListeners lands here; the play button has its own
        // lambda in setupPlayButton.
        switch (v.getId()) {

            case R.id.skip_ads:
                videoHelper.openVideoUrl(resolvedUrl, videoUrl, webView, webSettings, 0);
                break;
            case R.id.iv_reload:
                // Clearing streamReady makes onLoadResource classify the URLs of the reloaded page
                // again, so a fresh stream can replace the old one.
                autoPlay = false;
                streamReady = false;
                videoHelper.loadVideo(webView, 0, resolvedUrl, videoUrl, playerName, blackLayout, webSettings, this);
                break;
            case R.id.iv_dwn:
                videoHelper.showDownloadOptions(resolvedUrl, userAgent, animeTitle, episodeTitle, activity, videoUrl);
                break;
            case R.id.iv_settings:
                // Forgets the current stream so that the next detected URL becomes the new one.
                // qualityChanged stops the mode-4 download listener from rebuilding the player
                // HTML.
                resolvedUrl = "";
                streamReady = false;
                autoPlay = true;
                qualityChanged = true;

                // Exact "F3" does not get a dialog: the user agent is applied with the flag set to
                // true, and the provider page is reloaded with "?autoplay=1".
                if (playerName.equals("F3")) {
                    videoHelper.applyUserAgent(webSettings, playerName, true);

                    Toast.makeText(context,
                            "Habilitando modo calidades, ahora puede cambiarla desde el icono engranaje inferior del proveedor es posible tenga que adelantar o retrasar unos segundos el vídeo para que se refleje el cambio.",
                            Toast.LENGTH_SHORT).show();
                    webView.loadUrl(videoUrl + "?autoplay=1");
                    optionsLayout.setVisibility(View.INVISIBLE);
                } else {
                    videoHelper.showQualityDialog(0, videoUrl, webView, playerName);
                }
                break;
            case R.id.iv_browser:
                String url = videoUrl;
                if (playerName.contains("F3")) {
                    url = url.replace("embed", "");
                }
                videoHelper.openInBrowser(url);
                break;

            case R.id.iv_tv:
                playerManager.cast(0, resolvedUrl);
                break;
            case R.id.iv_options:
                videoHelper.showOptions(videoUrl);

                break;
            case R.id.iv_quit:
                videoHelper.confirmExit(this);
                break;
            case R.id.iv_help:

                videoHelper.openHelp(this);
                break;
            case R.id.iv_close:
                optionsLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.iv_rotation:
                toggleRotation();

                break;
        }

    }

    @SuppressLint({"JavascriptInterface", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar before the layout is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_pro_web_view);


        // Both branches read the same keys that onSaveInstanceState writes. On a fresh launch a
        // missing "operation" extra defaults to 0.
        if (savedInstanceState != null) {

            videoUrl = savedInstanceState.getString("video_url");
            videoType = savedInstanceState.getString("type_video");
            animeTitle = savedInstanceState.getString("anime");
            animeId = savedInstanceState.getString("anime_id");
            episodeTitle = savedInstanceState.getString("episode");
            episodeId = savedInstanceState.getString("episode_id");
            nextEpisodeId = savedInstanceState.getString("next_episode_id");
            playerName = savedInstanceState.getString("player");
            operation = savedInstanceState.getInt("operation");
        } else {
            Intent intentInfo = getIntent();
            videoUrl = intentInfo.getStringExtra("video_url");
            videoType = intentInfo.getStringExtra("type_video");
            animeTitle = intentInfo.getStringExtra("anime");
            animeId = intentInfo.getStringExtra("anime_id");
            episodeTitle = intentInfo.getStringExtra("episode");
            episodeId = intentInfo.getStringExtra("episode_id");
            nextEpisodeId = intentInfo.getStringExtra("next_episode_id");
            playerName = intentInfo.getStringExtra("player");
            operation = intentInfo.getIntExtra("operation", 0);


        }

        // context and activity both point at this activity and are used by the helpers and
        // dialogs.
        context = this;
        activity = this;
        videoHelper = new VideoPlayerHelper(context);
        playerManager = new ResponseParser(context);
        prefsHelper = new AppPrefs();
        playerManager.applyScreenMode(0, this);
        // The overlay depends on the isPurpleIcons preference, and download-only mode (operation
        // 1) turns it off below.
        showControls = prefsHelper.isPurpleIcons(context);
        noCache = prefsHelper.isHardwareAcceleration(context);
        avoidDoubleSound = prefsHelper.isAvoidDoubleSound(context);
        playbackStats = new PlaybackStats(context);
        // Operation 0 opens stats under playerName and operation 1 records download-only. Any
        // other value, such as 3, does neither.
        if (operation == 0) {
            playbackStats.open(playerName);
        } else if (operation == 1) {
            playbackStats.downloadOnly();
            showControls = false;
        }

        findViews();

        bindClickListeners();

        setupWebView();


    }

    /**
     * Set by loadPlayerHtml for "4" players once the provider page has been blanked and paused.
     * Read when deciding whether to show the view and whether to inject the play script.
     */
    private boolean pausedForPlayer = false;

    /**
     * Does nothing when isCloud is true. On API 22 and later, cookies are removed asynchronously
     * (null callback) and then flushed; older versions go through CookieSyncManager.
     */
    public void clearWebCache() {

        if (!prefsHelper.isCloud(context)) {
            webView.clearCache(true);
            webView.clearHistory();

            if (Build.VERSION.SDK_INT >= 22) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }

    }

    /**
     * @param sourceId source id, could be 0 on pause and 1 on destroy
     */
    private void stopWebView(int sourceId) {
        // sourceId 0 only pauses the page. pauseTimers acts on every WebView in the process, so
        // the destroy path blanks the page and then resumes timers and the view.
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
            if (sourceId == 1) {
                webView.loadUrl("about:blank");
                webView.resumeTimers();
                webView.onResume();

                // For names containing "STREAM", the view reference is also dropped after
                // blanking.
                if (playerName.contains("STREAM")) {
                    webView.loadUrl("about:blank");
                    webView = null;

                }
            }

        }

    }

    @Override
    public void onDestroy() {

        // Any name containing "3" qualifies, including "FIRE-3", which the repair redirect in
        // shouldOverrideUrlLoading assigns.
        if (playerName.contains("FHD") || (playerName.contains("3"))) {
            clearWebCache();
        }
        // Tears the page down and cancels the pending request before the framework destroys the
        // activity.
        stopWebView(1);
        removeAsyncProccess();
        super.onDestroy();

    }

    @Override
    public void onPause() {

        // Pauses playback whenever the activity leaves the foreground; onStop repeats this after
        // super.onStop.
        stopWebView(0);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Rebuilds the parser and prefs and reapplies the screen mode each time the activity
        // returns, then resumes the WebView.
        context = this;
        playerManager = new ResponseParser(context);
        prefsHelper = new AppPrefs();
        playerManager.applyScreenMode(0, this);

        resumeWebView();
        super.onResume();
    }

    private void resumeWebView() {
        try {
            // "4" players resume only after pk_video has loaded, or once through resumeAllowed,
            // which starts true and is used up on the first resume. Other players always resume.
            // Exceptions are ignored.
            if (playerName.contains("4")) {
                if (pkVideoSeen || resumeAllowed) {
                    resumeAllowed = false;
                    webView.resumeTimers();
                    webView.onResume();
                }
            } else {
                webView.resumeTimers();
                webView.onResume();
            }

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // These keys must match the reads in onCreate; the titles and ids are restored from here
        // after recreation.
        savedInstanceState.putString("video_url", videoUrl);
        savedInstanceState.putString("type_video", videoType);
        savedInstanceState.putString("player", playerName);
        savedInstanceState.putInt("operation", operation);
        savedInstanceState.putString("anime", animeTitle);
        savedInstanceState.putString("episode", episodeTitle);
        savedInstanceState.putString("anime_id", animeId);
        savedInstanceState.putString("episode_id", episodeId);
        savedInstanceState.putString("next_episode_id", nextEpisodeId);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        stopWebView(0);
    }

    private void bindClickListeners() {

        skipAdsButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        browserButton.setOnClickListener(this);
        rotationButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        tvButton.setOnClickListener(this);
        quitButton.setOnClickListener(this);


    }

    /**
     * Uses a hardware layer on KitKat and later and a software layer before that, and always
     * disables the HTTP cache. Only runs when noCache is false.
     */
    private void configureWebView(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private void findViews() {
        skipAdsButton = findViewById(R.id.skip_ads);
        reloadButton = findViewById(R.id.iv_reload);

        downloadButton = findViewById(R.id.iv_dwn);
        settingsButton = findViewById(R.id.iv_settings);
        browserButton = findViewById(R.id.iv_browser);

        rotationButton = findViewById(R.id.iv_rotation);
        helpButton = findViewById(R.id.iv_help);
        closeButton = findViewById(R.id.iv_close);
        tvButton = findViewById(R.id.iv_tv);
        quitButton = findViewById(R.id.iv_quit);
        optionsButton = findViewById(R.id.iv_options);

        optionsLayout = findViewById(R.id.ll_options);
        blackLayout = findViewById(R.id.ll_black);
        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.BLACK);

        // The cast setup, button rules and play button are only prepared when the overlay is
        // shown; otherwise the options bar stays hidden.
        if (showControls) {
            videoHelper.initCast(this, animeTitle, episodeTitle);
            videoHelper.applyPlayerButtonRules(playerName, settingsButton, browserButton, reloadButton,
                    0, downloadButton, tvButton, this);
            setupPlayButton();
            initPlayer();
        } else {
            optionsLayout.setVisibility(View.INVISIBLE);
        }
        if(!noCache) {
            configureWebView();
        }
    }

    /**
     * Sends episodeId and animeId as strings; String.valueOf turns a null id into "null". The
     * numeric codes are passed to ApiRequestTask as they are.
     */
    private void startRequest() {

        ArrayList<String> params = new ArrayList<String>(Arrays.asList(String.valueOf(episodeId),
                String.valueOf(animeId)));

        requestTask = new ApiRequestTask(this, context, 15, 23, 23, params);
        requestTask.execute();

    }

    private void toggleRotation() {
        // rotate receives the current mode and returns the next one, which is stored for the
        // following tap.
        orientationMode = playerManager.rotate(orientationMode, this);
    }

    private void initPlayer() {
        videoHelper.setUpCastButton(this);
    }

    private void setupPlayButton() {
        playButton = findViewById(R.id.iv_play);
        // Shows the player menu only after a stream has been resolved; before that it shows a
        // toast asking the user to press play again.
        playButton.setOnClickListener(v -> {

            if (!TextUtils.isEmpty(resolvedUrl)) {
                videoHelper.showPlayerMenu(resolvedUrl, playerName, userAgent, animeId,
                        nextEpisodeId, this, optionsLayout, videoUrl);
            } else {
                Toast.makeText(context, "Favor de dar play video again", Toast.LENGTH_LONG).show();
            }
        });
        videoHelper.registerCastListener();
    }

    /**
     * Lets a "4" player resume once before pk_video has been seen; resumeWebView clears it on
     * first use.
     */
    private boolean resumeAllowed = true;
    private boolean showControls = true;
    private String userAgent;
    private boolean autoPlay = true;
    private boolean avoidDoubleSound = false;

    @SuppressLint("ClickableViewAccessibility")
    private void setupWebView() {

        // The client is set before loadUrl so the first page's resources are already watched. If
        // applyPlayerSettings returns 1, the black overlay is hidden after a delay.
        webView.setWebViewClient(new ProWebViewClient());
        webSettings = webView.getSettings();
        userAgent = videoHelper.applyUserAgent(webSettings, playerName, false);
        if (videoHelper.applyPlayerSettings(0, webSettings, blackLayout, playerName, videoUrl, noCache) == 1) {
            videoHelper.hideLayoutDelayed(blackLayout, this);
        }

        // "4" players stay hidden until onPageFinished or a pk_video resource shows them.
        if (playerName.contains("4")) {
            webView.setVisibility(View.GONE);
        }

        webView.loadUrl(videoUrl);
        // Reset after starting the load so that resources from this page go through classifyUrl.
        streamReady = false;
        // The gesture listener is attached when controls are shown or when operation is 1 or
        // higher.
        if (showControls || operation >= 1) {
            try {
                webView.setOnTouchListener(touchListener);
            } catch (Exception ignored) {
            }
        }
        playerManager.attach(this);
        // The lambda's userAgent parameter shadows the field and is copied into it. In mode 4 (set
        // by stage-4 detection) the "download" is treated as the stream itself; otherwise the
        // download options are shown.
        webView.setDownloadListener((urlDownloaded, userAgent, contentDisposition, mimeType, contentLength) -> {
            this.userAgent = userAgent;

            if (downloadMode != 4) {

                videoHelper.showDownloadOptions(urlDownloaded, this.userAgent, animeTitle, episodeTitle, activity, videoUrl);
            } else {

                showPlayback(urlDownloaded);

                if (!qualityChanged) {

                    loadPlayerHtml(urlDownloaded);
                }

            }

        });


    }


    /**
     * For "4" players, the provider page is hidden, blanked and paused before the local player
     * HTML replaces it, so only the local player plays.
     */
    public void loadPlayerHtml(String resolvedUrl) {

        if (playerName != null && playerName.contains("4")) {
            pausedForPlayer = true;
            webView.setVisibility(View.GONE);
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.pauseTimers();
        }

        // The helper builds a page for the resolved URL, which is loaded with loadData and a null
        // encoding.
        String html = videoHelper.buildVideoHtml(resolvedUrl, webSettings);
        webView.setBackgroundColor(Color.BLACK);
        webView.loadData(html, "text/html", null);
        if (!avoidDoubleSound) {
            // Right after the block above, this condition holds for any name that contains "4" and
            // for any name that does not, so here the injected play depends only on
            // avoidDoubleSound.
            if ((pausedForPlayer && playerName.contains("4")) || !playerName.contains("4")) {

                // Starts the first video element on the page through JavaScript.
                webView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
            }
        }
    }

    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {

    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int requestType) {

    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int requestId, int requestSubId) {
    }


    @Override
    public void asyncRequestWithError(String error, int requestId, int requestSubId) {
    }

    /**
     * Per-client captcha state: httpErrorState starts at -1, becomes 1 after a 403 from F1C/F1A,
     * and becomes 0 when a recaptcha request is seen after that failure. reloadOnCaptcha asks
     * onPageFinished to reload videoUrl.
     */
    private class ProWebViewClient extends WebViewClient {
        int httpErrorState = -1;
        boolean captchaFailed = false;
        int reloadOnCaptcha = 0;

        @Override
        public void onLoadResource(WebView view, String url) {
            // A chk_captcha resource for F1C or F1A marks the page so that it is reloaded when it
            // finishes.
            if (url.contains("chk_captcha") && (playerName.equals("F1C") || playerName.equals("F1A"))) {
                reloadOnCaptcha = 1;
            }
            if (!streamReady) {


                // Stage 2 builds the local player and shows playback; stage 1 only shows playback;
                // stage 3 shows the URL returned by resolveAmazonUrl; stage 4 switches to download
                // hand-over. Any other value leaves streamReady false so the next resource is
                // tried.
                int stageId = videoHelper.classifyUrl(url, playerName, videoUrl, view, blackLayout);
                if (stageId == 2) {
                    loadPlayerHtml(url);
                    showPlayback(url);

                } else if (stageId == 1) {
                    showPlayback(url);

                } else if (stageId == 3) {
                    showPlayback(videoHelper.resolveAmazonUrl(url, stageId));

                } else if (stageId == 4) {
                    // the stream is handed over by the download listener
                    downloadMode = 4;
                    // streamReady is set before loadUrl so that the resources this load triggers
                    // are not classified again.
                    streamReady = true;
                    resolvedUrl = url;
                    view.loadUrl(url);

                    blackLayout.setVisibility(View.INVISIBLE);

                }


            } else {
                // After a stream is ready, a pk_video resource reveals and resumes the "4"
                // player's view.
                if (playerName.contains("4") && url.contains("pk_video")) {

                    pkVideoSeen = true;
                    webView.setVisibility(View.VISIBLE);
                    webView.onResume();
                    webView.resumeTimers();
                } else if (playerName.contains("FHD") && ((url.contains("https://v") && url.contains(".logger.pw")) || url.contains("leasewebcdn")
                        || ((url.contains("www") && (url.contains(".o0-2.com") || url.contains(".o0-3.com") || url.contains(".o0-")) && url.contains("token")))
                )) {
                    // A logger URL resets streamReady so classification starts again; the other
                    // matched URLs become the new stream. Both branches set autoPlay and
                    // qualityChanged.
                    if (url.contains("https://v") && url.contains(".logger.pw")) {
                        streamReady = false;
                    } else {


                        resolvedUrl = url;
                        streamReady = true;
                        Toast.makeText(context, "Detectado cambio calidad, ya puede descargar o usar reproductor nativo en calidad seleccionada", Toast.LENGTH_SHORT).show();
                    }
                    autoPlay = true;
                    qualityChanged = true;



                }


            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A pending captcha reload wins over all other handling and is cleared so that it runs
            // only once.
            if (reloadOnCaptcha == 1) {
                reloadOnCaptcha = 0;
                webView.loadUrl(videoUrl);

            } else {

                // For F1C, or for F1A after a captcha failure, a 403 state together with
                // googleRetries at 1 starts one API retry and shows the error page. Setting the
                // counter to 0 stops later pages from repeating this.
                if (playerName.equals("F1C") || (playerName.equals("F1A") && captchaFailed)) {
                    captchaFailed = false;
                    if (httpErrorState == 1) {
                        if (googleRetries == 1) {
                            startRequest();
                            playbackStats.retry();
                            webView.setBackgroundColor(Color.BLACK);
                            webView.loadData(videoHelper.buildErrorHtml(), "text/html", null);
                            googleRetries = 0;
                        }

                    }
                }
            }
            // "4" players become visible here unless loadPlayerHtml has already hidden the
            // provider page.
            if (!pausedForPlayer && playerName.contains("4")) {
                webView.setVisibility(View.VISIBLE);

            }

            videoHelper.handlePageLoaded(playerName, videoUrl, streamReady, loadComplete, 0, view, url, blackLayout, autoPlay, showControls);
            // The play script is injected except for F0, FSTREAM, or when avoidDoubleSound is on.
            // "4" players only get it after their page has been replaced.
            if (!playerName.contains("F0") && !playerName.contains("FSTREAM") && !avoidDoubleSound) {
                if ((pausedForPlayer && playerName.contains("4")) || !playerName.contains("4")) {

                    webView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");

                }
            }


        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so every navigation is handled here and none by the default
            // loader. Captcha pages are loaded into the same view.
            if (url.contains("chk_captcha") && (playerName.equals("F1C") || playerName.equals("F1A"))) {

                webView.loadUrl(url);
            } else if (url.contains("repair") && playerName.equals("F1S")) {
                streamReady = false;
                playerName = "FIRE-3";
                webSettings = webView.getSettings();
                userAgent = videoHelper.applyUserAgent(webSettings, playerName, false);
                videoHelper.applyPlayerSettings(0, webSettings, blackLayout, playerName, videoUrl, noCache);
                videoUrl = url;
                webView.loadUrl(url);
                blackLayout.setVisibility(View.INVISIBLE);

            } else if ((playerName.contains("4") && !streamReady) || !playerName.contains("4")) {
                // loadCandidateUrl returns a list whose element 0 is the new streamReady flag and
                // element 1 the new quality; for "4" players this only runs before a stream is
                // ready.
                ArrayList<Object> objectList = videoHelper.loadCandidateUrl(0, view, blackLayout,
                        videoType, videoUrl, playerName, url, quality, streamReady);

                streamReady = (boolean) objectList.get(0);
                quality = (String) objectList.get(1);
            }


            return true;
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String webUrl) {


            // A recaptcha request after a failure sets the state to 0, so onPageFinished does not
            // start the retry.
            if ((webUrl.contains("google") && (webUrl.contains("recaptcha")) && (playerName.equals("F1C") || playerName.equals("F1A")))) {
                if (captchaFailed) {
                    httpErrorState = 0;


                }
            }
            // A blocked request gets an empty text/plain body instead of going to the network.
            if (videoHelper.isBlockedRequest(webUrl, playerName)) {
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
            }
            return super.shouldInterceptRequest(view, webUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    String urlError = String.valueOf(request.getUrl());

                    // A 403 from F1C/F1A flags a captcha failure for onPageFinished to handle. A
                    // 404 on a non-.ico URL containing "google" uses the same single retry as
                    // onPageFinished.
                    if (errorResponse.getStatusCode() == 403 && (playerName.equals("F1C") || playerName.equals("F1A"))) {
                        captchaFailed = true;
                        httpErrorState = 1;
                    } else if (errorResponse.getStatusCode() == 404 && !urlError.contains(".ico") && (urlError.contains("google"))) {
                        if (googleRetries == 1) {
                            startRequest();
                            playbackStats.retry();
                            googleRetries = 0;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            super.onReceivedHttpError(view, request, errorResponse);
        }

    }


    /**
     * With operation 1, onCreate has already set showControls to false, so only the download-only
     * layout below is applied, followed by the download dialog.
     */
    private void showPlayback(String url) {
        resolvedUrl = url;
        if (showControls) {
            optionsLayout.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);

            videoHelper.showCastButton(resolvedUrl);

            downloadButton.setVisibility(View.VISIBLE);
            optionsButton.setVisibility(View.VISIBLE);
            tvButton.setVisibility(View.VISIBLE);
            blackLayout.setVisibility(View.INVISIBLE);
        }

        if (operation == 1) {
            optionsLayout.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            reloadButton.setVisibility(View.INVISIBLE);
            rotationButton.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
            quitButton.setVisibility(View.INVISIBLE);
            helpButton.setVisibility(View.INVISIBLE);
        }
        videoHelper.applyRemoteButtonRules(playerName, settingsButton, browserButton, reloadButton, downloadButton, tvButton, this);
        // Marks the stream as ready so that onLoadResource stops classifying new URLs.
        streamReady = true;
        // Operation 3 passes its own value to startPlayback and closes this activity right away.
        if (!finished && operation == 3) {
            videoHelper.startPlayback(resolvedUrl, playerName, userAgent, animeTitle, episodeTitle, this, optionsLayout,
                    animeId, nextEpisodeId, operation, videoUrl);
            finish();
        } else {
            // Automatic playback is skipped for download-only mode, when controls are hidden, and
            // for F3 and F0 providers, which keep playing in the page.
            if (!finished && operation != 1 && showControls && !playerName.contains("F3") && !playerName.contains("F0")) {
                videoHelper.startPlayback(resolvedUrl, playerName, userAgent, animeTitle, episodeTitle, this, optionsLayout,
                        animeId, nextEpisodeId, 0, videoUrl);
            } else if (!finished && operation == 1) {
                videoHelper.showDownloadOptions(resolvedUrl, userAgent, animeTitle, episodeTitle, activity, videoUrl);
            }
        }

    }

    private String animeId;
    private String episodeId;
    private String nextEpisodeId;
    private boolean finished = false;
    /**
     * 4 once stage-4 detection has run; it decides how the download listener treats a download.
     */
    int downloadMode = 0;
    /**
     * Starts at 1 and is zeroed by whichever path retries first, so at most one retry request is
     * made.
     */
    private int googleRetries = 1;

    /**
     * Created on the first touch and reused for later ones.
     */
    private GestureDetector gestureDetector = null;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            try {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ProWebViewActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {


                            return false;
                        }


                        @Override
                        public boolean onDoubleTapEvent(MotionEvent e) {
                            // When opening-skip is enabled and allowed, the opening state is set
                            // to 0 and the options bar is shown; after 3000 ms the state is set to
                            // 1 and the bar is hidden again.
                            if (playerManager.isSkipEnabled()) {
                                if (playerManager.canSkipOpening(ProWebViewActivity.this)) {
                                    playerManager.setOpeningState(ProWebViewActivity.this, 0);
                                    optionsLayout.setVisibility(View.VISIBLE);
                                    new Handler().postDelayed(() -> {

                                        playerManager.setOpeningState(ProWebViewActivity.this, 1);
                                        optionsLayout.setVisibility(View.INVISIBLE);
                                    }, 3000);
                                }
                            }
                            return true;
                        }

                    });
                }
                gestureDetector.onTouchEvent(event);
            } catch (Exception ignored) {
            }

            // Returns false so the WebView still receives every touch, including taps the detector
            // has already seen.
            return false;
        }
    };


}
