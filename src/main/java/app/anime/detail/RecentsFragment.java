/*
 * Shows the list of recent episodes in a RecyclerView and routes the user from it to search,
 * episode playback or series details. On view creation it builds its helper objects, lays out the
 * list and calls refreshContent. That method either starts an AsyncRequest with type 0 or, when
 * online, an ApiRequestTask. Results come back through asyncRequestCompleted,
 * asyncRequestWithError and showResults, which fill the adapter and hide the loader. Theme colors
 * and the column setting are read at bind time and compared again in onResume after the settings
 * screen is opened. All running tasks are cancelled on pause, stop and destroy.
 */
package app.anime.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.activities.ui.SettingsActivity;
import aplicaciones.paleta.legiondorama.adapters.RecentCardAdapter;
import aplicaciones.paleta.legiondorama.models.RecentEpisode;

import app.net.request.ApiRequestTask;
import app.net.request.AsyncRequest;
import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.DateUtils;
import app.ads.NetworkUtils;
import app.ads.ResponseParser;
import app.ads.SeriesPicker;
import app.core.shared.dialogs.AppDialogs;
import app.core.shared.listeners.ActionListener;
import lib.analytics.Analytics;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Fragment encargado de mostrar la lista de episodios recientes.
 */
public class RecentsFragment extends Fragment implements RecentCardAdapter.OptionListener, View.OnClickListener, TextView.OnEditorActionListener, ActionListener, AsyncRequest.AsyncRequestListener, ApiRequestTask.RequestCallback {

    private View rootView;
    private FloatingActionButton fab;
    private DateUtils timeChecker;
    private MenuItem searchItem;
    private NetworkUtils networkChecker;
    private ResponseParser parser;
    private AsyncRequest request;
    private AppPrefs appUtils;
    private GifImageView loadingGif;
    private ApiRequestTask dataTask;
    private ApiRequestTask modulesTask;
    /**
     * Set to true only by the paint menu item and cleared at the end of onResume, so the settings
     * comparison runs once per visit to the settings screen.
     */
    private boolean needsRefresh = false;
    private Context context;
    private Activity activity;
    private AutoCompleteTextView searchInput;
    /**
     * Theme colors for groups 1 to 6, stored at index group minus 1. Index 0 is the background,
     * index 5 is the fab tint and indexes 1 to 4 are list colors. The value -999999 means no
     * custom color is set.
     */
    private ArrayList<Integer> colors = new ArrayList<>();
    /**
     * Column setting read from preferences. configureLayout turns values above 2 into a grid and
     * onResume compares against it to detect a change.
     */
    private int gridColumns = 0;
    /**
     * Last applied separation setting, kept so onResume reapplies the margin only when the setting
     * differs.
     */
    private int separation = 0;
    private RecyclerView recyclerView;
    private RecentCardAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private AdManager listSettings;
    private AppDialogs dialogs;

    /**
     * A key's position in this array is the slot index passed to setEncryptedValue in loadModules,
     * so reordering or inserting keys moves values into other slots.
     */
    private String[] moduleKeys = {
            "mip", "sip", "pip", "iip", "cip", "con_to", "fro",
            "tda", "wv_tda", "flv", "ptg", "pbl", "moe", "sai",
            "eio", "eip", "cod", "ovh", "ovm", "hop"
    };

