/*
 * Plays an episode by loading a host page in a full-screen WebView and watching each resource it
 * requests until VideoPlayerHelper recognises one as the video stream. ProVideoWebClient passes
 * loaded URLs to classifyUrl. A hit goes to onVideoFound, which reveals the controls and then
 * hands the link to a player or offers downloads; loadVideoData can also replace the page with the
 * helper's own HTML. Flags such as videoReady, settingsChanged, loadState and pendingLoad are
 * shared by the client callbacks, the click handler and the download listener. onCreate must read
 * the extras before bindViews and setupWebView, because both depend on player, operation and
 * controlsEnabled.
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
import android.view.ViewGroup;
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
import aplicaciones.paleta.legiondorama.video.VideoEnabledWebView;
import aplicaciones.paleta.legiondorama.video.FullscreenChromeClient;
import aplicaciones.paleta.legiondorama.video.VideoPlayerHelper;

import app.net.request.ApiRequestTask;
import app.ads.ResponseParser;
import app.ads.AppPrefs;
import app.main.core.stats.PlaybackStats;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Serves as the click listener for every control button and as the request callback; all four
 * callback methods are empty, so a request from startAsyncRequest has no effect inside this class
 * beyond being sent.
 */
public class ProVideoActivity extends AppCompatActivity implements View.OnClickListener, ApiRequestTask.RequestCallback {



    // WebView AND LOAD
    private VideoEnabledWebView webView;
    /**
     * Set by applyUserAgent and replaced by the user agent the download listener reports; it
     * travels with the video link to players and downloads.
     */
    private String userAgent;
    private FullscreenChromeClient chromeClient;
    private WebSettings webSettings;

    private String videoUrl;
    /**
     * While false, onLoadResource classifies every loaded resource, so clearing it restarts link
     * detection; it becomes true once a link is taken.
     */
    private boolean videoReady = false;

    // HELPERS
    private VideoPlayerHelper videoResolver;
    /**
     * Handles screen mode, rotation, casting and the opening-skip state.
     */
    private ResponseParser playbackSettings;
    private AppPrefs preferences;
    private Context context;
    private Activity activity;


    // VIEWS
    private Button skipAdsButton;
    private ImageView reloadButton;
    private ImageView downloadButton;
    private ImageView settingsButton;
    private ImageView browserButton;
    private ImageView rotationButton;
    private ImageView helpButton;
    private ImageView closeButton;
    private ImageView optionsButton;
    private ImageView tvButton;
    private ImageView quitButton;
    private ImageView playButton;
    private LinearLayout optionsLayout;
    private LinearLayout blackLayout;
    /**
     * Passed to rotate, which returns the next mode to keep.
     */
    private int rotationMode = 0;


    /**
     * Player code taken from the extras. Behaviour branches on exact values and on substrings it
     * contains, and the repair branch in shouldOverrideUrlLoading rewrites it.
     */
    private String player = "";
    /**
     * Last quality returned by loadCandidateUrl, fed back to it on the next override.
     */
    private String quality = "";


    // VIDEO OBJECTS
    private static String videoLink = "";
    private static String animeTitle = "";
    private static String episodeTitle = "";
    private String videoType;
    private String animeId;
    private String episodeId;
    private String nextEpisodeId;
    /**
     * Read from isPurpleIcons and forced false in download-only mode; it gates the cast setup, the
     * play button and the visibility of the controls.
     */
    private boolean controlsEnabled = true;
    /**
     * Returned by handlePageLoaded and passed back to it on the next page finish; the click
     * handler and FHD detection also set it.
     */
    private boolean pendingLoad = true;
    /**
     * Mode from the extras: 0 opens stats, 1 is download only, 2 stops stats, and 3 makes
     * onVideoFound start playback and finish this activity.
     */
    private int operation = 0;
    /**
     * Once true, a found video is no longer replaced with the helper's HTML; it is set by the
     * quality dialog and by FHD quality detection.
     */
    private boolean settingsChanged = false;

