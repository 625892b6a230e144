/*
 * Shows a paged, filterable catalogue list in a RecyclerView. A search field sits in the options
 * menu, and spinners filter by genre, excluded genre, season, year, status, type, order and first
 * letter. Every search or filter change goes through refreshList, which empties the list and calls
 * startRequest. The reply arrives in asyncRequestCompleted, is parsed, and showResults appends it
 * and attaches an endless scroll listener whose onLoadMore calls onPageSelected for the next page.
 * Each request is numbered with requestCount so only the newest reply is used, and opening an
 * entry saves the filters plus all loaded JSON so onCreateView can restore the list.
 */
package app.anime.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.SettingsActivity;
import aplicaciones.paleta.legiondorama.adapters.DirectoryAdapter;
import aplicaciones.paleta.legiondorama.adapters.EndlessScrollListener;
import aplicaciones.paleta.legiondorama.adapters.MultiChoiceSpinnerAdapter;
import aplicaciones.paleta.legiondorama.adapters.MultiSpinnerAdapter;
import aplicaciones.paleta.legiondorama.adapters.SingleSpinnerAdapter;
import aplicaciones.paleta.legiondorama.models.AnimeSearchResult;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.CatalogUtils;
import app.ads.JsonResponse;
import app.ads.NetworkUtils;
import app.ads.ResponseParser;
import app.ads.SeriesPicker;
import app.net.request.ApiRequestTask;

import com.google.gson.Gson;

import lib.analytics.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the single listener for adapter clicks, view clicks, spinner selections, editor actions
 * and request callbacks; each callback tells its source apart by view id or by the request number.
 */
