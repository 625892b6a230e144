/*
 * Shows the video options for one episode and plays the one the user picks. The episode and anime
 * ids come from the fragment arguments, or else from the saved state, and are sent as a provider
 * request whose JSON answer becomes OptionItems. The same ordered list feeds a spinner, tabs and a
 * RecyclerView, so one index means the same provider in all three. Picking a provider runs
 * loadPreview, which sets streamUrl, providerType and the WebView setup that openPlayer reads
 * next, so loadPreview must run before openPlayer. Around this flow the fragment keeps the library
 * seen state in sync, listens for cast sessions, and re-reads theme colors and layout mode after
 * returning from settings.
 */
package app.anime.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.FbCommentsActivity;
import aplicaciones.paleta.legiondorama.activities.ui.HelpActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MyAdBlocksWebViewActivity;
import aplicaciones.paleta.legiondorama.activities.ui.ProVideoActivity;
import aplicaciones.paleta.legiondorama.activities.ui.ProWebViewActivity;
import aplicaciones.paleta.legiondorama.activities.ui.SettingsActivity;
import aplicaciones.paleta.legiondorama.activities.ui.VideoActivity;
import aplicaciones.paleta.legiondorama.activities.ui.WebVideoActivity;
import aplicaciones.paleta.legiondorama.adapters.ProviderAdapter;
import aplicaciones.paleta.legiondorama.adapters.SpinnerTextAdapter;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.models.Episode;
import aplicaciones.paleta.legiondorama.models.EpisodeDetail;
import aplicaciones.paleta.legiondorama.models.OptionItem;
import aplicaciones.paleta.legiondorama.video.VideoPlayerHelper;

import app.net.request.ApiRequestTask;
import app.screens.ContactFragment;
import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.CatalogUtils;
import app.ads.DateUtils;
import app.ads.NetworkUtils;
import app.ads.ResponseParser;
import app.ads.SeriesPicker;

import app.core.shared.dialogs.AppDialogs;

import lib.analytics.Analytics;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * A simple {@link Fragment} subclass.
 */