    // BOOLEAN
    private boolean pkVideoReady = false;
    /**
     * Lets the first resume of a "4" player through before pk_video has been seen.
     */
    private boolean resumePending = true;
    /**
     * Set when loadVideoData blanks the page for a "4" player; the play script for those players
     * waits on it.
     */
    private boolean blankPageLoaded = false;
    /**
     * Read from isHardwareAcceleration; when false, bindViews calls configureWebLayer.
     */
    private boolean softwareRender = false;
    private boolean skipNavigation = false;
    /**
     * When true, onPageFinished and the settings-changed path in onLoadResource skip the script
     * that starts the video.
     */
    private boolean avoidDoubleSound = false;
    /**
     * Makes the STREAM about:blank handling in onPageFinished run once; releaseWebView(1) also
     * sets it.
     */
    private boolean streamStarted = false;



    private PlaybackStats playbackStats;
    private ApiRequestTask asyncTask;

    /**
     * Becomes 4 when classifyUrl returns 4, telling the download listener that the download is the
     * video itself.
     */
    int loadState = 0;
    /**
     * Allows exactly one fallback request; both retry paths set it to 0 after firing.
     */
    private int retryCount = 1;



    /*
     **************************** OVERRIDE METHODS **********************************************
     */

    @SuppressLint({"JavascriptInterface", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Full-screen flags go on before setContentView, so the layout is laid out without a
        // status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_pro_video);
        // A saved state wins over the intent, so a recreated activity keeps the same video. The
        // keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            videoUrl = savedInstanceState.getString("video_url");
            videoType = savedInstanceState.getString("type_video");
            animeTitle = savedInstanceState.getString("anime");
            animeId = savedInstanceState.getString("anime_id");
            nextEpisodeId = savedInstanceState.getString("next_episode_id");
            episodeTitle = savedInstanceState.getString("episode");
            episodeId = savedInstanceState.getString("episode_id");
            player = savedInstanceState.getString("player");
            operation = savedInstanceState.getInt("operation");
        }else{
            Intent intent = getIntent();
            videoUrl = intent.getStringExtra("video_url");
            videoType = intent.getStringExtra("type_video");
            animeTitle = intent.getStringExtra("anime");
            animeId = intent.getStringExtra("anime_id");
            nextEpisodeId = intent.getStringExtra("next_episode_id");
            episodeTitle = intent.getStringExtra("episode");
            episodeId = intent.getStringExtra("episode_id");
            player = intent.getStringExtra("player");
            operation = intent.getIntExtra("operation",0);
        }


        context = this;
        activity = this;
        videoResolver = new VideoPlayerHelper(context);
        playbackSettings = new ResponseParser(context);
        preferences = new AppPrefs();
        // Screen mode is applied here and again in every onResume.
        playbackSettings.applyScreenMode(0,this);
        controlsEnabled = preferences.isPurpleIcons(context);
        softwareRender = preferences.isHardwareAcceleration(context);
        avoidDoubleSound = preferences.isAvoidDoubleSound(context);
        playbackStats = new PlaybackStats(context);

        // Operation 3 and any other value skip stats here; operation 3 is handled later in
        // onVideoFound.
        if(operation == 0) {
            playbackStats.open(player);
        }else if(operation == 1){
            playbackStats.downloadOnly();
            controlsEnabled = false;
        }else if(operation == 2){
            playbackStats.stop();
        }

        // The order matters: bindViews needs videoResolver and controlsEnabled, setupFullscreen
        // needs the webView bound there, and setupWebView installs the chromeClient built by
        // setupFullscreen.
        bindViews();
        bindClickListeners();
        setupFullscreen();
        setupWebView();
    }