    // ============================================================
    //  LIFECYCLE
    // ============================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields such as tasks and colors across configuration
        // changes, while onCreateView still runs again for the new view.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_recents, container, false);
        try {
            this.rootView = layout;
            this.context = this.getContext();
            this.activity = this.getActivity();
            // The helpers are created before bindViews because bindViews uses appUtils and
            // listSettings, and configureLayout then needs the bound recyclerView and the colors
            // it filled.
            this.appUtils = new AppPrefs();
            this.timeChecker = new DateUtils(this.context);
            this.networkChecker = new NetworkUtils();
            this.parser = new ResponseParser(this.context);
            this.listSettings = new AdManager(this.context);
            bindViews(layout);
            bindListeners();
            configureLayout(0, true);
            // The dialogs get this fragment as their ActionListener, so their results come back
            // through onActionReceived.
            this.dialogs = new AppDialogs(this.activity, this);
            // The inner try lets the update notices below still run if starting the load throws.
            try {
                setLoadingVisible(0);
                refreshContent();
            } catch (Exception ignored) {
            }
            int updateMode = this.appUtils.getUpdateMode(this.context);
            // The details notice takes precedence. The update-mode notice is shown only when the
            // details call does not return 1 and the mode is positive.
            if (this.appUtils.consumeUpdateDetailsShown(this.context) == 1) {
                this.dialogs.showUpdateDetailsNotice();
            } else if (updateMode > 0) {
                this.dialogs.showUpdateModeNotice(updateMode, this.context);
            }
        } catch (Exception ignored) {
        }
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onPause, onStop and onDestroy each cancel whatever tasks were last started, so callbacks
        // from tasks still in flight are not delivered into a paused screen.
        cancelTasks();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelTasks();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelTasks();
    }

    @Override
    public void onResume() {
        try {
            if (this.needsRefresh) {
                boolean themeChanged = false;
                boolean listChanged = false;
                boolean sizeChanged = false;
                // Groups 1 to 6 map to indexes 0 to 5. For example, a changed group 1 (index 0)
                // sets only themeChanged, so configureLayout repaints the background and fab
                // without rebuilding the layout manager. A changed group 3 (index 2) sets only
                // listChanged, so the adapter is recolored in place.
                for (int i = 1; i < 7; i++) {
                    int idx = i - 1;
                    if (this.colors.get(idx) != this.appUtils.getThemeColorByGroup(this.context, i, 1)) {
                        this.colors.set(idx, this.appUtils.getThemeColorByGroup(this.context, i, 1));
                        if (idx == 0 || idx == 5) themeChanged = true;
                        if (idx >= 1 && idx <= 4) listChanged = true;
                    }
                }
                // A changed column setting forces all three flags. configureLayout(1, true) then
                // stores the new value and rebuilds the layout manager, and startRequest(0)
                // reloads the list into it.
                if (this.gridColumns != this.appUtils.getFormatValue(this.context, 1)) {
                    listChanged = true;
                    sizeChanged = true;
                    themeChanged = true;
                }
                if (themeChanged) configureLayout(1, sizeChanged);
                if (this.separation != this.appUtils.getSeparationScreen(this.context)) {
                    this.separation = this.appUtils.getSeparationScreen(this.context);
                    // The margin is applied with true here, while the first bind passes false.
                    this.listSettings.applyMargin(this.recyclerView, 1, true);
                }
                if (listChanged) {
                    if (sizeChanged) startRequest(0);
                    else { this.adapter.refreshColors(); this.adapter.notifyDataSetChanged(); }
                }
                this.needsRefresh = false;
                // The menu is rebuilt so the search adapter and its colors are created afresh.
                this.getActivity().invalidateOptionsMenu();
            }
        } catch (Exception ignored) {
        }
        // super.onResume runs after the refresh logic and is reached even when that logic throws.
        super.onResume();
    }

    // ============================================================
    //  VIEW SETUP
    // ============================================================

    private void bindViews(View rootView) {
        try {
            this.fab = rootView.findViewById(R.id.fab);
            this.loadingGif = rootView.findViewById(R.id.giv);
            this.recyclerView = rootView.findViewById(R.id.reciclador);
            // The colors are filled in group order 1 to 6, so onResume and configureLayout can
            // address them by group minus 1.
            this.listSettings.applyMargin(this.recyclerView, 1, false);
            for (int i = 1; i < 7; i++) {
                this.colors.add(this.appUtils.getThemeColorByGroup(this.context, i, 1));
            }
            this.gridColumns = this.appUtils.getFormatValue(this.context, 1);
            this.separation = this.appUtils.getSeparationScreen(this.context);
        } catch (Exception ignored) {
        }
    }

    private void bindListeners() {
        try {
            this.recyclerView.setOnClickListener(this);
            this.fab.setOnClickListener(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Every item first clears the flag, so only the paint item leaves it set for onResume.
            this.needsRefresh = false;
            if (item.getItemId() == R.id.paint) {
                this.needsRefresh = true;
                Intent intent = new Intent(this.getActivity(), SettingsActivity.class);
                intent.putExtra("section", 1);
                this.getActivity().startActivity(intent);
                return true;
            }
        } catch (Exception ignored) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.fab) {
                // The layout is rebuilt from the current column setting before reloading. Loading
                // uses mode 5 here, while refreshContent uses mode 10.
                configureLayout(0, true);
                Analytics.logAction();
                if (this.networkChecker.isNetworkConnected(this.context)) {
                    setLoadingVisible(1);
                    loadEpisodes(5);
                } else {
                    // When offline the loader is hidden and the fab shown, and no request is
                    // started.
                    setLoadingVisible(0);
                    Toast.makeText(this.context, R.string.msg_has_not_internet, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ignored) {
        }
    }

    // ============================================================
    //  SEARCH
    // ============================================================

    @Override
    @SuppressLint({"CutPasteId", "SetTextI18n"})
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.search_and_paint, menu);

            MenuItem searchMenuItem = menu.findItem(R.id.search);
            this.searchItem = menu.findItem(R.id.search);
            SearchManager searchManager = (SearchManager) this.getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) this.searchItem.getActionView();
            // The SearchView's own text field is kept to read the query and catch the keyboard
            // search action.
            this.searchInput = searchView.findViewById(R.id.search_src_text);
            this.searchInput.setOnEditorActionListener(this);

            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));
            }
            // With iconified-by-default off, the action view shows an open text field instead of
            // just an icon.
            searchView.setIconifiedByDefault(false);

            SearchView.SearchAutoComplete autoComplete = searchView.findViewById(R.id.search_src_text);
            autoComplete.setDropDownBackgroundResource(android.R.color.background_light);

            // The saved titles supply the autocomplete suggestions in the dropdown.
            String[] titles = SeriesPicker.loadSavedTitles(this.getContext());

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this.getActivity(), R.layout.my_search_view, R.id.item, titles) {
                // -999999 marks no custom color. The colors are re-read in every getView call, so
                // a changed theme shows up on the next dropdown row without rebuilding the
                // adapter.
                int bgColor = -999999;
                int textColor = -999999;

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    AppPrefs prefs = new AppPrefs();
                    this.bgColor = prefs.getThemeColorByGroup(RecentsFragment.this.context, 1, 10);
                    this.textColor = prefs.getThemeColorByGroup(RecentsFragment.this.context, 2, 10);
                    View view = super.getView(position, convertView, parent);
                    TextView tv = view.findViewById(R.id.item);
                    if (this.textColor != -999999) tv.setTextColor(this.textColor);
                    if (this.bgColor != -999999) tv.setBackgroundColor(this.bgColor);
                    return view;
                }
            };

            autoComplete.setAdapter(adapter);
            View anchor = searchView.findViewById(this.searchInput.getDropDownAnchor());
            if (anchor != null) {
                anchor.addOnLayoutChangeListener(
                        (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                            // The dropdown is widened to the screen width minus 32 pixels each
                            // time the anchor is laid out, for example 1080 - 32 = 1048.
                            int width = getActivity().getResources().getDisplayMetrics().widthPixels;
                            this.searchInput.setDropDownWidth(width - 32);
                        });
            }

            // Picking a suggestion first writes it into the field, so the trimmed field text
            // passed to openSearchResults is the chosen title.
            autoComplete.setOnItemClickListener((parent, v, pos, id) -> {
                autoComplete.setText((String) parent.getItemAtPosition(pos));
                openSearchResults(this.searchInput.getText().toString().trim());
            });

            // Both the search click and close listeners and the expand and collapse listener hide
            // or show every other menu item while the search item itself stays visible.
            searchView.setOnSearchClickListener(v -> setMenuItemsVisible(menu, this.searchItem, false));
            searchView.setOnCloseListener(() -> {
                setMenuItemsVisible(menu, this.searchItem, true);
                // Returning false lets the SearchView carry out its normal close handling.
                return false;
            });

            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    RecentsFragment.this.setMenuItemsVisible(menu, RecentsFragment.this.searchItem, true);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    RecentsFragment.this.setMenuItemsVisible(menu, RecentsFragment.this.searchItem, false);
                    return true;
                }
            });
        } catch (Exception ignored) {
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void openSearchResults(String query) {
        try {
            // The search view is collapsed before switching, so the menu items are shown again by
            // the collapse listener.
            this.searchItem.collapseActionView();
            Fragment fragment = new DirectoryFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            args.putString("search", query);
            if (this.getActivity() != null) {
                this.getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
                ((MainActivity) this.getActivity()).selectSection(1);
            }
        } catch (Exception ignored) {
        }
    }

    private void setMenuItemsVisible(Menu menu, MenuItem exception, boolean visible) {
        try {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Items are compared by identity, so only the exact item passed in is skipped.
                if (item != exception) item.setVisible(visible);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL covers the Enter key from a hardware keyboard, which reports no specific IME
        // action.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
            try {
                openSearchResults(this.searchInput.getText().toString().trim());
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    // ============================================================
    //  CONTENT LOADING
    // ============================================================

    private void refreshContent() {
        try {
            // startRequest(0) is chosen without any network check when the return state is 1. It
            // is also chosen when a last-recent value is stored, the time is in night hours and
            // time slot 4 is within 1 hour. The ApiRequestTask path is used only otherwise and
            // only when connected.
            boolean showCached = this.appUtils.getReturnState(this.context) == 1
                    || (!TextUtils.isEmpty(this.appUtils.getLastRecent(this.context))
                    && this.timeChecker.isNightHours()
                    && this.timeChecker.isWithin(this.appUtils.getTimeUpdate(this.context, 4), 1, "hrs"));

            if (showCached) {
                startRequest(0);
                return;
            }

            if (this.networkChecker.isNetworkConnected(this.context)) {
                setLoadingVisible(1);
                loadEpisodes(10);
            } else {
                startRequest(0);
                // Offline, startRequest(0) still runs, and the toast tells the user why no new
                // request is made.
                Toast.makeText(this.context, R.string.msg_has_not_internet, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ignored) {
        }
    }

    private void loadEpisodes(int mode) {
        try {
            // Time slot 4 is stamped before the task starts. This is the value refreshContent
            // checks against its 1-hour window.
            this.appUtils.setCanFanImg(this.context, false);
            this.appUtils.setTimeUpdate(this.context, 4);
            this.dataTask = new ApiRequestTask(this, this.context, mode);
            this.dataTask.execute();

            ArrayList<String> sessionInfo = this.appUtils.getSessionInfo(this.context);
            // The second task (37, 21, 21) starts only when session field 0 is nonzero and field 1
            // is non-empty. Time slot 6 must also equal 1 or lie outside a 1-day window. A
            // non-numeric field 0 makes parseInt throw, but the data task has already started by
            // then.
            if (Integer.parseInt(sessionInfo.get(0)) != 0
                    && !TextUtils.isEmpty(sessionInfo.get(1))
                    && (this.appUtils.getTimeUpdate(this.context, 6) == 1
                        || !this.timeChecker.isWithin(this.appUtils.getTimeUpdate(this.context, 6), 1, "dias"))) {
                ArrayList<String> args = new ArrayList<>(Collections.singletonList(sessionInfo.get(2)));
                this.modulesTask = new ApiRequestTask(this, this.context, 37, 21, 21, args);
                this.modulesTask.execute();
            }
        } catch (Exception ignored) {
        }
    }

    private void startRequest(int type) {
        try {
            // Each call replaces the stored request, so cancelTasks can cancel only the most
            // recent AsyncRequest.
            this.request = new AsyncRequest(this, this.context, 1, 0, type);
            this.request.execute();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void asyncRequestStarted(int type, int subType) {
    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int type, int total) {
        try {
            ResponseParser localParser = new ResponseParser(this.context);
            // Type 21 responses go to the ad settings and then to the host's loadAds. They never
            // reach the episode parser or the loader.
            if (type == 21) {
                this.listSettings.handleResponse(response.toString());
                ((MainActivity) this.getActivity()).loadAds();
            } else {
                // The parser returns a Boolean at index 0 and a message at index 1. The quoted
                // text is the message used when nothing was found.
                ArrayList<Object> result = localParser.parse(String.valueOf(response), 1, "Sin episodios recientes.");
                if ((Boolean) result.get(0)) {
                    // On success the raw response is stored as the last recent list.
                    // startRequest(1) then follows, and loadModules stores the flag and module
                    // values from this response.
                    this.appUtils.setLastRecent(this.context, String.valueOf(response));
                    startRequest(1);
                    loadModules(String.valueOf(response), true);
                } else if (this.rootView != null) {
                    setLoadingVisible(0);
                    showSnackbar(result.get(1).toString());
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void asyncRequestTryAgain(int type, int subType, int time) {
        try {
            Toast.makeText(this.context, this.getString(R.string.msg_first_error_network), Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void asyncRequestWithError(String message, int type, int subType) {
        // Errors for type 21 are dropped silently. Any other type hides the loader, shows the
        // message and falls back to startRequest(0).
        if (type != 21) {
            try {
                setLoadingVisible(0);
                Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
                startRequest(0);
            } catch (Exception ignored) {
            }
        }
    }

    // ============================================================
    //  DETAILS & MODULES
    // ============================================================

    private void loadModules(String response, boolean refresh) {
        try {
            // With refresh false, nothing is written. The flag is read and its value discarded,
            // and modules stays empty.
            if (refresh) this.appUtils.setFlag(this.context, this.parser.extractField(String.valueOf(response), "f"));
            this.appUtils.getFlag(this.context);
            String modules = refresh ? this.parser.extractField(String.valueOf(response), "modules") : "";
            if (refresh && !TextUtils.isEmpty(modules)) {
                JSONObject json = new JSONObject(modules);
                // Only keys present in the JSON are written, each to its own index. Slots for
                // absent keys keep their earlier values, so a modules object holding only the
                // second key writes slot 1 alone.
                for (int i = 0; i < this.moduleKeys.length; i++) {
                    if (json.has(this.moduleKeys[i])) {
                        this.appUtils.setEncryptedValue(this.context, json.getString(this.moduleKeys[i]), i);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void showResults(ArrayList<Object> episodes, int kind, int mode, int origin) {
        try {
            // Origin 0 calls loadModules without refresh, so no module values are written on that
            // path.
            if (origin == 0) loadModules("", false);
            // The adapter is replaced only when kind is 1 and the list is non-empty. In every
            // case the loader is hidden afterwards, leaving any previous list on screen.
            if (kind == 1 && episodes.size() > 0) {
                ArrayList<RecentEpisode> list = new ArrayList<>(episodes.size());
                // Null entries are kept as null, so positions match the incoming list.
                for (Object obj : episodes) list.add(obj != null ? (RecentEpisode) obj : null);
                this.adapter = new RecentCardAdapter(this, this.context, list);
                this.recyclerView.setAdapter(this.adapter);
                // The stored scroll position is restored only for origin 0. Other origins start at
                // the top.
                int position = origin == 0 ? this.appUtils.getPrevPositionRecent(this.context) : 0;
                // A stored position greater than the list size is not scrolled to, and the list
                // stays at the top.
                if (position <= list.size()) this.recyclerView.getLayoutManager().scrollToPosition(position);
            }
            setLoadingVisible(0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onOptionSelected(RecentCardAdapter.CardHolder holder, RecentEpisode episode, int type) {
        // Only option types 1 to 3 are handled, and any other type is ignored. Type 3 opens the
        // series details, while types 1 and 2 open the episode player.
        if (type >= 1 && type <= 3) {
            try {
                int mode;
                // Content of kind 2 without a valid license is blocked for the player types only.
                // Type 3 still opens the details.
                if (type != 3 && episode.getKind_content() == 2 && !this.listSettings.hasValidLicense()) {
                    this.dialogs.showContentNotAvailableDialog();
                } else {
                    // The page is set to 98 for details and 96 for the player. The previous page
                    // is reset to 0 in both cases.
                    if (type == 3) mode = 98; else mode = 96;
                    this.appUtils.setCanFanImg(this.context, false);
                    this.appUtils.setPage(this.context, mode);
                    this.appUtils.setPrevPage(this.context, 0);
                    if (type == 3) {
                        // Only the details path records an origin of -1 and the series id as the
                        // last id.
                        this.appUtils.setPrevOrigin(this.context, -1);
                        this.appUtils.setLastId(this.context, episode.getAnimeId());
                    }
                    Analytics.logAction();
                    Fragment fragment = type == 3 ? new DetailsFragment() : new EpisodePlayerFragment();
                    Bundle args = new Bundle();
                    if (type != 3) {
                        // The player gets the episode id, the series id and the seen state.
                        // Details gets only the series id, passed under the key "id".
                        args.putInt("id", episode.getId());
                        args.putInt("anime_id", episode.getAnimeId());
                        args.putBoolean("seen", episode.getSeen());
                    } else {
                        args.putInt("id", episode.getAnimeId());
                    }
                    fragment.setArguments(args);
                    this.getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
                }
            } catch (Exception ignored) {
            }
        }
    }

    // ============================================================
    //  UI HELPERS
    // ============================================================

    private void setLoadingVisible(int state) {
        try {
            if (state == 0) {
                // State 0 hides the loader and shows the fab. Any other value shows the loader and
                // hides the fab, so the fab cannot start a second load meanwhile. INVISIBLE keeps
                // the loader's space in the layout.
                this.loadingGif.setVisibility(View.INVISIBLE);
                this.fab.show();
            } else {
                this.loadingGif.setVisibility(View.VISIBLE);
                this.fab.hide();
            }
        } catch (Exception ignored) {
        }
    }

    private void showSnackbar(String message) {
        try {
            if (this.getActivity() != null) {
                // The snackbar is attached to the activity's content view, so it can still show
                // once this fragment's own view is replaced.
                Snackbar.make(this.getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception ignored) {
        }
    }

    private void configureLayout(int mode, boolean refresh) {
        try {
            if (refresh) {
                this.recyclerView.setHasFixedSize(true);
                // The linear manager is created on every refresh but attached only in the list
                // case. A column value up to 2 gives a list, 3 gives a 2-column grid and 4 or more
                // gives a 3-column grid.
                this.layoutManager = new LinearLayoutManager(this.context);
                this.gridColumns = this.appUtils.getFormatValue(this.context, 1);
                if (this.gridColumns > 2) {
                    int columns = this.gridColumns != 3 ? 3 : 2;
                    this.recyclerView.setLayoutManager(new GridLayoutManager(this.context, columns, GridLayoutManager.VERTICAL, false));
                } else {
                    this.recyclerView.setLayoutManager(this.layoutManager);
                }
                // Nested scrolling is turned off so the RecyclerView does not pass scroll events
                // to a scrolling parent.
                this.recyclerView.setNestedScrollingEnabled(false);
            }
            LinearLayout bg = this.rootView.findViewById(R.id.general_bg);
            // A custom color is applied whenever one is set. The default is put back only for
            // mode 1 (the call from onResume), since on first setup the layout's own default is
            // still in place.
            if (this.colors.get(0).intValue() != -999999) {
                bg.setBackgroundColor(this.colors.get(0));
            } else if (mode == 1 && this.colors.get(0).intValue() == -999999) {
                bg.setBackgroundColor(this.getResources().getColor(R.color.colorPeriwinkleGray));
            }
            if (this.colors.get(5).intValue() != -999999) {
                this.fab.setBackgroundTintList(ColorStateList.valueOf(this.colors.get(5)));
            } else if (mode == 1 && this.colors.get(5).intValue() == -999999) {
                this.fab.setBackgroundTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.accent)));
            }
        } catch (Exception ignored) {
        }
    }

    private void cancelTasks() {
        try {
            // The null checks cover tasks that were never started. Only the latest instance of
            // each task is held, so earlier ones are not cancelled here.
            if (this.dataTask != null) this.dataTask.cancel(true);
            if (this.request != null) this.request.cancel(true);
            if (this.modulesTask != null) this.modulesTask.cancel(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActionReceived(int type, String message) {
        try {
            // The not-available message opens the parser's dialog only for type 1. Any other
            // message with a type other than 1 reloads through refreshContent, and type 1 with
            // another message does nothing.
            if (message.equals("contentNotAvaliable")) {
                if (type == 1) this.parser.showUnavailableDialog(this.getActivity());
            } else if (type != 1) {
                refreshContent();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLoadingStarted() {
        // The ApiRequestTask reports its start here, which shows the loader and hides the fab.
        setLoadingVisible(1);
    }
}