public class EpisodePlayerFragment extends android.support.v4.app.Fragment implements  View.OnClickListener,
        ApiRequestTask.RequestCallback, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener,
        ProviderAdapter.ProviderListener {

    /**
     * Inflated view, set in onCreateView; asyncRequestCompleted checks it for null to know whether
     * a message dialog can be shown, and applyColors searches it for the background layout.
     */
    private View rootView;
    private Button episodesButton;
    public ImageView commentAboveButton, commentBelowButton, reportAboveButton, reportBelowButton;
    public  ImageView downloadBelowButton,downloadAboveButton, downloadThreeAboveButton, downloadThreeBelowButton;
    private TabLayout tabs;
    private LinearLayout aboveBar, belowBar, blackOverlay;
    private FrameLayout previewFrame;
    private HorizontalScrollView aboveScroll, belowScroll;
    private RecyclerView providersList;
    private ProviderAdapter providerAdapter;
    private WebView webView;
    /**
     * Taken from index 1 of parseUrlPrefix in loadPreview, and only when contentType is not 0, so
     * with contentType 0 it keeps its previous value (0 at start). openPlayer shows a region
     * notice for 0, launches a player for 1 to 6, and does nothing for any other value.
     */
    private int providerType = 0;
    /**
     * The "type" field of the provider response; 0 stops loadPreview from overwriting
     * providerType.
     */
    private int contentType =0;
    private Button nextButton, prevButton;
    /**
     * Ids from the "next" and "prev" response fields; 0 means there is no such episode, and the
     * matching button is made invisible.
     */
    private int nextEpisodeId =0, prevEpisodeId=0;
    /**
     * URL part of the selected provider, set by loadPreview; it is what the WebView previews and
     * what openPlayer passes as "video_url" or opens by intent.
     */
    private String streamUrl="";
    private TextView noteText, optionListLabel,optionLabel;
    private GifImageView loadingGif;
    private ImageView fabAbove, fabBelow;
    public ImageView helpAboveButton, helpBelowButton,  seenAboveButton, seenBelowButton;
    private Spinner optionSpinner;
    private int episodeId = 0, animeId = 0;
    private String episodeNumber = "Episodio ", animeName ="";
    private NestedScrollView scrollView;
    private LinearLayout providersContainer, simpleProvidersContainer;
    private TextView episodeTitle, loadingText;
    private SpinnerTextAdapter optionAdapter;
    private AutoCompleteTextView searchText;
    /**
     * Starts empty; cast does nothing while it is empty, and showProviderConfirm opens it with a
     * view intent.
     */
    private String downloadUrl="";
    private Context appContext;
    private Activity hostActivity;
    /**
     * Mode handed to loadProviders when a retry button is tapped: the error callback sets 0 before
     * switching to mode 1, and 1 after a final failure.
     */
    public int providerLoadState= 0;
    private ApiRequestTask requestTask;
    private AppPrefs settings;
    private AdManager adsHelper;
    private ResponseParser responseParser;
    /**
     * providers holds every kept option in display order; filteredProviders is the download
     * chooser list, with fallback and FIRE items first and the remaining download-capable items
     * after them.
     */
    private List<OptionItem> providers, filteredProviders;
    /**
     * Option code of the current provider, such as "F2"; loadPreview uses it to pick WebView
     * settings and openPlayer uses it to pick the player activity.
     */
    private String selectedOption ="";
    /**
     * Option code from the arguments or saved state; when it is non-empty, loadProviderList
     * preselects that option, sets resumeFromPrevPlayer and opens the player without a tap.
     */
    private String prevPlayer="";
    private NetworkUtils networkUtils;
    private LibraryManager seenController;
    private MenuItem searchMenuItem;
    private SessionManager sessionManager;
    private CastSession castSession;
    private SessionManagerListener castListener;
    private boolean castStarted;
    /**
     * Acts as a one-shot flag: markAdsClicked asks MainActivity to load ads only while it is 0,
     * then sets it to 1. loadProviderList and openPlayer set it back to 0.
     */
    private int adsClicks =0;
    private boolean seen =false;
    /**
     * Position of the last tab selected or reselected; it is written by the tab listener.
     */
    private int selectedTabIndex;
    /**
     * Passed unchanged into saveLastVideo and the saved state, so the value carries over to the
     * next screen.
     */
    private boolean resumeContent= false;
    /**
     * Five theme colors, groups 1 to 5 stored at indices 0 to 4. applyColors uses index 0 for the
     * background, 1 for the bars, 2 for the navigation buttons, 3 for text and 4 for icons;
     * -999999 marks a group with no custom color.
     */
    private ArrayList<Integer> colorSettings =new ArrayList<>();
    private int layoutMode = 0;     //0: simple, 1: advance, other values hide the preview
    /**
     * Separation setting seen at bind time; onResume compares it with the stored value and applies
     * the scroll margin again only when it changed.
     */
    private int lastSeparationScreen =0;
    /**
     * Set when prevPlayer is non-empty; it makes openPlayer send operation 3 and makes
     * loadProviderList open the player once the list is ready.
     */
    private boolean resumeFromPrevPlayer=false;
    /**
     * Number of F0/F0L fallback URLs stored so far (0, 1 or 2). resolveFallbackUrl raises it and
     * loadProviderList sets it back to 0 for each new list.
     */
    private int fallbackUrlCount=0;
    /**
     * URLs stored by resolveFallbackUrl; openExternalUrl opens firstFallbackUrl for operation 1
     * and secondFallbackUrl for any other value.
     */
    private String firstFallbackUrl ="", secondFallbackUrl ="";
    /**
     * Built on the first touch, not at field init, because it needs hostActivity, which is only
     * assigned in onCreateView.
     */
    private GestureDetector gestureDetector=null;


    /**
     * The listener is created once here, so the same instance can be added in onResume and removed
     * in stopPreview.
     */
    public EpisodePlayerFragment() {
        castListener = new CastSessionListener();
    }

    /**
     * Attached to the WebView in loadPreview: a confirmed single tap opens the player to watch,
     * and a double tap pauses the preview.
     */
    private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(gestureDetector==null)
                gestureDetector = new GestureDetector(hostActivity, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {

                        // Pausing the WebView stops its media and scripts without unloading the
                        // page.
                        webView.onPause();

                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {

                        // onSingleTapConfirmed only fires once the detector is sure no second tap
                        // follows, so a double tap never opens the player.
                        openPlayer(0);
                        return false;
                    }
                });

            gestureDetector.onTouchEvent(event);
            // Returning false leaves the touch for the WebView itself, so the page still scrolls
            // and receives clicks.
            return false;
        }
    };

    //*************************Video Players*************************************//

    private void cancelRequest(){
        // Cancels the pending provider request so its callback does not run on a fragment that has
        // left the screen; any error from cancel is ignored.
        try{
            if(requestTask!=null){
                requestTask.cancel(true);
            }
        }catch (Exception e){ }
    }

    private void stopPreview(){
        // Loading about:blank after pausing unloads the preview page, so its media cannot keep
        // playing in the background.
        webView.onPause();
        webView.loadUrl("about:blank");


        try{
            // The cast listener is removed here and added again in onResume, so cast sessions are
            // only handled while the fragment is visible; if sessionManager is null the catch
            // skips this.
            sessionManager.removeSessionManagerListener(castListener);
            castSession = null;
        }catch (Exception e){  }

    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause, onStop and onDestroy all stop the preview and cancel the request; calling both
        // more than once is harmless because each step is wrapped or idempotent.
        stopPreview();
        cancelRequest();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        stopPreview();
        cancelRequest();
    }

    //Detect rotation and save state
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys match those read in onCreateView, but onCreateView reads the arguments bundle
        // first, so these values are only used when the fragment has no arguments.
        outState.putInt("id",episodeId);
        outState.putInt("anime_id",animeId );
        outState.putBoolean("seen",seen);
        outState.putBoolean("resume_content", resumeContent);
        outState.putString("prev_player", prevPlayer);
        outState.putInt("ads_clicks", adsClicks);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        stopPreview();
        cancelRequest();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void asyncRequestCompleted(JSONObject response, int requestId, int requestSubId) {
        // The parser returns a list whose index 0 is a Boolean success flag and whose index 1 is
        // either the JSON payload text or the error message to show; the Spanish text is the
        // default failure message.
        ArrayList<Object> responseComponents = responseParser.parse(String.valueOf(response),0,
                "No fue posible cargar opciones de vídeo.Intente nuevamente");
        if((Boolean)responseComponents.get(0)) {
            try{
                JSONObject jsonResponse = new JSONObject(responseComponents.get(1).toString());
                // Each field is parsed with parseInt, so a missing key or a non-numeric value
                // jumps to the catch, which leaves the loading animation on.
                contentType =Integer.parseInt(jsonResponse.get("type").toString());
                nextEpisodeId=Integer.parseInt(jsonResponse.get("next").toString());
                prevEpisodeId=Integer.parseInt(jsonResponse.get("prev").toString());
                episodeNumber=jsonResponse.get("episode").toString();
                animeName =jsonResponse.get("anime").toString();
                // Three response values go into encrypted preference slots before the players are
                // parsed.
                settings.setEncryptedValue(appContext, jsonResponse.get("ovh").toString(), 17);
                settings.setEncryptedValue(appContext, jsonResponse.get("ovm").toString(), 18);
                settings.setEncryptedValue(appContext,jsonResponse.get("hop").toString(), 19);
                JSONArray providers = jsonResponse.getJSONArray("players");

                // showDone 0 lets updateSeenState mark the episode seen automatically if that
                // setting is on.
                updateSeenState(0);
                // Fills the spinner, tabs and list, and may open the player right away when a
                // default or previous option is found.
                loadProviderList(providers);

                if (getActivity() != null)
                    ((MainActivity) getActivity()).setTitleText(animeName);


                // For example an "episode" field of "7" gives the title "Episodio 7".
                episodeTitle.setText("Episodio " + episodeNumber);
                if(nextEpisodeId!=0){ nextButton.setVisibility(View.VISIBLE);}else{ nextButton.setVisibility(View.INVISIBLE);}
                if(prevEpisodeId!=0){ prevButton.setVisibility(View.VISIBLE);}else{ prevButton.setVisibility(View.INVISIBLE);}
                episodesButton.setVisibility(View.VISIBLE);
            }
            catch (Exception e){
                setLoadingState(1);
            }
        }else{
            // With a view, the retry buttons are shown next to the parser's message; without one
            // there is nothing to attach a dialog to, so only view state is updated.
            if (rootView != null) {
                hideNavButtons();
                setLoadingState(0);
                new AppDialogs(appContext).showMessage(responseComponents.get(1).toString());
            } else {
                setLoadingState(1);
                hideNavButtons();
            }
        }
    }

    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {

    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int hostIndex) {

    }

    @Override
    public void asyncRequestWithError(String error, int requestId, int requestSubId) {
        // A failure reported with requestId 6 switches to loadProviders(1) and shows a searching
        // toast; any other failure ends in the retry buttons and a long error toast.
        if (requestId == 6) {
            //Retry with the players check request
            providerLoadState = 0;
            Toast.makeText(appContext, "Buscando proveedores de vídeo...", Toast.LENGTH_SHORT).show();
            loadProviders(1);
        } else {
            providerLoadState = 1;
            setLoadingState(0);
            Toast.makeText(appContext, "No fue posible obtener proveedores de vídeo, intente nuevamente si el problema persiste acuda a soporte vía e-mail directo, gracias.", Toast.LENGTH_LONG).show();
            setLoadingState(0);
        }
    }

    private void openSearch(String search){
        try {
        // searchMenuItem is only assigned in onCreateOptionsMenu. Before the menu exists, this throws and
        // the catch skips the search.
        searchMenuItem.collapseActionView();

        if (getActivity() != null) {
            // Replaces the content frame with a DirectoryFragment that gets the query under
            // "search", adds it to the back stack, and selects section 1 in the main activity.
            Fragment newFragment = new DirectoryFragment();
            Bundle args = new Bundle();
            newFragment.setArguments(args);
            args.putString("search", search);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
            ((MainActivity) getActivity()).selectSection(1);
        }
        }catch (Exception ex){}
    }

    /**
     * Attach Click Listener to all views
     */
    private void setClickListeners(){
        // All of these share onClick, which switches on the view id; above and below views with
        // the same role share one case there.
        providersList.setOnClickListener(this);
        fabAbove.setOnClickListener(this);
        commentAboveButton.setOnClickListener(this);
        reportAboveButton.setOnClickListener(this);
        downloadAboveButton.setOnClickListener(this);
        helpAboveButton.setOnClickListener(this);
        downloadThreeAboveButton.setOnClickListener(this);
        seenAboveButton.setOnClickListener(this);
        fabBelow.setOnClickListener(this);
        commentBelowButton.setOnClickListener(this);
        reportBelowButton.setOnClickListener(this);
        helpBelowButton.setOnClickListener(this);
        downloadBelowButton.setOnClickListener(this);
        seenBelowButton.setOnClickListener(this);
        downloadThreeBelowButton.setOnClickListener(this);
        episodesButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previewFrame.setOnClickListener(this);
    }

    /**
     * Set if the loading animation should be visible or not
     * 0 hides it and shows the retry buttons
     * 1 shows it and hides the retry buttons
     * other values hide everything
     * @param type the loading state
     */
    private void setLoadingState(int type) {
            // The fab buttons work as retry buttons: onClick reloads the providers from them, so
            // they are shown whenever loading stops.
            if(type==0){
                loadingGif.setVisibility(View.INVISIBLE);
                fabBelow.setVisibility(View.VISIBLE);
                fabAbove.setVisibility(View.VISIBLE);
            }else if(type==1){
                loadingGif.setVisibility(View.VISIBLE);
                fabBelow.setVisibility(View.INVISIBLE);
                fabAbove.setVisibility(View.INVISIBLE);
            }else{
                loadingGif.setVisibility(View.INVISIBLE);
                fabBelow.setVisibility(View.INVISIBLE);
                fabAbove.setVisibility(View.INVISIBLE);
            }
    }

    /**
     * checks to  refresh seen icon state which is present above and below the options bar
     */
    private void updateSeenState(int showDone){
        // showDone 1 comes from the manual toggle in onClick and blocks the automatic marking, so
        // a user who just unmarked an episode is not re-marked at once.
        seenAboveButton.setVisibility(View.VISIBLE);
        seenBelowButton.setVisibility(View.VISIBLE);

        // The library record may be absent; null counts as not seen.
        Episode episode = seenController.findEpisodeById(episodeId);
        //episode seen
        if(episode != null && episode.isSeen()){
            showSeenIcons();
            DateUtils dateUtils = new DateUtils(appContext);

            // A seen record with a seen time inside the last day is marked and synced again; a
            // record with seen time 0 is only marked locally, without a sync task.
            if(episode.getSeenTime()>0 && dateUtils.isWithin(episode.getSeenTime(), 1, "días")){
                seenController.setEpisodeSeen(episode, true);
                seenController.startSyncTask(episodeId, true, appContext, animeId);
            }
            else if(episode.getSeenTime()==0){
                seenController.setEpisodeSeen(episode,true);
            }
        }else{
            // Automatic marking: for example with the setting on and no library record, a record
            // is built from episodeId and episodeNumber, saved under animeId, marked seen and
            // synced.
            if(settings.isAutomaticSeen(appContext) && showDone!=1){
                EpisodeDetail episodeDetail;

                if(episode != null){

                    episode = seenController.findEpisodeById(episodeId);
                }else {
                    episodeDetail = new EpisodeDetail(episodeId, episodeNumber, "", 0);
                    episode = seenController.saveEpisodeFromDetail(episodeDetail, animeId);

                }

                seenController.setEpisodeSeen(episode, true);
                seenController.startSyncTask(episodeId, true, appContext, animeId);
                showSeenIcons();
            }
            else if(!seen) { seenAboveButton.setImageResource(R.drawable.ic_visibility_off);
                seenBelowButton.setImageResource(R.drawable.ic_visibility_off);
            }else if(seen){
                seenAboveButton.setImageResource(R.drawable.ic_visibility);
                seenBelowButton.setImageResource(R.drawable.ic_visibility);
            }
        }
    }

    /**
     * WILL SHOW THE SEEN ICONS
     */
    private void showSeenIcons(){
        // Both bars carry the same icon, so they are always set together.
        seenAboveButton.setVisibility(View.VISIBLE);
        seenAboveButton.setImageResource(R.drawable.ic_visibility);
        seenBelowButton.setVisibility(View.VISIBLE);
        seenBelowButton.setImageResource(R.drawable.ic_visibility);
    }

    /**
     * LAYOUT PAGE
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Any failure while collapsing the toolbar is ignored so the screen still builds.
        try{
        if(getActivity()!= null)
            ((MainActivity)getActivity()).collapseToolbar();
        }catch (Exception e){ }

        View view =inflater.inflate(R.layout.fragment_video_players_new, container, false);
        rootView = view;
        // hostActivity is kept in a field because the touch listener and the delay thread use it
        // later, outside any lifecycle callback.
        appContext = getContext();
        hostActivity =getActivity();
        settings= new AppPrefs();
        networkUtils= new NetworkUtils();
        responseParser = new ResponseParser(appContext);
        seenController = new LibraryManager(appContext);
        Bundle bundle = this.getArguments();

        // Arguments win over saved state. With arguments adsClicks keeps its default 0, so the
        // first player launch can trigger ads; with neither source every value is reset and
        // adsClicks is 1.
        if(bundle!= null){
            episodeId = bundle.getInt("id");
            animeId =  bundle.getInt("anime_id");
            seen= bundle.getBoolean("seen");
            if(bundle.containsKey("resume_content")){
                resumeContent=bundle.getBoolean("resume_content");
            }

            if(bundle.containsKey("prev_player")) {
                prevPlayer = bundle.getString("prev_player");
            }

        }else if(savedInstanceState!=null){
            episodeId=savedInstanceState.getInt("id");
            animeId=savedInstanceState.getInt("anime_id");
            adsClicks=savedInstanceState.getInt("ads_clicks");
            seen=savedInstanceState.getBoolean("seen");
            resumeContent=savedInstanceState.getBoolean("resume_content");
            prevPlayer=savedInstanceState.getString("prev_player");
        }else{
            episodeId = 0;
            animeId = 0;
            adsClicks=1;
            seen=false;
            resumeContent= false;
            prevPlayer="";
        }

        // Reads layout mode 0, 1 or other from format slot 5; updateLayoutMode turns it into view
        // visibility.
        layoutMode = settings.getFormatValue(appContext, 5);

        // Views must be bound before listeners are attached, because setClickListeners uses every
        // bound field.
        bindViews(view);
        setClickListeners();

        // With a connection the mode 0 provider request starts and the loading animation shows;
        // without one only the retry buttons and a toast appear.
        if (networkUtils.isNetworkConnected(appContext)) {
            setLoadingState(1);
            loadProviders(0);
        }else{
            setLoadingState(0);
            Toast.makeText(appContext, R.string.msg_has_not_internet,Toast.LENGTH_LONG).show();
        }

        return view;

    }

    /**
     * set the different views.
     */
    private void bindViews(View view){
        // Also builds adsHelper and the color list and applies the first colors, so it must run
        // before anything that reads those fields.
        providersList = view.findViewById(R.id.rv_providers);
        providersContainer = view.findViewById(R.id.ll_rv_providers);
        //simple mode
        simpleProvidersContainer = view.findViewById(R.id.ll_simple_providers);

        loadingGif=view.findViewById(R.id.giv);
        loadingText=view.findViewById(R.id.tv_legend_load);
        previewFrame=view.findViewById(R.id.fl_preview);
        optionSpinner=view.findViewById(R.id.sp_options);

        fabAbove=view.findViewById(R.id.fab_above);
        commentAboveButton = view.findViewById(R.id.iv_comment_above);
        reportAboveButton= view.findViewById(R.id.iv_flagx_above);
        helpAboveButton= view.findViewById(R.id.iv_help_above);
        downloadAboveButton= view.findViewById(R.id.iv_dwn_above);
        seenAboveButton= view.findViewById(R.id.iv_seen_above);
        downloadThreeAboveButton= view.findViewById(R.id.iv_dwn_three_above);

        //Hide download/display as seen until the providers are loaded
        downloadAboveButton.setVisibility(View.INVISIBLE);
        seenAboveButton.setVisibility(View.INVISIBLE);
        downloadThreeAboveButton.setVisibility(View.INVISIBLE);
        aboveBar = view.findViewById(R.id.ll_bar_bottom_above);
        aboveScroll= view.findViewById(R.id.horizontalScroll_above);

        //Below
        fabBelow=view.findViewById(R.id.fab_below);
        commentBelowButton = view.findViewById(R.id.iv_comment_below);
        reportBelowButton= view.findViewById(R.id.iv_flagx_below);
        helpBelowButton= view.findViewById(R.id.iv_help_below);
        downloadBelowButton= view.findViewById(R.id.iv_dwn_below);
        seenBelowButton= view.findViewById(R.id.iv_seen_below);
        downloadThreeBelowButton= view.findViewById(R.id.iv_dwn_three_below);

        //Hide download/display as seen until the providers are loaded
        downloadBelowButton.setVisibility(View.INVISIBLE);
        seenBelowButton.setVisibility(View.INVISIBLE);
        downloadThreeBelowButton.setVisibility(View.INVISIBLE);

        belowBar= view.findViewById(R.id.ll_bar_bottom_below);
        belowScroll= view.findViewById(R.id.horizontalScroll_below);
        tabs= view.findViewById(R.id.tabs);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);

        blackOverlay=view.findViewById(R.id.ll_black);
        //Buttons to change episode
        episodesButton=view.findViewById(R.id.bn_episodes);
        nextButton=view.findViewById(R.id.bn_next);
        prevButton=view.findViewById(R.id.bn_prev);
        // The navigation buttons stay hidden until asyncRequestCompleted knows the next and
        // previous ids.
        hideNavButtons();

        //Web
        webView=view.findViewById(R.id.webview);
        webView.setBackgroundColor(Color.BLACK);
        noteText=view.findViewById(R.id.tv_note);
        optionListLabel=view.findViewById(R.id.tv_legend_option_list);
        optionLabel=view.findViewById(R.id.tv_legend_option);



        episodeTitle=view.findViewById(R.id.tv_episode);

        // Runs after the spinner, labels, tabs and containers are bound, since it toggles all of
        // them.
        updateLayoutMode();
        //Shows the seen icons if the episode was already seen previously
        if(seen){
            showSeenIcons();
        }

        scrollView=view.findViewById(R.id.nestedScrollView);
        // adsHelper is read later by onResume and openPlayer for the license check.
        adsHelper = new AdManager(appContext);
        adsHelper.applyMargin(scrollView,2,false);
        //Preference Colors
        for (int i = 1; i < 6; i++) {
            colorSettings.add(settings.getThemeColorByGroup(appContext,i,4));
        }

        lastSeparationScreen= settings.getSeparationScreen(appContext);
        // State 0 applies only custom colors; views whose group is -999999 keep their layout
        // colors.
        applyColors(0,true);
    }

    /**
     * update between advance / simple mode.. simple is default 0, 1 is advance mode
     */
    private void updateLayoutMode(){
        // Mode 0 shows the preview, spinner and simple container; mode 1 shows the preview with
        // tabs and the lower bar; any other value hides the preview and shows the RecyclerView
        // container with the spinner.
        if(layoutMode == 0){
            previewFrame.setVisibility(View.VISIBLE);
            belowScroll.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
            aboveScroll.setVisibility(View.VISIBLE);
            optionSpinner.setVisibility(View.VISIBLE);
            optionLabel.setVisibility(View.VISIBLE);
            providersContainer.setVisibility(View.GONE);
            simpleProvidersContainer.setVisibility(View.VISIBLE);
        }else if(layoutMode ==1 ){
            previewFrame.setVisibility(View.VISIBLE);
            belowScroll.setVisibility(View.VISIBLE);
            aboveScroll.setVisibility(View.GONE);
            optionSpinner.setVisibility(View.GONE);
            optionLabel.setVisibility(View.GONE);
            belowScroll.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.VISIBLE);
            providersContainer.setVisibility(View.GONE);
            simpleProvidersContainer.setVisibility(View.GONE);
        }else{//other option hides the video preview
            previewFrame.setVisibility(View.GONE);
            belowScroll.setVisibility(View.GONE);
            aboveScroll.setVisibility(View.VISIBLE);
            belowScroll.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
            aboveScroll.setVisibility(View.VISIBLE);
            optionSpinner.setVisibility(View.VISIBLE);
            optionLabel.setVisibility(View.VISIBLE);
            providersContainer.setVisibility(View.VISIBLE);
            simpleProvidersContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Requests the list of providers of the episode
     */
    private void loadProviders(int mode){
        // The request carries one value, the episode id as text; mode 1 and mode 0 build requests
        // with different fixed parameters, and any other mode sends nothing.
        ArrayList<String> values = new ArrayList<>(Arrays.asList(String.valueOf(episodeId)));
        if(mode ==1){
            // requestTask is kept so cancelRequest can stop it when the fragment pauses or is
            // destroyed.
            requestTask=new ApiRequestTask(
                    this,
                    appContext,
                    120,
                    7,
                    1,
                    values
            );
            requestTask.execute();
        }else if(mode==0){
            requestTask=new ApiRequestTask(
                    this,
                    appContext,
                    170,
                    6,
                    2,
                    values
            );
            requestTask.execute();

        }
    }


    /**
     * Hides the black overlay after delay milliseconds, for example 3000 for F4 and 5000 for F2;
     * if the thread cannot start, the overlay is hidden at once.
     */
    private void hideLoadingAfterDelay(int delay){
        try{
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception e) {

                    }
                    // The sleep runs off the main thread, but the view change must be posted back
                    // to the UI thread.
                    hostActivity.runOnUiThread(() -> {
                        blackOverlay.setVisibility(View.INVISIBLE);
                    });
                }
            };
            thread.start();
        }catch (Exception e){ blackOverlay.setVisibility(View.INVISIBLE); }
    }

    /**
     * Loads the provider preview by hiding views during the process
     * @param val the provider name whose url is previewed
     */
    private int redirectCount =0;
    /**
     * Sets streamUrl and providerType from the provider name, sets up the WebView for the selected
     * option code and loads the page; openPlayer depends on both fields, so callers run this
     * first. Every call installs a new WebViewClient, so callbacks always see the current
     * selectedOption.
     */
    @SuppressLint({"AddJavascriptInterface", "ClickableViewAccessibility"})
    private void loadPreview(final String val) {
        webView.setVisibility(View.INVISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        if(layoutMode==0){
            loadingText.setText("Puedes dar click aqui para ir a pantalla completa\n\nCargando Vista previa de " + selectedOption + "\nTambién puedes cambiar de opción arriba en 'Elija una opción'");
        }else{
            loadingText.setText( "Puedes dar click aqui para ir a pantalla completa\n\n\nCargando Vista previa de " + selectedOption + "\nTambién puedes cambiar de opción arriba donde dice 'F1, F2, F3'");
        }

        // parseUrlPrefix splits the stored name: index 0 is the URL and index 1 is the provider
        // type number.
        ArrayList<String> urlComponents =settings.parseUrlPrefix(appContext,val);
        streamUrl= urlComponents.get(0);
        Uri.parse(urlComponents.get(0));

        if(contentType!=0){
            providerType = Integer.parseInt(urlComponents.get(1));
        }

        // JavaScript is turned on here and only turned off again in the branches that need it.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);//making  the background transparent
        webView.onResume();//the call below will stop the preview providers that are using windows
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        // The branches are tested in order and mostly use contains, so an option such as "F1S" is
        // caught by the F1S/FY branch before the later F1C/F1A one can see it.
        if(selectedOption!=null && selectedOption.equals("AM")){
            // AM never previews: scripts and images are turned off, the WebView is paused and the
            // player opens at once; the load at the end is skipped for it.
            blackOverlay.setVisibility(View.INVISIBLE);
            webView.getSettings().setAllowContentAccess(false);
            webView.getSettings().setBlockNetworkImage(true);
            webView.getSettings().setLoadsImagesAutomatically(false);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.onPause();
            openPlayer(0);
        }else if(selectedOption!=null && (selectedOption.equals("WEB") || selectedOption.contains("F6"))){
            blackOverlay.setVisibility(View.INVISIBLE);
            webView.getSettings().setBlockNetworkImage(true);
            webView.getSettings().setLoadsImagesAutomatically(false);
        }else if(selectedOption!=null && (selectedOption.equals("F4") || selectedOption.equals("A4"))) {
            blackOverlay.setVisibility(View.VISIBLE);
            webView.getSettings().setBlockNetworkImage(true);
            webView.getSettings().setLoadsImagesAutomatically(false);
            hideLoadingAfterDelay(3000);

        }else if(selectedOption!=null && (selectedOption.contains("F2") || selectedOption.contains("A2")) ) {
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setBlockNetworkImage(true);
            webView.getSettings().setLoadsImagesAutomatically(false);
            blackOverlay.setVisibility(View.VISIBLE);
            hideLoadingAfterDelay(5000);
        }
        else if(selectedOption!=null && (selectedOption.contains("F1S") || selectedOption.contains("FY"))){
            blackOverlay.setVisibility(View.VISIBLE);
            webView.getSettings().setBlockNetworkImage(true);
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        else if(selectedOption!=null && ( selectedOption.contains("F1NIX") ||  selectedOption.contains("F1C")|| selectedOption.contains("F1A") || selectedOption.contains("FMP4"))) {
            blackOverlay.setVisibility(View.VISIBLE);
        }else{
            blackOverlay.setVisibility(View.INVISIBLE);
        }

        try{
            // A failure while attaching the tap listener is ignored, so the preview still loads.
            webView.setOnTouchListener(previewTouchListener);
        }catch (Exception e){ }


        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onLoadResource (WebView view, String url) {
                // onLoadResource runs for each resource, so the hiding script is repeated while
                // the page keeps loading.
                if (selectedOption.equals("F4") || selectedOption.equals("A4")) view.loadUrl("javascript:(function() { document.getElementsByClassName('mgbox')[0].style.display='none'; })()");
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // A matching host URL that contains "chk_jschl" is treated as a check page: the
                // overlay stays up, cookies are synced and streamUrl is loaded again.
                if(
                        (url.contains("boom") ||  url.contains("tvani") || url.contains("flv.net") ) && url.contains("chk_jschl")
                ){
                    //Check page: sync the cookies and load the stream again
                    blackOverlay.setVisibility(View.VISIBLE);
                    CookieSyncManager.getInstance().sync();
                    view.loadUrl(streamUrl);
                }
                else if((url.contains("boom") ||  url.contains("tvani") || url.contains("flv.net") ) && !url.contains("chk_jschl") ){
                    // The overlay is dropped only once the final page is exactly streamUrl, not
                    // when a redirect lands elsewhere.
                    if(url.equals(streamUrl)){
                        blackOverlay.setVisibility(View.INVISIBLE);
                    }
                }

                if (selectedOption.equals("F4") || selectedOption.equals("A4")) view.loadUrl("javascript:(function() { document.getElementsByClassName('mgbox')[0].style.display='none'; })()");
                // The WebView becomes visible only after the page finishes, so the loading text
                // covers the blank page until then.
                loadingText.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);

                // F1C pages show a tap prompt after loading, since tapping the preview opens the
                // full player.
                if(selectedOption.contains("F1C")){
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText("Por favor dar click aquí");
                }
            }

            //Blocks the matching requests with an empty response
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                if (new VideoPlayerHelper(appContext).isBlockedRequest(url, "2")) {
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                return super.shouldInterceptRequest(view, url);//return to normal
            }

            // Returns true in every case, so the WebView never follows a link on its own. A check
            // page is reloaded after a cookie sync, and another URL on a matching host that does
            // not contain streamUrl loads streamUrl again; any other navigation is dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                if (
                    (url.contains("boom") ||  url.contains("tvani") || url.contains("flv.net") ) && url.contains("chk_jschl")
                ) {
                    blackOverlay.setVisibility(View.VISIBLE);
                    CookieManager.getInstance().getCookie(url);
                    CookieSyncManager.getInstance().sync();
                    view.loadUrl(url);
                } else if (
                        (url.contains("boom") ||  url.contains("tvani") || url.contains("flv.net") ) && !url.contains("chk_jschl") && !url.contains(streamUrl)
                        ) {
                        view.loadUrl(streamUrl);

                }
                return true;
            }
        });
        // In mode 1 the WebView shows at once; in the other modes it stays hidden until
        // onPageFinished.
        if(layoutMode==1){
            webView.setVisibility(View.VISIBLE);
        }
        // "AM" has already opened the player above; every other option previews its page.
        if(!"AM".equals(selectedOption)){
            webView.loadUrl(streamUrl);
        }
    }


    /**
     * Opens the stream of the selected provider in the matching player
     * @param operation 0: Watch, 1: download
     */
    private void openPlayer(int operation){
        // Saves the prompt text and ids that let the app offer to resume this episode later, then
        // unloads the preview so it stops playing behind the player.
        String s= "Estabas viendo el episodio # "+episodeNumber+" de "+animeName+" ¿desea continuar viendolo ? ,"+"\n\n esta opción puede ser deshabilitada en el apartado de configuraciones en cualquier momento.";
        settings.saveLastVideo(appContext,s,episodeId,animeId,seen,resumeContent);
        webView.onPause();
        webView.loadUrl("about:blank");
        // Cache and history are cleared only when the cloud setting is off.
        if(!settings.isCloud(appContext)){
        webView.clearCache(true);
        webView.clearHistory();
        }


        // Type 0 means no usable type was set, which happens when contentType is 0 and no earlier
        // preview set one; only a notice is shown.
        if( providerType==0){
            Toast.makeText(appContext, "Es probable usted se encuentre fuera de la región del proveedor, favor de comunicarse vía mail directo, de antemano gracias.", Toast.LENGTH_LONG).show();
        }else if(providerType>=1 && providerType <=6){
            // Every launch path for types 1 to 6 first gives markAdsClicked its chance and ends
            // any running cast session.
            markAdsClicked();

            try {
                if (sessionManager != null)
                    sessionManager.endCurrentSession(true);
            }catch (Exception e){}

            if(streamUrl.contains("youtube") || streamUrl.contains("drive.google") ) {
                if (streamUrl.contains("drive.google")) {
                    Toast.makeText(appContext, "Intentado abrir en Google Drive, es posible tenga que dar click otra vez.", Toast.LENGTH_SHORT).show();
                    try {
                        //Try to force to open with either the selected video or a browser
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setPackage("com.google.android.apps.docs"); // force to open from google drive. If fails will go to the catch exception
                        intent.setData(Uri.parse(streamUrl));
                        startActivity(intent);
                    }catch (Exception e){
                        try{
                            Uri intentUri = Uri.parse(streamUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(intentUri, "video/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }catch (Exception err){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(streamUrl));
                            startActivity(intent);
                        }
                    }
                }
                else{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(streamUrl));
                    startActivity(intent);
                }
            }
            else if(providerType<5 && !settings.isAlternativePlayer(appContext)){

                Intent intent=null;
                // F0 is tested before F1 and the F1C/F1S group before plain F1, because later
                // tests use contains; "F1A" alone is forced to ProVideoActivity.
                if(selectedOption!=null && selectedOption.contains("F0")){
                // isRestricted picks the web-based player for F0 and F1; when it is false the
                // native ProVideoActivity is used.
                if(!responseParser.isRestricted())
                    intent = new Intent(hostActivity, ProVideoActivity.class);
                else
                    intent = new Intent(hostActivity, ProWebViewActivity.class );
                }
                else if(selectedOption!=null && (selectedOption.contains("F1C") || selectedOption.contains("F1S") || selectedOption.contains("A3") || selectedOption.contains("FGOD") )) {
                    intent = new Intent(hostActivity, ProVideoActivity.class);
                    intent = new Intent(hostActivity, ProWebViewActivity.class);
                }
                else if(selectedOption!=null && selectedOption.contains("F1")){
                    if(!responseParser.isRestricted())
                        intent = new Intent(hostActivity, ProVideoActivity.class);
                    else
                        intent = new Intent(hostActivity, ProWebViewActivity.class );

                    if(selectedOption.equals("F1A")){
                        intent = new Intent(hostActivity, ProVideoActivity.class);
                    }
                }
                else if(selectedOption!=null && (selectedOption.contains("F2") || selectedOption.contains("A2"))){
                    intent = new Intent(hostActivity, ProVideoActivity.class);
                } else if(selectedOption!=null && selectedOption.contains("F3") || selectedOption.contains("F4") || selectedOption.contains("A4")
                        || selectedOption.contains("F5") || selectedOption.contains("A5") || selectedOption.contains("F6") || selectedOption.contains("FMM") || selectedOption.contains("FRU") ||  selectedOption.contains("FY") || selectedOption.contains("FMP4") || selectedOption.contains("FHD") || selectedOption.contains("FJK") || selectedOption.contains("FSTREAM")){
                    if(!responseParser.isRestricted())
                        intent = new Intent(hostActivity, ProVideoActivity.class);
                    else
                        intent = new Intent(hostActivity, ProWebViewActivity.class );

                    intent = new Intent(hostActivity, ProWebViewActivity.class );
                } else if(selectedOption!=null && selectedOption.contains("FIRE")){
                    intent = new Intent(hostActivity, ProWebViewActivity.class );
                }else{

                    // Options not matched above use VideoActivity when the type is 2 or the parser
                    // is not restricted, and WebVideoActivity otherwise.
                    if(providerType==2 || !responseParser.isRestricted() ){
                        intent = new Intent(hostActivity, VideoActivity.class);
                    }else{
                        intent = new Intent(hostActivity, WebVideoActivity.class);
                    }

                }

                // Every extra is sent as text except operation; missing names fall back to the
                // literals "anime" and "episodio".
                intent.putExtra("video_url", String.valueOf(streamUrl));
                intent.putExtra("type_video", String.valueOf(providerType));

                if(animeName!=null) intent.putExtra("anime", animeName);
                else intent.putExtra("anime", "anime");

                if(episodeNumber!=null) intent.putExtra("episode", episodeNumber);
                else intent.putExtra("episode", "episodio");


                intent.putExtra("anime_id", String.valueOf(animeId));
                intent.putExtra("episode_id", String.valueOf(episodeId));
                intent.putExtra("next_episode_id", String.valueOf(nextEpisodeId));
                intent.putExtra("player",selectedOption);

                // Resuming from a previous player always sends operation 3, whatever operation was
                // asked for.
                if(resumeFromPrevPlayer) {
                    intent.putExtra("operation", 3);
                }else{
                    intent.putExtra("operation", operation);
                }

                // With option 0 on and no valid license, the first call only raises redirectCount
                // and returns, so no player opens; later calls set adsClicks to 0 and send
                // operation 3. With option 0 off the jump flag is cleared.
                boolean randomAdBoolean= settings.isOptionEnabled(appContext,0);
                //The first time without a license the player is not opened
                if(randomAdBoolean && !adsHelper.hasValidLicense() && redirectCount ==0){
                    redirectCount +=1;
                    intent.putExtra("operation", 3);
                    return;
                }else if(randomAdBoolean){
                    adsClicks=0;
                    intent.putExtra("operation", 3);
                }else{
                    settings.setDoJump(appContext,false);
                }

                startActivity(intent);
            }
            else{
                // The page opens in the ad-blocking web view, tinted with the primary color.
                MyAdBlocksWebViewActivity.open(hostActivity, streamUrl, getResources().getColor(R.color.colorPrimary) );
            }

        }
    }

    /**
     * Fills the provider list, tabs and spinner from the players response
     */
    private void loadProviderList(JSONArray playersResponseArray){
        // A valid license drops every "FRU" option from the response.
        AdManager adManager = new AdManager(appContext);
        boolean licensed = adManager.hasValidLicense();
        // Download buttons stay hidden unless at least one download choice survives the loop
        // below.
        downloadBelowButton.setVisibility(View.INVISIBLE);
        downloadAboveButton.setVisibility(View.INVISIBLE);

        //Option to open automatically once the providers are loaded
        String defaultVideoOptionLa = settings.getFavoriteVideoOption(appContext);
        // -1: no option to look for, 0: looking for it, 1: found
        int defaultOptionState;
        // The favorite option comes first, then prevPlayer, then the stored previous player when
        // the code is "jump" and there is no license; if none applies the state is -1 and no
        // default is searched.
        if(TextUtils.isEmpty(defaultVideoOptionLa)){
            if(!TextUtils.isEmpty(prevPlayer) ){
                defaultOptionState=0;
                defaultVideoOptionLa= prevPlayer;

            }else if(settings.getLaCode(appContext).equals("jump") && !adManager.hasValidLicense() && !TextUtils.isEmpty(settings.getPrevPlayer(appContext)))
            {
                defaultOptionState=0;
                defaultVideoOptionLa= settings.getPrevPlayer(appContext);
            }else{
                defaultOptionState=-1;
            }
        }
        else{ defaultOptionState=0;}

        // Resuming clears adsClicks so markAdsClicked fires again on the automatic launch.
        if(!TextUtils.isEmpty(prevPlayer)){
            resumeFromPrevPlayer=true;
            adsClicks=0;
        }
        List<OptionItem> items= new ArrayList<>();
        List<OptionItem> filteredLowQualityItems= new ArrayList<>();
        List<String> qualities = new ArrayList<>();


        // Index into items of the option to preselect; it stays 0 when no default is found.
        int calculatedSelectedOption= 0;
        try{

            filteredProviders = new ArrayList<>();
            // Each new list starts with zero fallback URLs, so resolveFallbackUrl can store up to
            // two again.
            fallbackUrlCount = 0;
            // The tab listener of an earlier list is dropped; a new one is added below.
            tabs.clearOnTabSelectedListeners();
            tabs.removeAllTabs();
            if ( optionSpinner!=null) { optionSpinner.setAdapter(null); }

            Gson gson= new Gson();

            // Each kept item is added to items, qualities and tabs in the same order, which keeps
            // spinner positions, tab positions and providers indices aligned.
            for(int i=0;i<playersResponseArray.length();i++){
                if(!licensed || !playersResponseArray.getJSONObject(i).get("option").toString().equals("FRU")){
                    OptionItem item= gson.fromJson(String.valueOf(playersResponseArray.getJSONObject(i)),OptionItem.class);

                    // F0/F0L items that got a stored URL, and FIRE items, go into the download
                    // list; other items join it only if they are not WEB, F0 or FIRE, so an F0
                    // past the two-URL cap appears only in tabs.
                    if(resolveFallbackUrl(item)){
                        //filteredProviders feed the download chooser
                        filteredProviders.add(item);

                    }
                    //The condition removes these because at the download icon at top is going to show a list
                    else  if( !item.getOption().contains("WEB") && !item.getOption().contains("F0") &&  !item.getOption().equals("FIRE") && !item.getOption().equals("FIRE-2")){
                        filteredLowQualityItems.add(item);
                    }
                    //this will be the same copy on the bottom
                    items.add(item);

                    //This add the quality option for the drop down list
                    if(item.getOption().contains("F1C")){
                        qualities.add(item.getOption() + " - Mejor Calidad");
                    }else if(item.getOption().equals("F2") || item.getOption().equals("A2")){
                        qualities.add(item.getOption() + " - 360 a 1080p");
                    }else if( item.getOption().contains("F3")) {
                        qualities.add(item.getOption() + " - 144 a 720p");
                    }else if( item.getOption().contains("FHD")) {
                        qualities.add(item.getOption() + " - 480 a 1080p");
                    }
                    else{
                        qualities.add(item.getOption());
                    }

                    tabs.addTab(tabs.newTab().setText(playersResponseArray.getJSONObject(i).get("option").toString()));

                    // The first exact match wins: with default "F2" and items [F1C, F2], the index
                    // becomes 1 and the state becomes 1, so later matches are ignored.
                    if(defaultOptionState==0 && item.getOption().equals(defaultVideoOptionLa)){
                        calculatedSelectedOption=items.size()-1;
                        defaultOptionState=1;
                    }

                }
            }

            providers= items;
            // Fallback and FIRE items come first in the chooser, followed by the lower-quality
            // list.
            filteredProviders.addAll(filteredLowQualityItems);
            if(filteredProviders.size()>0){ downloadBelowButton.setVisibility(View.VISIBLE); downloadAboveButton.setVisibility(View.VISIBLE); }

            //Handle spinner
            optionAdapter = new SpinnerTextAdapter(appContext,qualities);
            optionSpinner.setAdapter(optionAdapter);
            optionAdapter.refreshColors();
            optionSpinner.setOnItemSelectedListener(this);


        }catch (Exception e){}

        providerAdapter = new ProviderAdapter(
                this,
                appContext,
                providers);
        providersList.setLayoutManager(new LinearLayoutManager(appContext));
        providersList.setVisibility(View.VISIBLE);
        providersList.setAdapter(providerAdapter);

        setLoadingState(0);
        // The listener is added after the tabs exist; the first added tab was already selected
        // without a listener, so selecting it later counts as a reselect.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                selectedTabIndex=position;
                if(providers!=null && providers.size()>0){
                    selectedOption = providers.get(position).getOption();
                    loadPreview(providers.get(position).getName());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            // Reselection reloads the preview only for tab 0, which is the case select() produces
            // for the auto-selected first tab.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                selectedTabIndex=position;
                if(providers!=null && providers.size()>0 && position==0){
                selectedOption = providers.get(position).getOption();
                loadPreview(providers.get(position).getName());
                }
            }
        });

        try{
            // When resuming but the previous option was not found, the first provider is used.
            if(defaultOptionState!=1 && resumeFromPrevPlayer) {
                calculatedSelectedOption=0;
            }

            // Mode 0 sets the spinner and loads the preview directly. Other modes select the tab,
            // and the listener loads the preview: a new tab through onTabSelected, tab 0 through
            // onTabReselected.
            if(layoutMode==0){
                optionSpinner.setSelection(calculatedSelectedOption);
                if(providers!=null && providers.size()>0) {
                    selectedOption = providers.get(calculatedSelectedOption).getOption();
                    loadPreview(providers.get(calculatedSelectedOption).getName());
                }
            }else{
                tabs.getTabAt(calculatedSelectedOption).select();
            }

            // The player opens by itself when a default option was found or when resuming; it runs
            // after loadPreview, so streamUrl and providerType are already set.
            if(defaultOptionState==1 || resumeFromPrevPlayer)  {
                openPlayer(0);
            }
        }catch(Exception ee){}

    }

    /**
     * Stores the urls of the F0 / F0L (mega) providers and tells if the provider goes to the download list
     * @param providerItem the provider to check
     * @return true if the provider goes to the download list
     */
    private boolean resolveFallbackUrl(OptionItem providerItem){

        // Returns true when the item belongs in the download list. F0 and F0L also store their URL
        // with every "embed" removed, and FIRE/FIRE-2 return true without storing anything.
        if (providerItem.getOption().equals("F0") || providerItem.getOption().equals("F0L")) {
            //F0 AND F0L is mega
            ArrayList<String> urls = settings.parseUrlPrefix(appContext, providerItem.getName());
            String url = urls.get(0).replace("embed", "");

            // URLs are stored by name, as showDownloadOptions opens them: F0 fills
            // firstFallbackUrl and F0L secondFallbackUrl, two at most.
            if (providerItem.getOption().equals("F0") && fallbackUrlCount < 2) {
                firstFallbackUrl = url;
                fallbackUrlCount += 1;
            } else if (fallbackUrlCount < 2) {
                secondFallbackUrl = url;
                fallbackUrlCount += 1;
            }else{ return false;}
            return true;
        } else if (providerItem.getOption().equals("FIRE") || providerItem.getOption().equals("FIRE-2")) {
            return true;
        } else{
            return false;
        }
    }

    private void openExternalUrl(int operation){
        // Any failure, such as no app able to open the URL, is ignored silently.
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if(operation==1){
                intent.setData(Uri.parse(firstFallbackUrl));
            }else {
                intent.setData(Uri.parse(secondFallbackUrl));
            }
        startActivity(intent);

        }catch (Exception e){}
    }

    private void cast(CastSession castSession){
        // An empty downloadUrl skips casting; otherwise the URL is loaded on the receiver as a
        // buffered mp4 with autoplay from position 0.
        if(!TextUtils.isEmpty(downloadUrl)){
            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

            movieMetadata.putString(MediaMetadata.KEY_TITLE, "Anime "+animeName);
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "Episodio "+ episodeNumber);

            MediaInfo mediaInfo = new MediaInfo.Builder(downloadUrl)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("video/mp4")
                    .setMetadata(movieMetadata)
                    .setStreamDuration(33 * 1000)
                    .build();
            castSession.getRemoteMediaClient().load(mediaInfo, true, 0);
        }
    }

    /**
     * Marks the ads as clicked once and lets the main activity load its ads.
     */
    private void markAdsClicked(){
        // Only the first call after adsClicks is set back to 0 reaches MainActivity; a host that
        // is not MainActivity is ignored by the catch.
        if(adsClicks==0){
            adsClicks =1;
            try{
            (((MainActivity)getActivity())).loadAdsIfAllowed();
            }catch (Exception e){ }
        }
    }


    /**
     * Confirm if you are want to redirect or download
     *
     * @param what 1: first fallback url, 2: second fallback url
     */
    private void confirmMegaRedirect(final int what) {

        // The warning dialog shows only when consumeTimes for slot 5 returns 1; otherwise the URL
        // opens straight away.
        if(settings.consumeTimes(appContext,5)==1){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    markAdsClicked();
                    openExternalUrl(what);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setTitle("Atención");
            builder.setMessage("Usted será redirigido a Mega, en caso de que el enlace no esté disponible o no le guste esta forma puede descargar dentro de la mayoría de los proveedores como F1C,F2,etc. (los cuales no son mega y son diferentes cada uno) \n\nPara más información puede consultar el apartado de preguntas frecuentes");
            builder.create().show();
        }
        else{
            markAdsClicked();
            openExternalUrl(what);
        }
    }
    /** Create a Chooser Dialog of the providers to download from */
    public void showDownloadOptions() {

        // Nothing happens when the list is empty. Labels are built in filteredProviders order, so
        // the tapped index picks the same item; options containing "F0", F0L too, and FIRE or
        // exact "F1" get a suffix.
        if (filteredProviders.size()>0) {
            List<String> providers= new ArrayList<>();
            for (int i = 0; i < filteredProviders.size(); i++) {
                String provider = filteredProviders.get(i).getOption();
                if(provider.contains("F0")){
                   provider = provider + " (mega)";
                }else if(provider.contains("FIRE") || provider.equals("F1")){
                    provider = provider + " (media fire - experimental)";
                }
                providers.add(provider);
            }

            CharSequence[] items = providers.toArray(new CharSequence[providers.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle("Descargar desde:");
            builder.setItems(items, (dialog, which) -> {
                selectedOption = filteredProviders.get(which).getOption();
                // F0 and F0L open their stored URL after confirmation. Other items run loadPreview
                // first, so openPlayer(1) sees their streamUrl and providerType.
                if (selectedOption.equals("F0")) {
                    confirmMegaRedirect(1);

                }else if (selectedOption.equals("F0L")){
                    confirmMegaRedirect(2);
                } else {
                    loadPreview(filteredProviders.get(which).getName());
                    openPlayer(1);
                }

            });

            builder.show();
        }
    }

    /**
     * THIS WILL HIDE THE NAVIGATION BUTTON
     */
    private void hideNavButtons(){
        // Made invisible rather than gone, so the layout keeps its space for them.
        episodesButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.INVISIBLE);

    }

    /**
     * Click Event of every view on this fragment
     */
    @Override
    public void onClick(View view) {

        Bundle data = new Bundle();
        // getActivity() is used without a null check, so this handler expects the fragment to be
        // attached.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment newFragment;
        FragmentTransaction transaction;
        Intent intent;

        switch (view.getId()){
            case R.id.fab_above:
            case R.id.fab_below:
                Analytics.trackEvent();
                // The retry uses providerLoadState, so after a final failure it repeats the mode 1
                // request.
                if (networkUtils.isNetworkConnected(appContext)) {
                    setLoadingState(1);
                    loadProviders(providerLoadState);
                }else {
                    setLoadingState(0);
                    Toast.makeText(appContext, R.string.msg_has_not_internet,Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.iv_dwn_above:
            case R.id.iv_dwn_below:
            showDownloadOptions();
            break;

            case R.id.iv_dwn_three_above:
            case R.id.iv_dwn_three_below:
            showProviderConfirm();
            break;

            case R.id.iv_seen_above:
            case R.id.iv_seen_below:
            // Toggling needs a library record; for an episode not in the library the tap does
            // nothing.
            Episode episode =seenController.findEpisodeById(episodeId);
            if (episode != null) {

                // The library notice appears only when marking as seen and while consumeTimes for
                // slot 1 returns 1.
                if(!episode.isSeen() && settings.consumeTimes(appContext,1)==1){
                    new AppDialogs(appContext).showLibraryNotice();
                }

                boolean shouldMarkAsRead = !episode.isSeen();
                seenController.setEpisodeSeen(episode, shouldMarkAsRead);
                seenController.startSyncTask(episodeId,shouldMarkAsRead,appContext,animeId);
                seen = shouldMarkAsRead;
                // showDone 1 stops automatic marking from undoing an unmark right away.
                updateSeenState(1);
            }
            break;
            
            case R.id.iv_comment_above:
            case R.id.iv_comment_below:
            intent = new Intent(getActivity(), FbCommentsActivity.class);
            // The thread key is "e" plus the episode id, for example "e42".
            intent.putExtra("comment","e"+episodeId);
            startActivity(intent);
            break;

            case R.id.iv_help_above://Help
            case R.id.iv_help_below:
            intent= new Intent(hostActivity,HelpActivity.class);
            intent.putExtra("outer",1);
            startActivity(intent);
            break;

            case R.id.iv_flagx_above: //Report a provider problem
            case R.id.iv_flagx_below:
            Analytics.trackEvent();
            // Saves the resume prompt and page markers, then opens ContactFragment with a message
            // that names the option, episode and anime.
            AppPrefs prefs= new AppPrefs();
            String st= "Estabas viendo el episodio # "+episodeNumber+" de "+animeName+" ¿desea continuar viendolo ? ,"+"\n\n esta opción puede ser deshabilitada en el apartado de configuraciones en cualquier momento.";
            prefs.saveLastVideo(appContext,st,episodeId,animeId,seen,resumeContent);
            prefs.setPrevPage(appContext, 100);
            prefs.setPage(appContext, 113);
            prefs.setPrevOrigin(appContext,-1);
            newFragment = new ContactFragment();
            data = new Bundle();
            data.putString("message", "El proveedor " +selectedOption +" para el Episodio " +episodeNumber+" del Anime "+animeName+" presenta el siguiente inconveniente: ");
            newFragment.setArguments(data);
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
            break;

            case R.id.bn_next:
            Analytics.trackEvent();
            // The new fragment gets only the id and anime id, so seen, resume_content and
            // prev_player start from their defaults.
            newFragment = new EpisodePlayerFragment();
            data = new Bundle();
            data.putInt("id", nextEpisodeId);
            data.putInt("anime_id", animeId);
            newFragment.setArguments(data);

            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
            break;

            case R.id.bn_prev:
            Analytics.trackEvent();
            newFragment = new EpisodePlayerFragment();
            data = new Bundle();
            data.putInt("id", prevEpisodeId);
            data.putInt("anime_id", animeId);
            newFragment.setArguments(data);
            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
            break;

            case R.id.bn_episodes:
            // Records the anime id and page before the details screen replaces this one.
            settings.setPage(appContext, 97);
            settings.setPrevPage(appContext, 0);
            settings.setLastId(appContext, animeId);
            newFragment = new DetailsFragment();
            data.putInt("id", animeId);
            newFragment.setArguments(data);
            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
            break;

            // Tapping the preview frame opens the current provider to watch.
            case R.id.fl_preview: openPlayer(0); break;

            default: break;

        }

    }

    /**
     * Wrap in case to enter on the TXT to do a search
     * @param v the edited view
     * @param actionId the editor action
     * @param event the key event
     * @return true if the search was opened
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean handled = false;
        // IME_NULL covers the Enter key from hardware keyboards, so both start a search.
        if (actionId == EditorInfo.IME_ACTION_SEARCH  || actionId == EditorInfo.IME_NULL) {
            try {
                openSearch(searchText.getText().toString().trim());
                handled = true;
            } catch (Exception e ) { }
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The flag is set only for the paint item; onResume uses it to re-read colors and layout
        // once settings close.
        returnFromSettings =false;
        int id = item.getItemId();

        //If we click on preferences we will start prefs activity.
        if (id == R.id.paint) {
            returnFromSettings=true;
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra("section",4);
            getActivity().startActivity(intent);

            return true;
        }else if (id == R.id.share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String sharePrefix = CatalogUtils.pickRandomCode(2,episodeId);
            String shareString = "Episodio "+ episodeNumber +" de "+animeName;
            // The message is slugged: spaces become underscores, text is lowercased and anything
            // outside letters, digits and underscores is removed, for example "Episodio 5 de Ab
            // Cd" becomes "episodio_5_de_ab_cd".
            String msgPrefix = "http://anime-share.example?msg="+shareString.replaceAll(" ","_").toLowerCase().replaceAll("[^a-zA-Z0-9_]+","")+"&v=";
            // buildUrl joins the ids, the random code and the slug prefix into the shared link.
            sharePrefix = settings.buildUrl(animeId,episodeId,sharePrefix,msgPrefix,"e");

            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Legión Anime (Usa Google Play Store para descargar la aplicación.)");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharePrefix+ "\n Ve episodio "+ episodeNumber +" de "+animeName +" en legión anime");

            startActivity(Intent.createChooser(shareIntent, "Share via"));
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner positions equal providers indices because both were filled in the same loop.
        if(providers!=null && providers.size()>0 ){
            selectedOption = providers.get(position).getOption();
            loadPreview(providers.get(position).getName());

        }

    }

    @Override
    public void onProviderSelected(ProviderAdapter.ProviderHolder holder, OptionItem providerItem, int position) {
        if(providers!=null && providers.size()>0 ){

            // Preview runs before openPlayer so the player gets this item's URL and type.
            selectedOption = providerItem.getOption();
            loadPreview(providerItem.getName());
            openPlayer(0);


        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so fields such as providers and
        // colorSettings survive rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        try {
            if (getActivity() != null) {
                // If the cast context cannot be created, sessionManager stays null and every later
                // cast call is inside a try block.
                sessionManager = CastContext.getSharedInstance(getActivity()).getSessionManager();
            }
        }catch (Exception ex){ }

    }

    private void applyColors(int state, boolean onCreate){
        // State 0 applies only custom colors; state 1 also puts back the default resource for each
        // group equal to -999999.
        LinearLayout generalBackground = rootView.findViewById(R.id.general_bg);

        if(colorSettings.get(0)!=-999999){
            generalBackground.setBackgroundColor(colorSettings.get(0));
        }else if(state==1 && colorSettings.get(0)==-999999){
            generalBackground.setBackgroundColor(getResources().getColor(R.color.gray_videos));
        }

        //fa´s
        int iconColor = colorSettings.get(4);
        if(iconColor!=-999999){
            fabBelow.setColorFilter(iconColor);
            commentBelowButton.setColorFilter(iconColor);
            reportBelowButton.setColorFilter(iconColor);
            helpBelowButton.setColorFilter(iconColor);
            downloadBelowButton.setColorFilter(iconColor);
            downloadThreeBelowButton.setColorFilter(iconColor);
            seenBelowButton.setColorFilter(iconColor);

            fabAbove.setColorFilter(iconColor);
            commentAboveButton.setColorFilter(iconColor);
            reportAboveButton.setColorFilter(iconColor);
            helpAboveButton.setColorFilter(iconColor);

            downloadAboveButton.setColorFilter(iconColor);
            downloadThreeAboveButton.setColorFilter(iconColor);
            seenAboveButton.setColorFilter(iconColor);

        }else if(state==1 && colorSettings.get(4)==-999999){
            fabBelow.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
            commentBelowButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
            reportBelowButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
            helpBelowButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
            downloadBelowButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
            downloadThreeBelowButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
            seenBelowButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));

            fabAbove.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
            commentAboveButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
            reportAboveButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
            helpAboveButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));

            downloadAboveButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
            downloadThreeAboveButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
            seenAboveButton.setColorFilter(getResources().getColor(R.color.colorPeriwinkleGrayTwo));
        }

        //bars
        if(colorSettings.get(1)!=-999999){
            tabs.setBackgroundColor(colorSettings.get(1));
            aboveBar.setBackgroundColor(colorSettings.get(1));
            aboveScroll.setBackgroundColor(colorSettings.get(1));

            belowBar.setBackgroundColor(colorSettings.get(1));
            belowScroll.setBackgroundColor(colorSettings.get(1));
        }else if(state==1 && colorSettings.get(1)==-999999){
            tabs.setBackgroundColor(getResources().getColor(R.color.colorPurpleHeart));
            aboveBar.setBackgroundColor(getResources().getColor(R.color.colorPurpleHeart));
            aboveScroll.setBackgroundColor(getResources().getColor(R.color.colorPurpleHeart));
            belowBar.setBackgroundColor(getResources().getColor(R.color.colorPurpleHeart));
            belowScroll.setBackgroundColor(getResources().getColor(R.color.colorPurpleHeart));
        }
        //buttons
        if(colorSettings.get(2)!=-999999){
            // Custom button colors replace the arrow drawables with "<" and ">" text at size 18;
            // the default branch restores the drawables and clears the text.
            episodesButton.setBackgroundColor(colorSettings.get(2));
            nextButton.setBackgroundColor(colorSettings.get(2));
            prevButton.setBackgroundColor(colorSettings.get(2));
            prevButton.setText("<");
            nextButton.setText(">");
            nextButton.setTextSize(18);
            prevButton.setTextSize(18);

        }else if(state==1 && colorSettings.get(2)==-999999){
            episodesButton.setBackground(getResources().getDrawable(R.drawable.suedo_rectangle_center_nav));
            nextButton.setBackground(getResources().getDrawable(R.drawable.right_nav_button));
            prevButton.setBackground(getResources().getDrawable(R.drawable.left_nav_button));
            prevButton.setText("");
            nextButton.setText("");
        }
        //text
        if(colorSettings.get(3)!=-999999){
            int textColor = colorSettings.get(3);
            episodeTitle.setTextColor(textColor);
            episodesButton.setTextColor(textColor);
            noteText.setTextColor(textColor);
            optionListLabel.setTextColor(textColor);
            optionLabel.setTextColor(textColor);
            prevButton.setTextColor(textColor);
            nextButton.setTextColor(textColor);
            optionSpinner.getBackground().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        }else if(state==1 && colorSettings.get(3)==-999999){
            episodeTitle.setTextColor(getResources().getColor(R.color.primary_dark));
            episodesButton.setTextColor(getResources().getColor(R.color.colorDarkBlue));
            noteText.setTextColor(getResources().getColor(R.color.colorBlack));
            optionLabel.setTextColor(getResources().getColor(R.color.colorBlack));
            prevButton.setTextColor(getResources().getColor(R.color.colorDarkBlue));
            nextButton.setTextColor(getResources().getColor(R.color.colorDarkBlue));
            optionSpinner.getBackground().setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);
        }

    }



    /**
     * Set by onOptionsItemSelected for the paint item and cleared at the end of the settings
     * branch in onResume.
     */
    private boolean returnFromSettings=false;
    @Override
    public void onResume() {
        //close player
        if(!adsHelper.hasValidLicense()){
            //Once we close the player this will automatically load the next one
            if(settings.isDoJump(appContext))
            {
                nextButton.performClick();
                settings.setDoJump(appContext,false);
            }
            else if(settings.isOptionEnabled(appContext,0) && settings.isCloseJump(appContext))
            {
                settings.setCloseJump(appContext,false);
                openPlayer(0);
            }
        }
        try{
            // Gets the current session again and adds the listener that stopPreview removed.
            castSession = sessionManager.getCurrentCastSession();
            sessionManager.addSessionManagerListener(castListener);
        }catch (Exception ex){ }

        if(returnFromSettings) {
            boolean change = false;
            boolean changeAdapter = false;

            for (int i = 1; i < 6; i++) {
                // Each group that changed is stored; background, buttons and text (indices 0, 2,
                // 3) also need the adapters redrawn, while bars and icons need only the views.
                if(colorSettings.get(i-1)!= settings.getThemeColorByGroup(appContext,i,4) ) {
                    colorSettings.set(i-1, settings.getThemeColorByGroup(appContext, i, 4) );
                    if(i-1!=2 && i-1!=3  && i-1!=0){
                        change=true;}
                    else{
                        change=true;
                        changeAdapter=true;
                    }
                }
            }

            if( lastSeparationScreen!=settings.getSeparationScreen(appContext)){
                lastSeparationScreen =settings.getSeparationScreen(appContext);
                adsHelper.applyMargin(scrollView,2,false);
            }


            // State 1 is used so a group reset to -999999 goes back to its default color.
            if(change){ applyColors(1,false);  }

            // The layout mode is read again because it may have been changed in settings.
            layoutMode = settings.getFormatValue(appContext, 5);

            updateLayoutMode();

            if(changeAdapter){
                try{
                if(optionAdapter!=null) { optionAdapter.refreshColors(); optionAdapter.notifyDataSetChanged(); }
                if(providerAdapter!=null) { providerAdapter.refreshColors(); providerAdapter.notifyDataSetChanged(); }
                }catch (Exception e){ }
            }
            returnFromSettings = false;
        }



        // super.onResume runs last, after the jumps, cast wiring and settings refresh.
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        AppPrefs prefs = new AppPrefs();
        // Flag "1" picks the menu that also has a share item.
        if(prefs.getFlag(getContext()).equals("1")){
            menuInflater.inflate(R.menu.search_share_and_paint,menu);
        }else{
            menuInflater.inflate(R.menu.search_and_paint,menu);
        }


        try{
            final MenuItem searchItem = menu.findItem(R.id.search);

           // openSearch depends on this field; before the menu is built it is null.
           searchMenuItem= menu.findItem(R.id.search);

            android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) searchMenuItem.getActionView();

            //Search for Alias SearchView.SearchAutoComplete.

            searchText = searchView.findViewById(R.id.search_src_text);

            searchText.setOnEditorActionListener(this);

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);


            if (null != searchManager ) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }

            searchView.setIconifiedByDefault(false);

            //Acces to autoComplete Text
            final android.support.v7.widget.SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
            searchAutoComplete.setDropDownBackgroundResource(android.R.color.background_light);
            // One-item arrays let the anonymous adapter write the colors; they are re-read on
            // every getView, so a changed theme shows on the next redraw.
            final int[] back = {-999999};
            final int[] text = {-999999};
            // Suggestions come from the saved titles.
            final String[] titles = SeriesPicker.loadSavedTitles(getContext());
            final ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.my_search_view, R.id.item, titles) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    AppPrefs appPrefs = new AppPrefs();
                    back[0] = appPrefs.getThemeColorByGroup(appContext, 1, 10);
                    text[0] = appPrefs.getThemeColorByGroup(appContext, 2, 10);

                    View view = super.getView(position, convertView, parent);
                    TextView tv = view.findViewById(R.id.item);


                    if (text[0] != -999999) {
                        tv.setTextColor(text[0]);
                    }

                    if (back[0] != -999999) {
                        tv.setBackgroundColor(back[0]);
                    }
                    return view;
                }

            };

            searchAutoComplete.setAdapter(adapter);

            //catches when view is ready to go
            final View dropDownAnchor = searchView.findViewById(searchText.getDropDownAnchor());

            if (dropDownAnchor != null) {
                // Each layout pass sets the dropdown to the screen width minus 32 pixels, for
                // example 1080 gives 1048.
                dropDownAnchor.addOnLayoutChangeListener(
                        (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) ->
                        {
                            int width = getActivity().getResources().getDisplayMetrics().widthPixels;
                            searchText.setDropDownWidth(width - 32);
                        }
                );
            }

            // handle suggestion click
            searchAutoComplete.setOnItemClickListener(
                    (parent, view, position, id) -> {
                        searchAutoComplete.setText((String) parent.getItemAtPosition(position));
                        openSearch(searchText.getText().toString().trim());
                    });
            //handle search open
            searchView.setOnSearchClickListener(v -> {
                setOtherItemsVisible(menu,searchMenuItem,false);
            });
            //handle search close
            searchView.setOnCloseListener(() -> {
                setOtherItemsVisible(menu,searchMenuItem,true);
                return false;
            });
            //handle any search selectior
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    setOtherItemsVisible(menu,searchMenuItem,false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    setOtherItemsVisible(menu,searchMenuItem,true);
                    return true;
                }
            });

        } catch (Exception ex) {

        }


        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * hide the menu In case the search is showing
     * @param menu the options menu
     * @param expect the item that keeps its visibility
     * @param visible If True the icons will show
     */
    private void setOtherItemsVisible(final Menu menu, final MenuItem expect, final boolean visible){
        // Each item but expect is shown or hidden; expect keeps its own visibility.
        try{
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                if(menuItem == expect) continue;
                menuItem.setVisible(visible);
            }
        }catch (Exception e){ }
    }


    /**
     * onSessionStarted is the only callback with an effect: it fetches the new session, casts
     * downloadUrl to it and sets castStarted.
     */
    private class CastSessionListener implements SessionManagerListener {
        @Override
        public void onSessionStarted(Session session, String s) {
            castSession = sessionManager.getCurrentCastSession();
            cast(castSession);
            castStarted = true;
        }
        @Override
        public void onSessionStarting(Session session) { }
        @Override
        public void onSessionStartFailed(Session session, int i) { }
        @Override
        public void onSessionEnded(Session session, int i) { }
        @Override
        public void onSessionResumed(Session session, boolean b) { }
        @Override
        public void onSessionResuming(Session session, String s) { }
        @Override
        public void onSessionResumeFailed(Session session, int i) { }
        @Override
        public void onSessionSuspended(Session session, int i) { }
        @Override
        public void onSessionEnding(Session session) { }
    }

    /**
     * Asks before opening the download / chromecast provider
     */
    public void showProviderConfirm(){
        // OK sends the user to downloadUrl after markAdsClicked; the long explanation shows only
        // while consumeTimes for slot 4 returns 1, and a short question otherwise.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                markAdsClicked();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(downloadUrl));
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setTitle("Importante");
        if(settings.consumeTimes(appContext,4)==1){
            builder.setMessage("Esta opción está destinada para los dispositivos que no le es compatible la descarga o chromecast por medio de la versión pantalla completa. \n\nSi no le es de utilidad está opción puede deshabilitar en apartado configuraciones, para más información sobre descargas o chromecast puede consultar el apartado de preguntas frecuentes.  \n\n¿ Deseas ir al proveedor de descargas / chromecast ?");
        }else{
            builder.setMessage("¿ Deseas ir al proveedor de descargas / chromecast ?");
        }
        builder.create().show();

    }

}