    @Override
    public void onBackPressed() {
        // Pauses the page so media stops, and unlocks any orientation set by rotation, before
        // leaving.
        webView.onPause();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The cache and cookies are cleared only for players whose code contains FHD or 3.
        if( player.contains("FHD") ||  player.contains("3")) {
            clearWebCache();
        }
        // Mode 1 blanks the page as well as pausing it.
        releaseWebView(1);
        removeAsyncProccess();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Mode 0 only pauses the page and its timers.
        releaseWebView(0);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The helpers are rebuilt and the screen mode reapplied on each resume, before the WebView
        // itself is resumed.
        context = this;
        playbackSettings = new ResponseParser(context);
        preferences = new AppPrefs();
        playbackSettings.applyScreenMode(0,this);
        resumeWebView();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Saves the same keys that onCreate restores; quality and the found link are not saved.
        outBundle.putString("video_url", videoUrl);
        outBundle.putString("type_video", videoType);
        outBundle.putString("player", player);
        outBundle.putString("anime", animeTitle);
        outBundle.putString("episode", episodeTitle);
        outBundle.putString("anime_id", animeId);
        outBundle.putString("episode_id", episodeId);
        outBundle.putString("next_episode_id", nextEpisodeId);
        outBundle.putInt("operation",operation);
        super.onSaveInstanceState(outBundle);
    }