public class DirectoryFragment extends Fragment
        implements DirectoryAdapter.OnDirectoryActionListener,
        View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener, MultiSpinnerAdapter.OnYearSelectedListener,
        SingleSpinnerAdapter.OnSingleItemSelectedListener,
        MultiChoiceSpinnerAdapter.OnMultiChoiceSelectedListener,
        TextView.OnEditorActionListener, ApiRequestTask.RequestCallback {

    /**
     * Inflated layout; asyncRequestCompleted checks it is non-null before raising an error
     * snackbar.
     */
    private View rootView;
    private AppPrefs preferences;
    /**
     * Applies the margin to antiRequestLayout when the views are bound, and again in onResume when
     * the separation setting changed; onDirectoryClick also asks it whether restricted content may
     * be opened.
     */
    private AdManager antiRequestPanel;
    private RecyclerView recycler;
    private DirectoryAdapter adapter;
    /**
     * Kept as a field, like gridLayoutManager, so showResults can build its EndlessScrollListener
     * on whichever manager configureRecycler installed: the grid one when layoutType is above 2,
     * otherwise this one.
     */
    private RecyclerView.LayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    /**
     * pageOffset is set to page * pageSize in onPageSelected and back to zero on every reset.
     * pageSize starts at 24, can be replaced by a restored value and is set back to 24 once a
     * restored list is shown. requestCount numbers requests so late replies can be told apart. The
     * last* indices hold the value that last caused a load.
     */
    private int pageOffset = 0, orderIndex = 0, pageSize = 24, lastOrderIndex = 0,
            page = 0, scrollPosition = 0, letterIndex = 0, lastLetterIndex = 0, requestCount = 0;
    /**
     * Filter values as the strings returned by the spinners, sent unchanged as request parameters.
     * Each last* copy holds the value that last caused a reload, so a callback repeating it does
     * nothing. savedResponse holds a whole response as JSON text for showSavedResponse.
     */
    private String
            genreFilter = "",
            notGenreFilter = "",
            yearFilter = "",
            statusFilter = "",
            typeFilter = "",
            searchQuery = "",
            savedResponse,
            seasonFilter="",
            lastSeasonFilter = "",
            lastGenreFilter = "",
            lastNotGenreFilter = "",
            lastYearFilter = "",
            lastStatusFilter = "",
            lastTypeFilter = "";
    /**
     * showingError stops repeated snackbars until the fab or filter button resets it or results
     * arrive. settingsChanged is set when the settings screen is opened from this menu and read in
     * onResume. freshLoad marks a load with no filters at all, whose reply is cached as the plain
     * directory.
     */
    private boolean showingError = false, settingsChanged = false, freshLoad = false;
    private MultiSpinnerAdapter yearSpinner;
    private MultiChoiceSpinnerAdapter seasonSpinner,statusSpinner, typeSpinner, genreSpinner,notGenreSpinner;
    private SingleSpinnerAdapter orderBySpinner, letterSpinner;
    /**
     * Option lists for the spinners; years, statuses, types, order options and letters are built
     * in bindViews, the genre and season lists in populateSpinners.
     */
    private List<String> years, statuses, types, orderOptions, letters, genres, notGenres, seasons;
    private SearchView searchView;
    private AutoCompleteTextView searchText;
    private MenuItem searchMenuItem;
    private GifImageView loadingGif;
    private TextView expandButton;
    private EndlessScrollListener scrollListener;
    /**
     * Five theme colours, groups 1 to 5 at indices 0 to 4, with -999999 meaning no custom colour.
     * Index 0 paints the background and index 4 the fab; a change at indices 1 to 3 makes onResume
     * reload the adapter's colours.
     */
    private ArrayList<Integer> colors = new ArrayList<>();
    private Activity activity;
    private Context context;
    private FloatingActionButton fab;
    private LinearLayout antiRequestLayout;
    private ExpandableLayout filtersLayout;
    private Button filterButton;
    /**
     * Running request, or null once a reply or error for the current number has arrived.
     */
    private ApiRequestTask loadTask;
    /**
     * JSON of every item shown since the last reset, in order; it is saved when an entry is opened
     * and used to rebuild the list when the layout format changes.
     */
    private ArrayList<JSONObject> loadedItems;
    /**
     * A layoutType above 2 selects a grid, two columns for 3 and three for higher values,
     * otherwise a linear list; separation mirrors the stored screen separation so onResume can
     * detect a change.
     */
    private int layoutType = 4, separation = 0;
    private NetworkUtils networkChecker;
    private ResponseParser responseParser;

    private void setListeners() {
        recycler.setOnClickListener(this);
        fab.setOnClickListener(this);
        expandButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        filtersLayout.setOnExpansionUpdateListener(this);
    }

    /**
     * Mode 0 hides the loading animation and shows the fab; any other value does the reverse. Both
     * paths clear focus and hide the keyboard through resetFocus.
     */
    private void setLoadingState(int condition) {
        if (condition == 0) {
            loadingGif.setVisibility(View.INVISIBLE);
            fab.show();
        } else {
            loadingGif.setVisibility(View.VISIBLE);
            fab.hide();
        }
        resetFocus();
    }

    /**
     * Renders savedResponse without a network call; String.valueOf turns a null field into the
     * text null before parsing. scrollPosition is passed so a restored search scrolls back to the
     * saved place.
     */
    private void showSavedResponse() {
        preferences.setCanFanImg(context, true);
        setLoadingState(1);
        ArrayList<Object> results = responseParser.parse(String.valueOf(this.savedResponse), 1, "Sin episodios recientes.");
        // Index 0 of the parse result is the success flag and index 1 the item array; unlike a
        // network reply, a failure here shows no snackbar.
        if ((boolean) results.get(0)) {
            showResults(results, scrollPosition);
        }
        setLoadingState(0);
    }

    /**
     * Exceptions from cancelling are swallowed. The task stays referenced rather than set to null,
     * which is what lets onResume see it was cancelled.
     */
    private void cancelRequest() {
        try {
            if (loadTask != null) loadTask.cancel(true);
        } catch (Exception exc) {
        }
    }

    /**
     * Must run after the filter fields are restored, since each spinner is given its current
     * filter value or index. Genre and excluded genre get different lists from CatalogUtils.
     */
    private void populateSpinners() {
        genres = CatalogUtils.getGenresWithExactSearch();
        notGenres = CatalogUtils.getGenres();
        seasons = CatalogUtils.getSeasons();
        genreSpinner.setItems(genres, "Todos", genreSpinner, this, 1, genreFilter);
        notGenreSpinner.setItems(notGenres, "Ninguno", notGenreSpinner, this, 1, notGenreFilter);
        seasonSpinner.setItems(seasons, "Todas", seasonSpinner, this, 0, seasonFilter);
        yearSpinner.setItems(years, "Todos", this, yearFilter);
        statusSpinner.setItems(statuses, "Todos", statusSpinner, this, 0, statusFilter);
        typeSpinner.setItems(types, "Todos", typeSpinner, this, 0, typeFilter);
        orderBySpinner.setItems(orderOptions, "Por defecto", orderBySpinner, this, orderIndex);
        letterSpinner.setItems(letters, "Todas", letterSpinner, this, letterIndex);
    }

    /**
     * Flips the filter panel and keeps the button text and arrow in step with the new state.
     */
    private void toggleFilters() {
        if (filtersLayout.isExpanded()) {
            filtersLayout.collapse();
            expandButton.setText(R.string.show_filters);
            expandButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
        } else {
            filtersLayout.expand();
            expandButton.setText(R.string.hide_filters);
            expandButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
        }
    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int requestId, int requestSubId) {
        // requestSubId carries the number given to the request in startRequest: the reply of an
        // earlier request, replaced by a newer load, is dropped.
        if (requestSubId != requestCount) return;
        // Cleared so onResume does not restart a request that already finished.
        loadTask = null;
        try {
            preferences.setCanFanImg(context, true);
            setLoadingState(0);
            ArrayList<Object> results = responseParser.parse(String.valueOf(response), 1, "Ya no hay más directorios por cargar.");
            // On the first page the search view is set to its expanded state.
            if(page == 0)
                searchView.setIconified(false);
            if ((boolean) results.get(0)) {
                // Only a fresh unfiltered load is cached, and freshLoad is cleared right after so
                // later pages of the same list never overwrite the cache.
                if (freshLoad) preferences.setPlainDirectory(context, String.valueOf(response));
                freshLoad = false;
                showResults(results, 0);
            } else {
                // An empty or failed reply raises a snackbar only if the view exists, no saved
                // search is flagged in preferences and no error is already showing.
                if (rootView != null && preferences.getHasSearch(context) == 0 && !showingError) {
                    showError(results);
                }
            }
        } catch (Exception err) {
        }
    }

    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {
        // Cuando la peticion comienza
    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int requestType) {
        // Only a toast; the request number and loadTask are left untouched.
        Toast.makeText(context, R.string.msg_first_error_network, Toast.LENGTH_LONG).show();
    }

    @Override
    public void asyncRequestWithError(String error, int requestId, int requestSubId) {
        // Same staleness check as for a successful reply, so errors of replaced requests are
        // ignored.
        if (requestSubId != requestCount) return;
        loadTask = null;
        setLoadingState(0);
        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) //Se ejecutara segun el tipo
    {
        // The fab resets every filter and reloads, marking the load fresh so its reply can be
        // cached. The filter button takes the typed text as the query, toggles the panel and
        // reloads with the current filters.
        switch (view.getId()) {
            case R.id.fab:
                showingError = false;
                freshLoad = true;
                refreshList(0);
                break;
            case R.id.expand_button:
                toggleFilters();
                break;
            case R.id.bn_filter:
                showingError = false;
                searchQuery = searchText.getText().toString().trim();
                toggleFilters();
                refreshList(1);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filters, page state, loadedItems and requestCount therefore survive configuration
        // changes, and onCreateView sees their earlier values when it checks pageOffset and the
        // filters.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @SuppressLint({"CutPasteId", "SetTextI18n"})
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_and_paint, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.search);
        searchMenuItem = menu.findItem(R.id.search);
        // Any failure while wiring the search view is swallowed so the menu still appears;
        // listeners after the failing step are then not set.
        try {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) searchMenuItem.getActionView();
            // searchText and autoComplete below are looked up by the same view id in the same
            // view, so they refer to the same widget.
            searchText = searchView.findViewById(R.id.search_src_text);
            searchText.setOnEditorActionListener(this);
            if (null != searchManager) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }

            searchView.setIconifiedByDefault(false);

            // While a query is set, clicking the search icon puts it back into the field.
            searchView.setOnSearchClickListener(view -> {
                if (searchQuery != null && !TextUtils.isEmpty(searchQuery)) {
                    searchView.setIconified(true);
                    searchText.setText(searchQuery);
                }
            });

            final SearchView.SearchAutoComplete autoComplete = searchView.findViewById(R.id.search_src_text);
            autoComplete.setDropDownBackgroundResource(android.R.color.background_light);
            // -999999 means no custom color is set
            final int[] backgroundColor = {-999999};
            final int[] textColor = {-999999};

            String[] collection = SeriesPicker.loadSavedTitles(getContext());
            autoComplete.setAdapter(new ArrayAdapter<String>(getActivity(),
                    R.layout.my_search_view, R.id.item, collection) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    AppPrefs preferences = new AppPrefs();
                    backgroundColor[0] = preferences.getThemeColorByGroup(context, 1, 10);
                    textColor[0] = preferences.getThemeColorByGroup(context, 2, 10);
                    View view = super.getView(position, convertView, parent);
                    TextView textView = view.findViewById(R.id.item);
                    if (textColor[0] != -999999) {
                        textView.setTextColor(textColor[0]);
                    }
                    if (backgroundColor[0] != -999999) {
                        textView.setBackgroundColor(backgroundColor[0]);
                    }
                    return view;
                }
            });

            View dropDownAnchor = searchView.findViewById(searchText.getDropDownAnchor());

            if (dropDownAnchor != null) {
                // On each layout change of the anchor the drop-down is widened to the screen width
                // minus 32 pixels, e.g. 1080 pixels give 1048.
                dropDownAnchor.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    // Set the width
                    int screenSize = getActivity().getResources().getDisplayMetrics().widthPixels;
                    searchText.setDropDownWidth(screenSize - 32);
                });
            }

            // Picking a suggestion fills the field and searches with it in mode 1, keeping the
            // other filters.
            autoComplete.setOnItemClickListener((adapterView, view, i, l) -> {
                String queryString = (String) adapterView.getItemAtPosition(i);
                autoComplete.setText("" + queryString);
                searchQuery = searchText.getText().toString().trim();
                refreshList(1);
            });

            // While the search is open every other menu item is hidden; closing it or collapsing
            // the action item shows them again.
            searchView.setOnSearchClickListener(view -> setMenuItemsVisible(menu, searchMenuItem, false));

            searchView.setOnCloseListener(() -> {
                setMenuItemsVisible(menu, searchMenuItem, true);
                return false;
            });

            myActionMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    setMenuItemsVisible(menu, searchMenuItem, true);

                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    setMenuItemsVisible(menu, searchMenuItem, false);
                    return true;
                }
            });


        } catch (Exception error) {
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) { // Se ejecuta Acada vez que se muestra la pantalla
        // Order matters: preferences must exist before bindViews reads settings, bindViews fills
        // colors before configureRecycler reads indices 0 and 4, and setListeners needs the bound
        // views.
        rootView = inflater.inflate(R.layout.fragment_directory, container, false);
        activity = getActivity();
        context = getContext();
        preferences = new AppPrefs();
        responseParser = new ResponseParser(context);
        networkChecker = new NetworkUtils();
        bindViews(rootView);
        configureRecycler(0, true);
        setListeners();
        loadedItems = new ArrayList<>();
        // A request of the previous view is neither shown here nor started again in onResume:
        // this view loads its own list below.
        requestCount++;
        loadTask = null;
        Bundle bundle = this.getArguments();
        boolean continueSearch = false;

        // Restore priority is a search argument, else a genre argument, else the filters saved
        // when an entry was opened. The saved list is positional: 0 order, 1 genre, 2 year, 3
        // type, 4 status, 5 query, 6 page size, 7 scroll position, 8 response, 9 letter, 10
        // season, 11 excluded genre. Integer.parseInt throws if a numeric slot holds no number.
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("search"))) {
            searchQuery = bundle.getString("search");
        } else if (bundle != null && !TextUtils.isEmpty(bundle.getString("genre"))) {
            genreFilter = bundle.getString("genre");
        } else if (preferences.getHasSearch(context) == 1) {
            continueSearch = true;
            ArrayList<String> filters = preferences.getPrevFilters(context);
            orderIndex = Integer.parseInt(filters.get(0));
            genreFilter = filters.get(1);
            yearFilter = filters.get(2);
            typeFilter = filters.get(3);
            statusFilter = filters.get(4);
            searchQuery = filters.get(5);
            pageSize = Integer.parseInt(filters.get(6));
            scrollPosition = Integer.parseInt(filters.get(7));
            savedResponse = filters.get(8);
            letterIndex = Integer.parseInt(filters.get(9));
            seasonFilter = filters.get(10);
            notGenreFilter = filters.get(11);
        }

        populateSpinners();

        // A load is fresh only with defaults everywhere, e.g. offset 0, pageSize 24 and
        // letterIndex 0; a used argument or restored filter makes it false.
        freshLoad = !continueSearch
                && pageOffset == 0 && orderIndex == 0 && pageSize == 24
                && TextUtils.isEmpty(searchQuery) && TextUtils.isEmpty(genreFilter)
                && TextUtils.isEmpty(notGenreFilter)
                && TextUtils.isEmpty(seasonFilter)
                && TextUtils.isEmpty(yearFilter) && TextUtils.isEmpty(statusFilter)
                && TextUtils.isEmpty(typeFilter) && letterIndex == 0;

        boolean isSavedPlainDirectory = !TextUtils.isEmpty(preferences.getPlainDirectory(context));
        // The first list comes from, in order: the restored response when the return state is 1,
        // the cached plain directory for a fresh load with no saved search, a network request, or,
        // offline, whatever savedResponse holds plus a toast.
        if (preferences.getReturnState(context) == 1 && (savedResponse != null && !savedResponse.equals(""))) {
            showSavedResponse();
        } else if (isSavedPlainDirectory && preferences.getHasSearch(context) != 1 && freshLoad) {
            this.savedResponse = preferences.getPlainDirectory(context);
            showSavedResponse();
        } else if (networkChecker.isNetworkConnected(context)) {
            setLoadingState(1);
            startRequest();
        } else {
            showSavedResponse();
            setLoadingState(0);
            Toast.makeText(context, R.string.msg_has_not_internet, Toast.LENGTH_LONG).show();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // Pending adapter work and the running request are stopped here. The same is done in
            // onPause and onStop, and onResume starts a request cancelled there again.
            adapter.cancelPendingTasks();
            cancelRequest();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The Enter key (IME_NULL) or the keyboard search action runs a search with the typed
        // text; returning true consumes the event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
            searchQuery = searchText.getText().toString().trim();
            refreshList(1);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cleared for any item, so only a visit to settings through this menu makes onResume
        // reapply the theme.
        settingsChanged = false;
        int id = item.getItemId();
        if (id == R.id.paint) {
            settingsChanged = true;
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra("section", 2);
            getActivity().startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        try {
            adapter.cancelPendingTasks();
            cancelRequest();
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // A request cancelled at pause or stop before its reply came is started again.
        if (loadTask != null && loadTask.isCancelled())
            startRequest();
        if (settingsChanged) {
            boolean changeAdapter = false, changePaint = false, changeLayoutFormat = false;
            // Groups 1 to 5 are compared with the stored colours. A background or fab change
            // repaints, a list colour change reloads the adapter colours, and a new layout format
            // does both.
            for (int i = 1; i < 6; i++) {
                int index = i - 1;
                if (colors.get(index) != preferences.getThemeColorByGroup(context, i,2)) {
                    colors.set(index, preferences.getThemeColorByGroup(context, i,2));
                    if (index == 0 || index == 4) changePaint = true;
                    if (index >= 1 && index <= 3) changeAdapter = true;
                }
            }
            // A layout format change swaps the layout manager, so the list is cleared and rebuilt
            // from the items loaded so far. This is needed because the old scroll listener is
            // tied to the old manager; the new one goes on after the pages already loaded.
            if (layoutType != preferences.getFormatValue(context, 2)) {
                changePaint = true;
                changeAdapter = true;
                changeLayoutFormat = true;
            }
            // configureRecycler builds new layout managers only when the format changed; otherwise
            // it just repaints. It runs before the rebuild below so showResults uses the new
            // managers.
            if (changePaint)
                configureRecycler(1, changeLayoutFormat);
            if (separation != preferences.getSeparationScreen(context)) {
                separation = preferences.getSeparationScreen(context);
                antiRequestPanel.applyMargin(antiRequestLayout, 3, false);
            }
            if (changeAdapter) {
                // The loaded items are wrapped as a response, the list is emptied, and
                // showSavedResponse adds them back, so loadedItems ends up holding the same items
                // again.
                if (changeLayoutFormat) {
                    if (adapter != null)
                        adapter.clear();
                    pageOffset = 0;
                    page = 0;
                    JsonResponse loaded = new JsonResponse();
                    loaded.setResult(1, loadedItems);
                    savedResponse = loaded.toJsonString();
                    loadedItems = new ArrayList<>();
                    showSavedResponse();
                    // The page count is rounded up from the item count, e.g. 50 items with
                    // pageSize 24 give (50 + 23) / 24 = 3.
                    if (scrollListener != null)
                        scrollListener.setPageCount((loadedItems.size() + pageSize - 1) / pageSize);
                } else if (adapter != null) {
                    adapter.loadColors();
                    adapter.notifyDataSetChanged();
                }
            }
            settingsChanged = false;
            getActivity().invalidateOptionsMenu();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        try {
            adapter.cancelPendingTasks();
            cancelRequest();
        } catch (Exception e) {
        }
        super.onStop();
    }

    private void bindViews(View view) {
        antiRequestLayout = view.findViewById(R.id.ll_antirequest);
        fab = view.findViewById(R.id.fab);
        loadingGif = view.findViewById(R.id.giv);
        filtersLayout = view.findViewById(R.id.expandable_layout_0);
        expandButton = view.findViewById(R.id.expand_button);
        expandButton.setText(R.string.hide_filters);
        expandButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
        filterButton = view.findViewById(R.id.bn_filter);
        recycler = view.findViewById(R.id.reciclador);
        years = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Years run from the current year down to 1981, newest first.
        for (int aux = year; aux >= 1981; aux--) {
            years.add(String.valueOf(aux));
        }
        statuses = Arrays.asList("Estreno", "Finalizado");
        String hasAdultContent = preferences.getFlag(context);
        // The fourth type is offered only when the first session value parses to a non-zero number
        // and the flag is "1"; parseInt throws on a non-numeric value.
        int creator = Integer.parseInt((String) preferences.getSessionInfo(context).get(0));
        if (creator != 0 && hasAdultContent.equals("1")) {
            types = Arrays.asList("Dorama", "Especial", "Live Action", "Pro");
        } else {
            types = Arrays.asList("Dorama", "Especial", "Live Action");
        }
        // orderIndex and letterIndex are positions in these lists and are sent as numbers, so
        // reordering them changes what is requested.
        orderOptions = Arrays.asList("Fecha (Menor a Mayor)", "Recientemente vistos por otros",
                "Fecha (Mayor a Menor)", "A-Z", "Más Visitado",
                "Z-A", "Mejor Calificación", "Peor Calificación", "Últimos Agregados en app",
                "Primeros Agregados en app");
        letters = Arrays.asList("Todas", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
                "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1",
                "2", "3", "4", "5", "6", "7", "8", "9", ".");
        genreSpinner = view.findViewById(R.id.ms_genre);
        notGenreSpinner = view.findViewById(R.id.ms_not_genre);
        seasonSpinner = view.findViewById(R.id.ms_season);
        yearSpinner = view.findViewById(R.id.ms_year);
        statusSpinner = view.findViewById(R.id.ms_status);
        typeSpinner = view.findViewById(R.id.ms_type);
        orderBySpinner = view.findViewById(R.id.ss_orderby);
        letterSpinner = view.findViewById(R.id.ss_letter);
        antiRequestPanel = new AdManager(context);
        antiRequestPanel.applyMargin(antiRequestLayout, 3, false);
        // Cleared first because a retained instance runs bindViews for every new view, and index i
        // - 1 must hold group i.
        colors.clear();
        for (int i = 1; i < 6; i++) {
            colors.add(preferences.getThemeColorByGroup(context, i,2));
        }
        layoutType = preferences.getFormatValue(context, 2);
        separation = preferences.getSeparationScreen(context);
    }

    /**
     * Mode 0 is a full reset, mode 1 a search or filter-button reload that keeps the filters, and
     * mode 2 a spinner change that skips the loading animation. Every mode empties loadedItems and
     * the adapter and goes back to page 0.
     */
    private void refreshList(int mode) {
        loadedItems = new ArrayList<>();
        // Only the reset, mode 0, loads the plain directory that may be cached.
        if (mode != 0)
            freshLoad = false;
        if (mode == 0) {
            searchQuery = "";
            orderIndex = 0;
            letterIndex = 0;
            genreFilter = "";
            notGenreFilter="";
            seasonFilter="";
            yearFilter = "";
            statusFilter = "";
            typeFilter = "";
            // The last* values are reset too, so the next spinner callback with any non-default
            // value triggers a load.
            lastGenreFilter = "";
            lastSeasonFilter = "";
            lastNotGenreFilter="";
            lastYearFilter = "";
            lastStatusFilter = "";
            lastTypeFilter = "";
            lastOrderIndex = 0;
            lastLetterIndex = 0;
            searchText.setText("");
            populateSpinners();
        }

        if (adapter != null)
            adapter.clear();
        pageOffset = 0;
        page = 0;
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }

        Analytics.track();

        // Without a network the list stays empty and only a toast is shown.
        if (networkChecker.isNetworkConnected(context)) {
            if (mode != 2)
                setLoadingState(1);
            startRequest();
        } else {
            setLoadingState(0);
            Toast.makeText(context, R.string.msg_has_not_internet, Toast.LENGTH_LONG).show();
        }
    }

    private void startRequest() {
        preferences.setCanFanImg(context, true);
        // The parameters are positional: offset, size, order, genre, year, type, status, letter,
        // query, season, excluded genre.
        ArrayList<String> params = new ArrayList<>(Arrays.asList(String.valueOf(pageOffset),
                String.valueOf(pageSize), String.valueOf(orderIndex), genreFilter, yearFilter,
                typeFilter, statusFilter, String.valueOf(letterIndex), searchQuery, seasonFilter, notGenreFilter)
        );
        // requestCount is increased before use so the new task carries the current number, and
        // replies of any earlier task then fail the check in the callbacks.
        loadTask = new ApiRequestTask(this, context, 10, 1, ++requestCount, params);
        loadTask.execute();
    }

    private void setMenuItemsVisible(Menu menu, MenuItem exception, boolean visible) {
        // Items are compared by reference, so only the exact item passed keeps its visibility.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != exception) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * With update true the layout managers are recreated from the stored format. Condition 1 also
     * applies default colours when no custom one is set, so a colour cleared in settings is undone
     * on resume, while the first build leaves the layout's own colours.
     */
    private void configureRecycler(int condition, boolean update) {
        if (update) {
            recycler.setItemViewCacheSize(20);
            recycler.setDrawingCacheEnabled(true);
            recycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            linearLayoutManager = new LinearLayoutManager(context);
            layoutType = preferences.getFormatValue(context, 2);
            if (layoutType > 2) {
                int columns = layoutType == 3 ? 2 : 3;
                gridLayoutManager = new GridLayoutManager(context, columns, GridLayoutManager.VERTICAL, false);
                recycler.setLayoutManager(gridLayoutManager);
            } else {
                recycler.setLayoutManager(linearLayoutManager);
            }
            recycler.setNestedScrollingEnabled(false);
        }

        LinearLayout layout = rootView.findViewById(R.id.general_bg);
        if (colors.get(0) != -999999) {
            layout.setBackgroundColor(colors.get(0));
        } else if (condition == 1 && colors.get(0) == -999999) {
            layout.setBackgroundColor(getResources().getColor(R.color.colorPeriwinkleGray));
        }

        if (colors.get(4) != -999999) {
            fab.setBackgroundTintList(ColorStateList.valueOf(colors.get(4)));
        } else if (condition == 1 && colors.get(4) == -999999) {
            fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
        }
    }

    @Override
    public void onDirectoryClick(DirectoryAdapter.DirectoryViewHolder view, AnimeSearchResult result, int position, int page, int lastSeenItemId) {
        // Entries of kind 1 need a valid license; otherwise a notice is shown and nothing is
        // opened.
        if (result.getKind_content() == 1 && !antiRequestPanel.hasValidLicense()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.cancel());
            builder.setTitle("Atención");
            builder.setMessage("Este contenido fue removido del acceso al público por Tienda (PlayStore), no por voluntad propia.");
            builder.create().show();
            return;
        }

        Analytics.track();
        AppPrefs preferences = new AppPrefs();
        JsonResponse jsonResponse = new JsonResponse();
        jsonResponse.setResult(1, loadedItems);
        // The current filters, the item and page values given by the adapter, and the JSON of
        // every loaded item are saved so that coming back can rebuild the list without a request.
        preferences.saveFilters(context, orderIndex, genreFilter, notGenreFilter, seasonFilter,
                yearFilter, typeFilter, statusFilter, searchQuery, lastSeenItemId, page, letterIndex, jsonResponse.toJsonString());
        preferences.setLastId(context, result.getId());
        preferences.setPage(context, 97);
        preferences.setPrevPage(context, 1);
        preferences.setPrevOrigin(context, -1);
        // The detail screen replaces this one on the back stack, so going back returns here and
        // onCreateView runs again.
        Fragment newFragment = new DetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", result.getId());
        newFragment.setArguments(bundle);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, newFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Called by the scroll listener; a repeated page number is ignored. The offset is page *
     * pageSize, e.g. page 2 with 24 per page asks from item 48, and the reply is appended because
     * the adapter already has items.
     */
    public void onPageSelected(int page) {
        if (this.page != page) {
            this.page = page;
            pageOffset = this.page * pageSize;
            freshLoad = false;
            startRequest();
        }
    }

    @Override
    public void onExpansionUpdate(float expansionFraction, int state) {

    }

    /**
     * Focus moves to the panel layout, made focusable for this, so the search field loses focus
     * and the keyboard is hidden.
     */
    private void resetFocus() {
        if (searchText != null) searchText.clearFocus();
        antiRequestLayout.setFocusable(true);
        antiRequestLayout.requestFocus();
        hideKeyboard(activity);
    }

    public void hideKeyboard(Activity activity) {
        // Nothing is done when no view has focus.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onSingleItemSelected(int pos, View view) {
        // Each spinner reloads only when its value differs from the one that last caused a load,
        // so reselecting the current option costs no request.
        switch (view.getId() /*to get the right one*/) {
            case R.id.ss_letter:
                letterIndex = pos;
                if (lastLetterIndex != letterIndex) {
                    lastLetterIndex = letterIndex;
                    refreshList(2);
                }
                break;
            case R.id.ss_orderby:
                orderIndex = pos; // this is the position in the list
                if (lastOrderIndex != orderIndex) {
                    lastOrderIndex = orderIndex;
                    refreshList(2);
                }
                break;
        }
    }

    @Override
    public void onYearSelected(boolean[] selected, String strSelected) {
        yearFilter = strSelected;
        // Same guard as the other spinners, comparing the joined selection string.
        if (!lastYearFilter.equals(yearFilter)) {
            lastYearFilter = yearFilter;
            refreshList(2);
        }
    }

    @Override
    public void onMultiChoiceSelected(boolean[] selected, View view, String result) {
        switch (view.getId()) {
            case R.id.ms_genre:
                genreFilter = result;
                if (!lastGenreFilter.equals(genreFilter)) {
                    lastGenreFilter = genreFilter;
                    refreshList(2);
                }
                break;
            case R.id.ms_not_genre:
                notGenreFilter = result;
                if (!lastNotGenreFilter.equals(notGenreFilter)) {
                    lastNotGenreFilter = notGenreFilter;
                    refreshList(2);
                }
                break;
            case R.id.ms_season:
                seasonFilter = result;
                if (!lastSeasonFilter.equals(seasonFilter)) {
                    lastSeasonFilter = seasonFilter;
                    refreshList(2);
                }
                break;
            case R.id.ms_status:
                statusFilter = result;
                if (!lastStatusFilter.equals(statusFilter)) {
                    lastStatusFilter = statusFilter;
                    refreshList(2);
                }
                break;
            case R.id.ms_type:
                typeFilter = result;
                if (!lastTypeFilter.equals(typeFilter)) {
                    lastTypeFilter = typeFilter;
                    refreshList(2);
                }
                break;
        }
    }

    /**
     * Index 1 of the parse result holds the message text here; any failure while showing it is
     * swallowed.
     */
    private void showError(ArrayList<Object> results) {
        try {
            if (getActivity() != null) {
                Snackbar.make(getActivity().findViewById(android.R.id.content),
                        results.get(1).toString(), Snackbar.LENGTH_LONG).show();
                showingError = true;
                resetFocus();
            }
        } catch (Exception err) {
        }
    }

    /**
     * Each entry is kept as JSON in loadedItems and converted with Gson for the adapter. A
     * non-empty adapter gets the items appended. An empty or missing one is replaced, and the
     * endless scroll listener is rebuilt on the current layout manager after the old one is
     * removed, so only one listener fires.
     */
    private void showResults(ArrayList<Object> results, int lastSeenItemId) {
        try {
            JSONArray entries = (JSONArray) results.get(1);
            List<AnimeSearchResult> items = new ArrayList<>();
            Gson gson = new Gson();
            for (int i = 0; i < entries.length(); i++) {
                loadedItems.add(entries.getJSONObject(i));
                items.add(gson.fromJson(String.valueOf(entries.getJSONObject(i)),
                        AnimeSearchResult.class));
            }

            if (adapter != null && adapter.getItemCount() > 0) {
                adapter.addItems(items);
                adapter.notifyDataSetChanged();

                showingError = false;
            } else {
                adapter = new DirectoryAdapter(this, context, items);
                recycler.setAdapter(adapter);
                recycler.removeOnScrollListener(scrollListener);
                if (layoutType > 2) {
                    scrollListener = new EndlessScrollListener(gridLayoutManager) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                            onPageSelected(page);
                        }
                    };
                } else {
                    scrollListener = new EndlessScrollListener((LinearLayoutManager) linearLayoutManager) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                            onPageSelected(page);
                        }
                    };
                }

                recycler.addOnScrollListener(scrollListener);

                // scroll to last position
                if (preferences.getHasSearch(context) == 1) {
                    // After a restore the page count comes from the restored page size, e.g. 72
                    // gives 3, matching three pages of 24 once pageSize is set back to 24; the
                    // list then scrolls to the saved position and the saved filters are cleared.
                    scrollListener.setPageCount(pageSize / 24);
                    if (layoutType > 2)
                        gridLayoutManager.scrollToPosition(lastSeenItemId);
                    else
                        linearLayoutManager.scrollToPosition(lastSeenItemId);

                    pageSize = 24;
                    preferences.clearSearchFilters(context);
                }
            }
            resetFocus();
        } catch (JSONException e) {
            // On a malformed entry no new item reaches the adapter, and the loading animation is
            // hidden.
            setLoadingState(0);
            resetFocus();
        }
    }
}
