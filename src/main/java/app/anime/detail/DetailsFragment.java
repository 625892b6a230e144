/*
 * Shows one title's detail screen as two tabs, a synopsis page and an episodes page, and keeps its
 * data in static fields that each new instance overwrites. onCreateView binds the views and reads
 * six theme colors. It takes the item id from the arguments or the last stored id. It then either
 * renders from the locally stored record or starts a network request, whose completion callback
 * stores the response JSON and rebuilds the pager. onResume reapplies colors and margins after the
 * user returns from the settings screen opened by the paint menu item, and onPause, onStop and
 * onDestroy each cancel any running request.
 */
package app.anime.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.FbCommentsActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.activities.ui.SettingsActivity;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.models.CachedImage;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.CatalogUtils;
import app.ads.DateUtils;
import app.ads.NetworkUtils;
import app.ads.ResponseParser;

import app.net.request.ApiRequestTask;

import lib.analytics.Analytics;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsFragment extends Fragment
        implements View.OnClickListener, ApiRequestTask.RequestCallback {


    /**
     * Id of the title on screen; static, so each onCreateView overwrites it for every instance.
     */
    public static int itemId;

    public static int previousId;

    /**
     * Locally stored record for itemId, or null when the library has none; the share menu and
     * parseEpisodes dereference it.
     */
    public static CachedImage detail;

    /**
     * True while the screen renders from the stored record rather than a fresh network response.
     */
    public static boolean offline;

    private View rootView;

    private Context context;

    private ApiRequestTask request;

    /**
     * Raw payload of the last successful response, cleared in every onCreateView so a previous
     * title's data is not left behind.
     */
    public static String responseJson = "";

    private NetworkUtils netConnection;

    private FloatingActionButton fab;

    private LinearLayout generalBg;

    private NestedScrollView scrollView;

    private AdManager layoutHelper;

    private TabLayout tabLayout;

    public static ViewPager pager;

    private TabsPagerAdapter pagerAdapter;

    /**
     * Raised together with colorsChanged in onResume after the user returns from the settings
     * screen.
     */
    public static boolean themeChanged;

    public static boolean colorsChanged;

    /**
     * Six theme colors, where index i-1 holds group i; the value -999999 is treated as no custom
     * color.
     */
    private ArrayList<Integer> colors = new ArrayList<>();

    /**
     * Last seen screen separation setting, compared in onResume to detect a change.
     */
    private int separation;

    private RecyclerView recyclerView;

    private AppPrefs prefs;

    /**
     * Set only by the paint menu item, so onResume re-reads colors just after a visit to the
     * settings screen.
     */
    private boolean openedSettings = false;

    /**
     * Index 0 paints the backgrounds, 5 the tab strip and 3 the tab text. With action 0 (first
     * bind), unset groups keep the layout's own colors. With action 1 (after settings), unset
     * groups are reset to the app defaults so that a cleared color is actually removed; for
     * example colors.get(5) == -999999 with action 1 gives a colorPurpleHeart tab strip.
     */
    private void applyColors(int action, boolean boxColor){

        if(colors.get(0) != -999999) {
            generalBg.setBackgroundColor(colors.get(0));
            scrollView.setBackgroundColor(colors.get(0));
        }else if(action == 1 && colors.get(0) == -999999){
            generalBg.setBackgroundColor(getResources().getColor(R.color.grey_bg));
            scrollView.setBackgroundColor(getResources().getColor(R.color.grey_bg));
        }

        if (colors.get(5) != -999999 ) {
            tabLayout.setBackgroundColor(colors.get(5));
        }else if(action == 1 && colors.get(5) == -999999){
            tabLayout.setBackgroundColor(getResources().getColor(R.color.colorPurpleHeart));
        }

        if (colors.get(3) != -999999) {
            // The selected tab text always uses ratingSelect; only the unselected color follows
            // the theme.
            tabLayout.setTabTextColors(colors.get(3),
                    getResources().getColor(R.color.ratingSelect));
        }else if(action == 1 && colors.get(3) == -999999){
            tabLayout.setTabTextColors(getResources().getColor(R.color.colorWhite),
                    getResources().getColor(R.color.ratingSelect));
        }
    }

    /**
     * Casts the host, so this fragment requires MainActivity as its activity.
     */
    private void notifyMainActivity(){
        ((MainActivity) getActivity()).applyColors(false);
    }

    /**
     * The parsed array is discarded. When the record is null or its JSON is malformed, the
     * exception is swallowed and the empty adapter from setupTabs stays.
     */
    private void parseEpisodes(){
        try{
            // Only shows the tabs when the stored episodes are valid JSON
            new JSONArray(detail.getEpisodesJson());
            setupPager();
        }catch (Exception e){

        }
    }

    private void loadDetails(){

        // Clears the fan-image flag before fetching; the item id is the only request parameter,
        // and the outcome arrives through the RequestCallback methods below.
        prefs.setCanFanImg(context, false);

        ArrayList<String> params = new ArrayList<>(Arrays.asList(String.valueOf(itemId)));

        request = new ApiRequestTask(this, context,
                10, 9,
                0, params);

        request.execute();
    }

    /**
     * A fresh adapter makes the pager build new tab fragments after new data arrives, then
     * restores the tab index saved in preferences.
     */
    private void setupPager(){

        try {
            if (pagerAdapter != null) {
                pagerAdapter = null;
            }

            pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), getActivity());
            pager.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();

            pager.setCurrentItem(prefs.getTabSynopsis(context));
        }catch (Exception e) {

        }
    }

    /**
     * Reached from onPause, onStop and onDestroy; a null request means nothing has been started
     * yet.
     */
    private void cancelRequest(){
        try{
            if(request != null){
                request.cancel(true);
            }
        }catch (Exception e){

        }
    }

    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {

    }

    @Override
    public void asyncRequestCompleted(JSONObject results, int requestId, int requestSubId) {

        // Element 0 of the parsed list is the success flag and element 1 is either the payload or
        // a message; the string argument is the text used when there are no episodes yet.
        ArrayList<Object> response = new ResponseParser(context).parse(
                String.valueOf(results), 0, "De momento no hay cap\u00edtulos.");

        boolean success = (boolean) response.get(0);

        if(success){

            try{

                // Stored before validation, so a payload without an episodes array is still kept
                // even though the pager is not rebuilt.
                responseJson = response.get(1).toString();

                // Only shows the tabs when the response holds an episodes array
                new JSONObject(
                        response.get(1).toString()).getJSONArray("episodes");

                offline = false;

                setupPager();

            }catch (Exception e){

            }

        }else{

            // Skips the snackbar when the view has not been created.
            if(rootView != null) {
                showSnackbar(response.get(1).toString());
            }
        }
    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int requestType) {
        Toast.makeText(context, R.string.msg_first_error_network,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void asyncRequestWithError(String errorMsg, int requestId, int requestSubId) {
        Toast.makeText(context, errorMsg,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Ids of zero or less are ignored; the new screen reads the "id" argument in its onCreateView,
     * and the back stack entry lets Back return here.
     */
    public void openDetails (int animeId) {
        try {

            if(animeId > 0) {

                Fragment detailsFragment = new DetailsFragment();
                Bundle args = new Bundle();
                args.putInt("id", animeId);
                detailsFragment.setArguments(args);

                FragmentManager manager = getFragmentManager();

                if(manager != null) {
                    manager.beginTransaction().
                            replace(R.id.content_frame, detailsFragment).addToBackStack(null).commit();
                }

            }
        } catch (Exception e) {

        }
    }

    /**
     * Same back-stack replacement as openDetails, but opens the directory filtered by the given
     * genre.
     */
    public void openGenre(String targetGenre){
        try {

            Fragment directoryFragment = new DirectoryFragment();
            Bundle args = new Bundle();
            args.putString("genre", targetGenre);

            directoryFragment.setArguments(args);

            FragmentManager manager = getFragmentManager();

            if(manager != null) {
                manager.beginTransaction().
                        replace(R.id.content_frame, directoryFragment).addToBackStack(null).commit();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.fab:

                // Hides the reload button while the new request runs.
                fab.hide();

                Analytics.trackReload();

                prefs.setCanFanImg(context, false);

                loadDetails();

                break;

            case R.id.fab_comment:

                Intent intent = new Intent(getActivity(), FbCommentsActivity.class);

                // Comment threads are keyed by the catalog letter "a" plus the id, for example
                // item 42 gives "a42".
                intent.putExtra("comment", "a" + String.valueOf(itemId));


                startActivity(intent);

                break;

            default:

                break;
        }
    }

    private void showSnackbar(String msg){
        try {

            if(getActivity() != null) {

                Snackbar.make(
                        getActivity().findViewById(android.R.id.content),
                        msg, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as colors and openedSettings
        // carry over to the recreated view.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    @SuppressLint({"CutPasteId", "SetTextI18n"})
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {

        AppPrefs prefs = new AppPrefs();

        String settings = prefs.getFlag(getContext());

        // A stored flag of "1" adds the share item next to the paint item.
        if(settings.equals("1")){
            inflater.inflate(R.menu.share_and_paint, menu);
        }else{
            inflater.inflate(R.menu.paint, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(getActivity() != null) {
            ((MainActivity) getActivity()).expandToolbar();
            ((MainActivity)getActivity()).setOrientation(0);
            ((MainActivity)getActivity()).handleIntentExtras(null);
        }


        rootView = inflater.inflate(R.layout.fragment_details, container, false);

        context = getContext();

        getActivity();
        prefs = new AppPrefs();

        // Cleared before any request so tabs never show the previous title's response.
        responseJson = "";

        if(getActivity() != null) {
            ((MainActivity)getActivity()).selectSection(prefs.getPage(context));
        }

        bindViews(rootView);

        applyColors(0, true);

        // An id passed by openDetails wins; otherwise the last id saved in preferences is shown.
        Bundle arg = getArguments();

        if(arg != null) {
            itemId = arg.getInt("id");
        }else{
            itemId = prefs.getLastId(context);
        }

        setupTabs(rootView);

        netConnection = new NetworkUtils();

        prefs.isOrderEpisodes(context);

        offline = false;

        detail = new LibraryManager(context).findAnimeById(itemId);

        if(detail != null && detail.isStored() ) {

            DateUtils utils = new DateUtils(context);

            boolean timeForAnOnlineRequest;

            // A record whose update or sync time is zero never triggers the age-based refresh.
            if(detail.getLastUpdate() == 0 || detail.getLastSync() == 0) {
                timeForAnOnlineRequest = false;
            }else {

                // lastUpdate is in seconds and is scaled to milliseconds, for example 1,700,000 s
                // becomes 1,700,000,000 ms; the record goes online when that moment falls outside
                // the six-unit window.
                timeForAnOnlineRequest = !utils.isWithin(
                        detail.getLastUpdate() * 1000,
                        6, "dias"
                );
            }

            if(!timeForAnOnlineRequest){

                // For records whose status holds that substring, a refresh is also forced when the
                // next-episode time, round-tripped through formatDate and parseDateMillis, is not
                // within the one-unit window.
                if((detail.getStatus().contains("mamente"))) {

                    timeForAnOnlineRequest = !(utils.isWithin(
                            utils.parseDateMillis(utils.formatDate(detail.getNextEpisodeDate())),
                            1, "mins"
                    ));
                }
            }

            if(timeForAnOnlineRequest) {

                offline = false;
                loadDetails();

            }else {

                offline = true;
                parseEpisodes();

            }

        } else if (netConnection.isNetworkConnected(context)) {

            offline = false;
            loadDetails();

        } else {

            offline = true;

            Toast.makeText(context, R.string.msg_has_not_internet, Toast.LENGTH_LONG).show();

            parseEpisodes();
        }

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cleared on every selection so only the paint item leaves it set when onResume next runs.
        openedSettings = false;

        switch (item.getItemId()) {

            case R.id.share:

                String url = "http://anime-share.example?msg=";
                String catalog = "a";
                String isEpisode = "0";

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The code is combined with the item id, the name slug and the catalog "a" by
                // buildUrl into the shared link.
                String nextItem = CatalogUtils.pickRandomCode(1, itemId);

                // Builds a slug from the name, for example "My Show 2!" becomes "My_Show_2!", then
                // "my_show_2!", then "my_show_2".
                String animeName = detail.getName()
                        .replaceAll(" ","_")
                        .toLowerCase()
                        .replaceAll("[^a-zA-Z0-9_]+","");

                nextItem = prefs.buildUrl(itemId, Integer.parseInt(isEpisode),
                        nextItem, url + animeName + "&v=", catalog);

                String text = "Legión Anime (Usa Google Play Store para descargar la aplicación.)";

                intent.putExtra(Intent.EXTRA_SUBJECT, text);

                intent.putExtra(Intent.EXTRA_TEXT, nextItem+"\n Ve Anime  "
                        +detail.getName()+" en legión anime");

                startActivity(Intent.createChooser(intent, "Share via"));

                return true;

            case R.id.paint:

                // Marks the trip so onResume re-reads the theme on return.
                openedSettings = true;

                Intent intentPaint = new Intent(getActivity(), SettingsActivity.class);

                // Section 5 makes PreferencesFragment load the synopsis group plus the general and
                // navigation groups.
                intentPaint.putExtra("section", 5);

                getActivity().startActivity(intentPaint);

                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // Only after a settings visit are the six groups re-read; a change to indexes 0, 3 or 5
        // triggers applyColors, because those are the only colors this screen paints.
        if (openedSettings) {

            themeChanged = true;
            colorsChanged = true;

            boolean apply = false;

            for (int i = 1; i <= 6; i++) {

                int currentPosition = i-1;

                if(colors.get(currentPosition) != prefs.getThemeColorByGroup(context, i, 5)){
                    colors.set(currentPosition,
                            prefs.getThemeColorByGroup(context, i, 5));

                    if (currentPosition == 0 || currentPosition == 5 || currentPosition == 3) {
                        apply = true;
                    }
                }
            }

            if(apply) {
                applyColors(1, false);
            }

            // Reapplies the scroll view margin when the separation setting changed while away.
            if(separation != prefs.getSeparationScreen(context)){
                separation = prefs.getSeparationScreen(context);
                layoutHelper.applyMargin(scrollView, 2, false);
            }
            if(separation != prefs.getSeparationScreen(context)){
                separation = prefs.getSeparationScreen(context);
                layoutHelper.applyMargin(recyclerView, 1, true);
            }

            openedSettings = false;
        }

        // Runs on every resume so the host activity reapplies its own colors.
        notifyMainActivity();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelRequest();
    }

    /**
     * Reads colors and separation through prefs, so prefs must be created before this call, as
     * onCreateView does.
     */
    private void bindViews(View view){

        generalBg = view.findViewById(R.id.general_bg);

        tabLayout = view.findViewById(R.id.tabLayout);
        pager = view.findViewById(R.id.pager);

        scrollView = view.findViewById(R.id.nestedScrollView);

        layoutHelper = new AdManager(context);
        layoutHelper.applyMargin(scrollView, 2, false);

        for (int i = 1; i <= 6; i++) {
            colors.add(prefs.getThemeColorByGroup(context, i, 5));
        }

        separation = prefs.getSeparationScreen(context);
    }

    // Custom Tabs
    public void setupTabs(View view) {

        // An adapter is attached before any data arrives so the tab strip shows both titles at
        // once; setupPager replaces it later.
        pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), getActivity());
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tabSelected) {
                pager.setCurrentItem(tabSelected.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tabUnselected) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tabReselected) {
            }
        });

        // Opens on the tab index saved in preferences.
        pager.setCurrentItem(prefs.getTabSynopsis(context));
    }

    /**
     * Public reload that, unlike the fab path, leaves the button visible.
     */
    public void reloadDetails(){
        Analytics.trackReload();
        loadDetails();
    }

    /**
     * Two fixed tabs; position 0 is the synopsis and position 1 the episodes, and the null branch
     * is unreachable because getCount returns 2.
     */
    public class TabsPagerAdapter extends FragmentStatePagerAdapter {

        private String tabTitles[] = new String[] { "Información", "Episodios" };

        public TabsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {

                case 0:

                    return new SynopsisFragment();

                case 1:

                    return new EpisodesFragment();


                default:

                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }


}