    @Override
    public void onStop() {
        // Pauses again on stop, in the same way as onPause.
        super.onStop();
        releaseWebView(0);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Cancels a pending fallback request; any exception from the cancel is ignored.
     */
    private void removeAsyncProccess(){
        try {
            if (asyncTask != null) {
                asyncTask.cancel(true);
            }
        }catch (Exception e){ }
    }


    @Override
    public void onClick(View view) {
         {
            switch (view.getId()) {
                case R.id.skip_ads:
                    // Opens the found link together with the page URL, using mode 1.
                    videoResolver.openVideoUrl(videoLink,videoUrl,webView,webSettings,1);
                    break;
                case R.id.iv_reload:
                    // Clearing readiness makes onLoadResource look for a link again after the
                    // reload.
                    pendingLoad = false;
                    videoReady = false;
                     // RANDOM reapplies its user agent and settings and reloads the page itself,
                     // showing a toast; every other player reloads through loadVideo.
                     if (player.equals("RANDOM")) {
                        userAgent = videoResolver.applyUserAgent(webSettings,player,false);
                         if(videoResolver.applyPlayerSettings(1,webSettings,blackLayout,player,videoUrl,softwareRender) == 1) {
                             videoResolver.hideLayoutDelayed(blackLayout, this);
                         }
                        webView.loadUrl(videoUrl);
                        Toast.makeText(context, "Cambiando opening/ending", Toast.LENGTH_LONG).show();
                    }else{
                         videoResolver.loadVideo(webView, 1, videoLink, videoUrl, player, blackLayout, webSettings, this);
                     }
                    break;
                case R.id.iv_help:
                    videoResolver.openHelp(this);
                    break;

                case R.id.iv_options:
                    videoResolver.showOptions(videoUrl);
                    break;
                case R.id.iv_dwn:
                    videoResolver.showDownloadOptions(videoLink, userAgent,animeTitle, episodeTitle, activity, videoUrl);
                    break;
                case R.id.iv_rotation:
                    toggleRotation();
                    break;
                case R.id.iv_browser:
                    // For F3 players every occurrence of "embed" is removed from the page URL
                    // before it is opened outside the app.
                    if(player.contains("F3")){
                        videoResolver.openInBrowser(videoUrl.replace("embed", ""));
                    }else{
                        videoResolver.openInBrowser(videoUrl);
                    }
                    break;
                case R.id.iv_settings:
                    // Drops the current link and marks settings changed, so the link found after
                    // the quality dialog is kept in the page and not swapped for the helper's
                    // HTML.
                    videoLink = "";
                    videoReady = false;
                    pendingLoad = true;
                    settingsChanged = true;
                    videoResolver.showQualityDialog(1,videoUrl,webView,player);
                    break;
                case R.id.iv_tv:
                    // Casts the currently found link, which may still be empty.
                    playbackSettings.cast(0,videoLink);
                    break;
                case R.id.iv_close:
                    // Only hides the options row; the row reappears when a video is found.
                    optionsLayout.setVisibility(View.INVISIBLE);
                    break;
                case R.id.iv_quit:
                    videoResolver.confirmExit(this);
                    break;
            }
        }
    }

     /*
     **************************** PRIVATE METHODS **********************************************
     */

    private void bindClickListeners() {
        // The play button is not wired here; bindPlayButton handles it, and only when controls are
        // enabled.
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

    private void configureWebLayer() {
        // Uses a hardware layer from KitKat on and a software layer below it; caching is turned
        // off in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private void bindViews(){

        skipAdsButton = findViewById(R.id.skip_ads);
        reloadButton = findViewById(R.id.iv_reload);
        downloadButton = findViewById(R.id.iv_dwn);
        settingsButton = findViewById(R.id.iv_settings);
        browserButton = findViewById(R.id.iv_browser);
        rotationButton = findViewById(R.id.iv_rotation);
        helpButton = findViewById(R.id.iv_help);
        closeButton = findViewById(R.id.iv_close);
        optionsButton = findViewById(R.id.iv_options);
        tvButton = findViewById(R.id.iv_tv);
        quitButton = findViewById(R.id.iv_quit);
        optionsLayout = findViewById(R.id.ll_options);
        blackLayout = findViewById(R.id.ll_black);
        webView = findViewById(R.id.webView);
        // Black background, so nothing light shows before the video or the helper's HTML loads.
        webView.setBackgroundColor(Color.BLACK);

        // With controls on, cast, per-player button rules and the play button are set up;
        // otherwise the options row stays hidden.
        if(controlsEnabled) {
            videoResolver.initCast(this, animeTitle, episodeTitle);
            videoResolver.applyPlayerButtonRules(player, settingsButton, browserButton, reloadButton, 1, downloadButton, tvButton,this);
            bindPlayButton();
            initPlayerSettings();
        }else{
            optionsLayout.setVisibility(View.INVISIBLE);
        }
        if(!softwareRender) {
            configureWebLayer();
        }
    }

    /** RESUME AND SETTINGS **/

    private void resumeWebView() {
        try {
            // A "4" player is resumed only on the first call or after pk_video has loaded, so its
            // hidden page stays paused until then; other players always resume. Exceptions are
            // ignored.
            if (player.contains("4")) {
                if (pkVideoReady || resumePending) {
                    resumePending = false;
                    webView.resumeTimers();
                    webView.onResume();
                }
            } else {
                webView.resumeTimers();
                webView.onResume();
            }
        }catch (Exception e){}

    }


     /*
     **************************** PRIVATE METHODS **********************************************
     */

    private void startAsyncRequest() {
        // Sends the episode and anime ids as parameters; String.valueOf turns a null id into the
        // text "null". Only the first fallback path reaches here, because retryCount is cleared
        // after firing.
        ArrayList<String> params = new ArrayList<>(Arrays.asList(String.valueOf(episodeId), String.valueOf(animeId)));
        asyncTask = new ApiRequestTask(this, context, 15, 23, 23, params);
        asyncTask.execute();
    }


    private void toggleRotation(){
        // rotate returns the next mode, which is stored for the following tap.
        rotationMode = playbackSettings.rotate(rotationMode,this);
    }


    private void setupFullscreen() {
        // The chrome client moves page video between the normal and video layouts, showing the
        // inflated loading view in between; onProgressChanged is overridden to do nothing.
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        chromeClient = new FullscreenChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) { }
        };
        chromeClient.setOnToggledFullscreen(isFullscreen -> {
            // Entering full screen hides the status bar, keeps the screen on and dims the system
            // bars; leaving clears the two flags and shows the bars.
            if (isFullscreen) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });
    }


     private void initPlayerSettings(){
        // Sets up the cast button through the helper.
        videoResolver.setUpCastButton(this);
    }

    private void bindPlayButton() {
        playButton = findViewById(R.id.iv_play);
        // The menu opens only once a link has been found; before that a toast reports that no
        // video link could be obtained.
        playButton.setOnClickListener(view -> {
            if(!TextUtils.isEmpty(videoLink)){
                videoResolver.showPlayerMenu(videoLink, player, userAgent, animeId, nextEpisodeId, this, optionsLayout, videoUrl);
            }else{ Toast.makeText(context, "Upps no fue posible obtener enlace de vídeo.", Toast.LENGTH_LONG).show(); }
        });
         videoResolver.registerCastListener();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupWebView() {
        // The chrome client comes from setupFullscreen, so that method must run first.
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new ProVideoWebClient());
        webSettings = webView.getSettings();
        userAgent = videoResolver.applyUserAgent(webSettings,player,false);
        // When applyPlayerSettings returns 1, the black overlay is hidden after a delay.
        if(videoResolver.applyPlayerSettings(1,webSettings,blackLayout,player,videoUrl,softwareRender) == 1) {
            videoResolver.hideLayoutDelayed(blackLayout, this);
        }
         // "4" players stay hidden until a pk_video resource loads in onLoadResource.
         if(player.contains("4")){
             webView.setVisibility(View.GONE);
         }
         webView.loadUrl(videoUrl);
         // Clears readiness, so detection starts with this load.
         videoReady = false;
        // The double-tap listener is attached when controls are enabled or in any operation from 1
        // up.
        if(controlsEnabled || operation >= 1) {
            try {
                webView.setOnTouchListener(touchListener);
            } catch (Exception e){
            }
        }
        playbackSettings.attach(this);
        // With loadState at 4 (set when classifyUrl returns 4), a download here is the video URL
        // that was loaded directly, so it is taken as the found video and not saved as a file. Any
        // other download goes to the helper's download.
        webView.setDownloadListener((requestedUrl, userAgentValue, contentDisposition, mimeType, contentLength) -> {
            // The user agent reported for the download replaces the one from applyUserAgent.
            userAgent = userAgentValue;
            if(loadState != 4) {
                videoResolver.showDownloadOptions(requestedUrl, userAgent, animeTitle, episodeTitle, activity, videoUrl);
            }else{
                onVideoFound(requestedUrl);
                // As in onLoadResource, the page is kept once settings have changed.
                if(!settingsChanged) {
                    loadVideoData(requestedUrl);
                }
            }
            });
        }

     /**
      * Stores the link and reveals the controls. Afterwards it either starts playback, passing the
      * operation for mode 3 and finishing; starts playback with mode 0 when controls are on and
      * the player is neither F3 nor F0; or shows download options in mode 1.
      */
     public void onVideoFound(String url) {
        this.videoLink = url;
         if (controlsEnabled) {
             optionsLayout.setVisibility(View.VISIBLE);
             playButton.setVisibility(View.VISIBLE);
             videoResolver.showCastButton(videoLink);
             downloadButton.setVisibility(View.VISIBLE);
             optionsButton.setVisibility(View.VISIBLE);
             tvButton.setVisibility(View.VISIBLE);
             blackLayout.setVisibility(View.INVISIBLE);
         }
         // Download-only mode shows the options row with just the download button among the
         // buttons handled here.
         if (operation == 1) {
             optionsLayout.setVisibility(View.VISIBLE);
             downloadButton.setVisibility(View.VISIBLE);
             reloadButton.setVisibility(View.INVISIBLE);
             rotationButton.setVisibility(View.INVISIBLE);
             closeButton.setVisibility(View.INVISIBLE);
             quitButton.setVisibility(View.INVISIBLE);
             helpButton.setVisibility(View.INVISIBLE);
         }
        // Marks the link as taken, so onLoadResource stops classifying for most players.
        videoReady = true;
        // Operation 3 is checked first, so it plays and finishes even when controls are disabled.
        if(!skipNavigation && operation == 3) {
            videoResolver.startPlayback(videoLink, player, userAgent, animeTitle, episodeTitle, this, optionsLayout,animeId,nextEpisodeId,operation,videoUrl);
            finish();
        }else
         if (!skipNavigation && operation != 1 && controlsEnabled && !player.contains("F3") && !player.contains("F0")) {
           videoResolver.startPlayback(videoLink, player, userAgent, animeTitle, episodeTitle, this, optionsLayout,animeId,nextEpisodeId, 0,videoUrl);
        }else if (!skipNavigation && operation == 1 ){
           videoResolver.showDownloadOptions(videoLink, userAgent, animeTitle, episodeTitle, activity, videoUrl);
        }
    }

    public void loadVideoData(String url) {
       // For "4" players the page is blanked, hidden and paused before the helper's HTML replaces
       // it.
       if (player !=  null && player.contains("4")) {
           blankPageLoaded = true;
            webView.setVisibility(View.GONE);
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.pauseTimers();
        }
        // The helper builds a page around the link using the current settings; loadData shows it
        // without a base URL.
        String htmlData = videoResolver.buildVideoHtml(url,webSettings);
        webView.setBackgroundColor(Color.BLACK);
        webView.loadData(htmlData, "text/html", null);
        // For "4" players blankPageLoaded has just been set above, so the play script runs for
        // every non-null player.
        if ((blankPageLoaded && player.contains("4")) || (!player.contains("4"))) {
            webView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
        }
    }


    public void clearWebCache() {
        // Skipped when isCloud is true; otherwise cache, history and all cookies are removed.
        if(!preferences.isCloud(context)) {
            webView.clearCache(true);
            webView.clearHistory();
            // From Lollipop MR1 on, CookieManager removes and flushes cookies directly; older
            // versions go through CookieSyncManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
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

    private void releaseWebView(int mode) {
        // Both modes pause the page and its timers. pauseTimers acts on every WebView in the
        // process, so mode 1 resumes timers after blanking the page.
        if(webView != null) {
            webView.onPause();
            webView.pauseTimers();
            if(mode == 1) {
                webView.loadUrl("about:blank");
                webView.resumeTimers();
                webView.onResume();
                // Marking the stream as started stops the about:blank finish from restarting the
                // stream in onPageFinished.
                streamStarted = true;
                // For STREAM players the view reference is dropped after blanking.
                if(player.contains("STREAM")){
                    webView.loadUrl("about:blank");
                    webView = null;
                }
            }
        }
    }



    /**
     * All four request callbacks are empty.
     */
    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {

    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int requestId, int requestSubId) {

    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int requestType) {

    }

    @Override
    public void asyncRequestWithError(String error, int requestId, int requestSubId) {

    }


    // INNER CLASS WEBCLIENT
    private class ProVideoWebClient extends WebViewClient{
       /**
        * Set to 1 by a 403 for F1C or F1A, and back to 0 when a recaptcha request is intercepted
        * afterwards; onPageFinished falls back only at 1.
        */
       volatile int  errorStatus = -1;
        /**
         * Set by that 403 and cleared in onPageFinished once it has been handled.
         */
        volatile boolean captchaError = false;
        /**
         * Set to 1 when an F1C or F1A page loads a chk_captcha resource; the next page finish
         * reloads the page URL and resets it.
         */
        int  captchaReloads = 0;
         @Override
        public void onLoadResource(WebView view, String url) {
             if(url.contains("chk_captcha")){
                 if(player.equals("F1C") || player.equals("F1A")){
                     captchaReloads = 1;
                 }
             }
            // classifyUrl result codes as handled below: 2 means the video was found and the page
            // is replaced by our own HTML unless settings changed; 1 means found only; 3 means the
            // real link has to be extracted from the URL; 4 means the WebView itself is sent to
            // the URL and the download listener picks it up.
            if(!videoReady){
                int result = videoResolver.classifyUrl(url,player,videoUrl,view,blackLayout);
                if(result == 2){
                    onVideoFound(url);
                    if(!settingsChanged) {
                        loadVideoData(url);
                    }else{
                        // After a settings change the page is kept; "2" players get JavaScript
                        // enabled and a play script, unless avoidDoubleSound is set or a "4"
                        // player has not blanked its page.
                        if(player.contains("2")) {
                            webView.getSettings().setJavaScriptEnabled(true);
                            if( ((!avoidDoubleSound) && ((blankPageLoaded && player.contains("4")) || (!player.contains("4")))) ) {
                                 webView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
                            }
                        }
                    }
                    // For RANDOM the title comes from the URL part after the first "video",
                    // without extension or slashes: "/abc.webm" becomes "abc". A further "video"
                    // in the URL cuts the title there, because only data[1] is used.
                    if(player.equals("RANDOM") && url.contains(".moe/video")){
                            String[] data = url.split("video");
                        if(data.length > 1){
                            animeTitle = data[1];
                            animeTitle = animeTitle.replace(".mp4","");
                            animeTitle = animeTitle.replace(".webm","");
                            animeTitle = animeTitle.replace("/","");
                            Toast.makeText(context,animeTitle,Toast.LENGTH_LONG).show();
                        }
                    }
                }else if(result == 1){
                    onVideoFound(url);
                }else if(result == 3){
                    // The helper rewrites the URL with code 3 before it is taken as the link.
                    onVideoFound(videoResolver.resolveAmazonUrl(url,result));
                }else if(result == 4){
                     // Loads the resource URL in the WebView itself; the download listener then
                     // finds loadState at 4 and treats the download as the video.
                     loadState = 4;
                     videoReady = true;
                     videoLink = url;
                     view.loadUrl(url);
                     blackLayout.setVisibility(View.INVISIBLE);
                }
            }else if(player.equals("RANDOM")){
                int result = videoResolver.classifyUrl(url,player,videoUrl,view,blackLayout);
               if(result == 1){
                    onVideoFound(url);
                }
            }else  if(player.contains("4") && url.contains("pk_video")) {
                webView.setVisibility(View.VISIBLE);
                pkVideoReady = true;
                webView.onResume();
                webView.resumeTimers();
            }else if(player.contains("FHD")){
                if((url.contains("https://v") && url.contains(".logger.pw")) || (url.contains("leasewebcdn")) ||  (url.contains("www") && (url.contains(".o0-2.com") || url.contains(".o0-3.com") ||  url.contains(".o0-")) && (url.contains("token")) )){
                    if(url.contains("https://v") && url.contains(".logger.pw")){
                        videoReady = false;
                    }else {
                        videoLink = url;
                        videoReady = true;
                        Toast.makeText(context, "Detectado cambio calidad, ya puede descargar o usar reproductor nativo en calidad seleccionada", Toast.LENGTH_SHORT).show();
                    }
                    pendingLoad = true;
                    settingsChanged = true;
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A captcha seen during this load triggers one reload of the page URL.
            if(captchaReloads == 1){
                captchaReloads = 0;
                webView.loadUrl(videoUrl);
            }else if(player.equals("F1C") || (player.equals("F1A") && captchaError)){
                captchaError = false;
                // Falls back only when the captcha 403 was not followed by a recaptcha request and
                // no retry has run yet: it sends the request, counts a retry and shows the
                // helper's error page.
                if((errorStatus == 1) && (retryCount == 1)){
                    startAsyncRequest();
                    playbackStats.retry();
                    webView.setBackgroundColor(Color.BLACK);
                    webView.loadData(videoResolver.buildErrorHtml(), "text/html", null);
                    retryCount = 0;
                }
            }
            // For STREAM, the first about:blank finish loads the found link directly and runs the
            // play script; later finishes take the normal path.
            if(!streamStarted && player.contains("STREAM") && url.contains("about") && url.contains("blank")){
                try {
                    streamStarted = true;
                    webView.onPause();
                    webView.pauseTimers();
                    webView.loadUrl(videoLink);
                    webView.resumeTimers();
                    webView.onResume();
                    webView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
                }catch (Exception e){
                     }
            }else {
                // The helper decides from the current state whether a load is still pending, and
                // the result feeds the next call.
                pendingLoad = videoResolver.handlePageLoaded(player,videoUrl,videoReady,false,1,view,url,blackLayout,pendingLoad,controlsEnabled);
                // The play script is sent after each finished page unless avoidDoubleSound is set
                // or the player is F0.
                if(!avoidDoubleSound && !player.contains("F0")) {
                    webView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
                  }
            }
        }

         @Override
         public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // WebResourceRequest and the status code are used only from Lollipop on;
                // exceptions are ignored, and the default handling runs in every case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        String s = String.valueOf(request.getUrl());
                        int statusCode = errorResponse.getStatusCode();
                        // A 403 for F1C or F1A marks a captcha block for onPageFinished.
                        if (statusCode == 403 && (player.equals("F1C") || player.equals("F1A"))) {
                            captchaError = true;
                            errorStatus = 1;
                        } else if ((statusCode == 404) && !s.contains(".ico") && s.contains("google")) {
                            if (retryCount == 1) {
                                startAsyncRequest();
                                playbackStats.retry();
                                retryCount = 0;
                            }
                        }
                    } catch (Exception e) { }
                }
             super.onReceivedHttpError(view, request, errorResponse);
         }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // A recaptcha request after a captcha error clears errorStatus, so
                    // onPageFinished does not fall back.
                    if (url.contains("google") && url.contains("recaptcha") && (player.equals("F1C") || player.equals("F1A")) && captchaError) {
                       errorStatus = 0;
                    }
             // Blocked requests get an empty plain-text response instead of going to the network.
             if (videoResolver.isBlockedRequest(url, player)) {
                        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                   }else{
                        return super.shouldInterceptRequest(view,url);
                  }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                  // Always returns true, so the WebView never follows links itself. Each branch
                  // either loads the URL explicitly or lets loadCandidateUrl decide.
                  if (url.contains("chk_captcha") &&  (player.equals("F1C") || player.equals("F1A"))) {
                        webView.loadUrl(url);
                  } else if (url.contains("repair") && player.equals("F1S")) {
                        videoReady = false;
                        player = "FIRE-3";
                        webSettings = webView.getSettings();
                        userAgent = videoResolver.applyUserAgent(webSettings,player,false);
                        videoResolver.applyPlayerSettings(0,webSettings,blackLayout,player,videoUrl,softwareRender);
                        videoUrl = url;
                        webView.loadUrl(videoUrl);
                        blackLayout.setVisibility(View.INVISIBLE);
                  }else if((player.contains("4") && !videoReady) || (!player.contains("4"))) {
                      ArrayList<Object> result = videoResolver.loadCandidateUrl(1,view,blackLayout,videoType,videoUrl,player,url,quality,videoReady);
                      // The helper returns a list: index 0 is the new videoReady and index 1 the
                      // new quality.
                      videoReady = (Boolean) result.get(0);
                      quality = (String) result.get(1);
                  }
            return true;
        }
    }

    /**
     * The gesture detector is built on the first touch. onTouch returns false, so touches still
     * reach the WebView.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        GestureDetector gestureDetector = null;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ProVideoActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                                // A double tap, when skipping is allowed, sets the opening state
                                // to 0 and shows the options row for three seconds, then sets
                                // state 1 and hides the row again.
                                if((player.equals("RANDOM") || playbackSettings.isSkipEnabled())  && playbackSettings.canSkipOpening(ProVideoActivity.this)) {
                                playbackSettings.setOpeningState(ProVideoActivity.this,0);
                                optionsLayout.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(() -> {
                                    playbackSettings.setOpeningState(ProVideoActivity.this,1);
                                    optionsLayout.setVisibility(View.INVISIBLE);
                                }, 3 * 1000);
                            }
                            return true;
                        }
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                            // Single taps are left unhandled.
                            return false;
                        }
                    });
                }
                gestureDetector.onTouchEvent(motionEvent);
            } catch (Exception ignored) { }
            return false;
        }
    };

}
