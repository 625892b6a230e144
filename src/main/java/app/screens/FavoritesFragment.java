/*
 * Shows one of five library lists, picked by the "index_data" argument: 0 to 3 are title lists
 * shown as cards, and 4 is the recently watched episodes list. Rows come either from the local
 * library database through loadData, or from JSON that processResponse splits into per-list
 * JSONArray fields. That JSON is passed in the arguments, cached in prefs, or fetched by
 * ApiRequestTask. A long click removes an entry locally and may send a removal request whose reply
 * arrives in asyncRequestCompleted; a short click saves the scroll position and opens a detail or
 * player screen. Theme colors and the column count are cached at creation and compared with prefs
 * in onResume to decide between restyling and rebuilding the list, and pending work is cancelled
 * on pause, stop and destroy.
 */
package app.screens;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.adapters.AnimeAdapter;
import aplicaciones.paleta.legiondorama.adapters.FavoriteCardAdapter;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.models.AnimeEpisode;
import aplicaciones.paleta.legiondorama.models.CachedImage;
import aplicaciones.paleta.legiondorama.models.Episode;
import aplicaciones.paleta.legiondorama.models.FavoriteItem;

import app.net.request.ApiRequestTask;
import app.anime.detail.DetailsFragment;
import app.anime.detail.EpisodePlayerFragment;
import app.anime.detail.FavoriteFragment;
import app.ads.AppPrefs;
import app.ads.DateUtils;
import app.ads.NetworkUtils;
import app.ads.ResponseParser;

import lib.analytics.Analytics;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own listener for card clicks, episode clicks and request results, so each adapter
 * and request built here calls back into this instance.
 */
public class FavoritesFragment extends Fragment implements FavoriteCardAdapter.ItemClickListener, ApiRequestTask.RequestCallback, AnimeAdapter.ItemListener {
    private View rootView;
    private Context context;
    /**
     * Becomes true once prefs report a previous origin above zero, and nothing here sets it back
     * to false.
     */
    private boolean hasScrolled = false;
    /**
     * Holds the theme colors of groups 1 to 4 at indices 0 to 3. Index 0 is the background and
     * index 3 the count text color; -999999 means the color was never customised.
     */
    private ArrayList<Integer> colors = new ArrayList<>();
    /**
     * A format value above 2 switches the list to a grid: 3 gives 2 spans, and any larger value
     * gives 3 spans.
     */
    private int columns = 0;
    /**
     * Cleared while a long-click removal is in flight, so short clicks open nothing until
     * asyncRequestCompleted or a local removal sets it back to true.
     */
    private boolean shouldOpenDetail = true;
    /**
     * One flag per card list 0 to 3, set at execOperation - 1 by onItemAction; processResponse
     * reloads the first set list and clears only that flag.
     */
    private boolean[] requestedRefreshes = {false,false,false,false};
    int positionData = 0;
    /**
     * Which list this fragment shows (0 to 4); it is also stored as the previous origin when
     * leaving for a detail screen.
     */
    private int indexData = 0;
    /**
     * These arrays are filled by processResponse from the "favorites", "follows", "watch_afters",
     * "finisheds" and "seens" keys, and setAdapter reads them back.
     */
    private JSONArray favoritesArray;
    private JSONArray followingArray;
    private JSONArray watchAfterArray;
    private JSONArray finishedArray;
    private JSONArray historyArray;
    /**
     * Filled only on the cached-JSON path of onCreateView; while it is empty, onResume rebuilds
     * from the local database instead.
     */
    private String jsonContent = "";
    private GridLayoutManager gridLayoutManager;
    ArrayList<String> userData;
    private LibraryManager database;
    private NetworkUtils networkInfo;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private AnimeAdapter animeAdapter;
    private FavoriteCardAdapter horizontalAdapter;
    private ApiRequestTask httpRequest;
    private AppPrefs prefs;
    private TextView tvQty;
    /**
     * True only when this is the history tab, it became visible, and
     * FavoriteFragment.refreshNeeded was set; onCreateView then fetches history if the cache is
     * empty.
     */
    private boolean openData = false;

    public FavoritesFragment() {
    }

    /**
     * The data is a JSON payload, position is passed to processResponse as its operation, index
     * picks the list, and option picks the onCreateView path: 1 parses data, 2 reads JSON cached
     * in prefs, and 0 reads the local database.
     */
    public static FavoritesFragment newInstance(String data, int position, int index, int option) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = fragment.getArguments();
        if (args == null)
            args = new Bundle();
        args.putString("json_data", data);
        args.putInt("position_data", position);
        args.putInt("index_data", index);
        args.putInt("kind_operation", option);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Option 1 restores the default white background and black count text when a color is unset,
     * while option 0 leaves them untouched; changedSpan rebuilds the layout manager from the
     * current column setting.
     */
    private void setLayoutManager(int option, boolean changedSpan) {
        if (changedSpan) {
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(context);
            this.columns = prefs.getFormatValue(context, 4);
            if (this.columns > 2) {
                // Example: a format value of 3 gives a 2-span grid, 4 gives a 3-span grid, and 2
                // or less falls through to the linear manager.
                gridLayoutManager = new GridLayoutManager(context, columns == 3 ? 2 : 3, GridLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(gridLayoutManager);
            } else
                recyclerView.setLayoutManager(layoutManager);

            recyclerView.setNestedScrollingEnabled(false);
        }
        // -999999 marks a color that was never customised
        LinearLayout mainLayout = rootView.findViewById(R.id.general_bg);
        // Runs on every call, so colors must already be filled by initializeComponents and tvQty
        // must be bound.
        if (colors.get(0) != -999999) {
            mainLayout.setBackgroundColor(colors.get(0));
        } else if (option == 1 && colors.get(0) == -999999) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }
        if (colors.get(3) != -999999) {
            tvQty.setTextColor(colors.get(3));
        } else if (option == 1 && colors.get(3) == -999999) {
            tvQty.setTextColor(getResources().getColor(R.color.colorBlack));
        }
    }

    /**
     * Any exception from prefs is swallowed and leaves the flag as it was.
     */
    private void reviewIfScrolled() {
        try {
            if (prefs.getPrevOrigin(context) > 0 && !hasScrolled)
                hasScrolled = true;
        } catch (Exception e) {
        }
    }

    /**
     * The updated flag in prefs is cleared even when type is neither 0 nor 1 and no request
     * starts. Type 0 sends sub code 14 and type 1 sends 18, and the new task replaces any earlier
     * one held in httpRequest.
     */
    private void requestData(int operation, int type) {
        prefs.setUpdated(context, false);
        if (type == 0) {
            httpRequest = new ApiRequestTask(FavoritesFragment.this, context, operation, 14, type);
            httpRequest.execute();
        } else if (type == 1) {
            httpRequest = new ApiRequestTask(FavoritesFragment.this, context, operation, 18, type);
            httpRequest.execute();
        }
    }

    /**
     * Rebuilds a list from the JSON arrays held by processResponse. Option 4 makes AnimeEpisode
     * rows from episode_id, anime_id, anime_name, episode_name and extCover. Options 0 to 3 make
     * FavoriteItem cards from id, name and extCover, with the option itself as the card type. A
     * missing key raises JSONException, which is printed, and the current adapter stays in place.
     */
    private void setAdapter(int option) {
        database = new LibraryManager(context);
        try {
            JSONArray rawArray = null;
            if (option == 0)
                rawArray = favoritesArray;
            else if (option == 1)
                rawArray = followingArray;
            else if (option == 2)
                rawArray = watchAfterArray;
            else if (option == 3)
                rawArray = finishedArray;
            else if (option == 4)
                rawArray = historyArray;

            if (rawArray != null) {
                List items = new ArrayList<>();
                for (int i = 0; i < rawArray.length(); i++) {
                    if (option == 4) {
                        // Ids are read through toString and parseInt, so both numeric and string
                        // JSON values parse.
                        database.findAnimeById(Integer.parseInt(rawArray.getJSONObject(i).get("anime_id").toString()));
                        items.add(new AnimeEpisode(Integer.parseInt(rawArray.getJSONObject(i).get("episode_id").toString()), Integer.parseInt(rawArray.getJSONObject(i).get("anime_id").toString()), rawArray.getJSONObject(i).get("anime_name").toString(), rawArray.getJSONObject(i).get("episode_name").toString(), null, rawArray.getJSONObject(i).get("extCover").toString()));
                    } else {
                        database.findAnimeById(Integer.parseInt(rawArray.getJSONObject(i).get("id").toString()));
                        items.add(new FavoriteItem(Integer.parseInt(rawArray.getJSONObject(i).get("id").toString()), rawArray.getJSONObject(i).get("name").toString(), null, rawArray.getJSONObject(i).get("extCover").toString(), option));
                    }
                }
                // Cards go to FavoriteCardAdapter and episodes go to AnimeAdapter, matching which
                // adapter field the click and removal handlers use for this list.
                if (option != 4) {
                    horizontalAdapter = new FavoriteCardAdapter(FavoritesFragment.this, context, items, option);
                    recyclerView.setAdapter(horizontalAdapter);
                    horizontalAdapter.notifyDataSetChanged();
                } else {
                    animeAdapter = new AnimeAdapter(FavoritesFragment.this, context, items);
                    recyclerView.setAdapter(animeAdapter);
                    animeAdapter.notifyDataSetChanged();
                }
            }

            updateQtyView(option, rawArray.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The history list hides the counter. An option outside 0 to 4 shows the view but keeps its
     * previous text.
     */
    private void updateQtyView(int option, int count) {
        if (option == 4)
            tvQty.setVisibility(View.GONE);
        else {
            tvQty.setVisibility(View.VISIBLE);
            if (option == 0)
                tvQty.setText("Tienes " + count + " Favoritos");
            else if (option == 1)
                tvQty.setText("Estás siguiendo " + count + " series");
            else if (option == 2)
                tvQty.setText("Tienes " + count + " series pendientes");
            else if (option == 3)
                tvQty.setText("Has finalizado " + count + " series");
        }
    }

    /**
     * The parser result holds a success Boolean at index 0 and a message or payload at index 1.
     * Operations 3 and 12 are the codes onItemAction and onItemClick pass for removals, and option
     * then gives the adapter position to drop.
     */
    @Override
    public void asyncRequestCompleted(JSONObject data, int operation, int option) {
        // Clicks are re-enabled before the outcome is known, so a failed removal also unblocks
        // detail opening.
        shouldOpenDetail = true;
        try {
            ArrayList<Object> response = new ResponseParser(context).parse(String.valueOf(data), 0, "Sin contenido");
            if ((Boolean) response.get(0)) {
                // A static flag shared with FavoriteFragment; clearing it stops setUserVisibleHint
                // and onResume from fetching history again.
                FavoriteFragment.refreshNeeded = false;
                if (operation == 3)
                    horizontalAdapter.removeItem(option);
                else if (operation == 12)
                    animeAdapter.removeItem(option);
                else if (option != 0)
                    processResponse(response.get(1).toString(), option, indexData);
            } else {
                if (rootView != null)
                    showSnackbarMessage(response.get(1).toString());
            }
        } catch (Exception e) {
            // Any exception, including a failed cast of the parser result, only redraws the
            // adapter that matches the operation.
            if (operation == 3)
                horizontalAdapter.notifyDataSetChanged();
            else if (operation == 12)
                animeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The start, retry and error callbacks take no action here.
     */
    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {

    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int requestType) {
    }

    @Override
    public void asyncRequestWithError(String errorMessage, int requestId, int requestSubId) {
    }

    /**
     * Chooses where the list data comes from: the arguments, the prefs cache, a network fetch or
     * the local database, based on the session, the connectivity and "kind_operation".
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sub_fragment_favorite, container, false);
        rootView = view;
        context = getContext();
        networkInfo = new NetworkUtils();
        new DateUtils(context);
        // Prefs must exist before initializeComponents, which reads theme colors and the column
        // count through it.
        prefs = new AppPrefs();
        initializeComponents(view);
        // Called after initializeComponents because it reads colors.get(0) and tvQty; the true
        // argument builds the grid or linear manager from the saved column count.
        setLayoutManager(0, true);
        if (getArguments() != null) {
            indexData = getArguments().getInt("index_data");
            // A null or empty json_data counts as nothing to load.
            boolean loadFirst = !TextUtils.isEmpty(getArguments().getString("json_data"));
            int operation = getArguments().getInt("kind_operation");
            userData = prefs.getSessionInfo(context);
            // A first session value of 0 always sends the fragment to the local database.
            if (Integer.parseInt(prefs.getSessionInfo(context).get(0)) != 0) {
                if ((networkInfo.isNetworkConnected(context)) && (operation != 0)) {
                    // openData can already be true here because setUserVisibleHint may run before
                    // the view is created.
                    if (openData && prefs.isLastFavoriteOrSeenEmpty(context, 5))
                        requestData(8, 1);
                    else if ((operation == 1) && loadFirst)
                        processResponse(getArguments().getString("json_data"), getArguments().getInt("position_data"), getArguments().getInt("index_data"));
                    else if (operation == 2) {
                        // The history tab prefers the seens cache (slot 5) when it is non-empty;
                        // other tabs use slot 1.
                        if (indexData == 4 && !TextUtils.isEmpty(prefs.getLastFavoriteOrSeen(context, 5)))
                            jsonContent = prefs.getLastFavoriteOrSeen(context, 5);
                        else
                            jsonContent = prefs.getLastFavoriteOrSeen(context, 1);
                        ArrayList<Object> data = new ArrayList();
                        data.add(true);
                        data.add(jsonContent);
                        // Operation -1 fills all five arrays from an object, skips re-caching
                        // history, and shows the list at index_data.
                        processResponse(jsonContent, -1, getArguments().getInt("index_data"));
                        // Flags that fresher data is wanted, so a later visibility change or
                        // settings resume can fetch history.
                        FavoriteFragment.refreshNeeded = true;
                    }
                } else {
                    // Runs when there is no network or the operation is 0.
                    loadData(getArguments().getInt("index_data"));
                }
            } else
                loadData(getArguments().getInt("index_data"));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels the active request and the adapters' background tasks; failures are ignored so
        // the super call always runs. onPause and onStop repeat the same steps.
        try {
            endRequests();
            if (horizontalAdapter != null)
                horizontalAdapter.cancelTasks();

            if (animeAdapter != null)
                animeAdapter.cancelRunningTasks();

        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        try {
            endRequests();
            if (horizontalAdapter != null)
                horizontalAdapter.cancelTasks();

            if (animeAdapter != null)
                animeAdapter.cancelRunningTasks();

        } catch (Exception e) {
        }
        super.onPause();
    }

    /**
     * Acts only when FavoriteFragment.settingsChanged is set. A changed background or group-3
     * color restyles the layout, and a changed group-2 or count color restyles the items. A new
     * column count forces both and rebuilds the rows; for example, going from 2 to 3 columns
     * builds a 2-span grid and reloads the data.
     */
    @Override
    public void onResume() {
        if (FavoriteFragment.settingsChanged) {
            boolean reloadLayout = false, forceChange = false, reloadItems = false;
            for (int i = 1; i < 5; i++) {
                // The loop counts groups from 1, while colors is indexed from 0, so group i lives
                // at i - 1.
                if (colors.get(i - 1) != prefs.getThemeColorByGroup(context, i, 6)) {
                    colors.set(i - 1, prefs.getThemeColorByGroup(context, i, 6));
                    if (i - 1 == 0 || i - 1 == 2)
                        reloadLayout = true;
                    if (i - 1 == 1 || i - 1 == 3)
                        reloadItems = true;
                }
            }
            if (columns != prefs.getFormatValue(context, 4)) {
                forceChange = reloadLayout = reloadItems = true;
            }
            // Option 1 lets unset colors fall back to white and black; the layout manager is only
            // replaced when forceChange is set.
            if (reloadLayout) setLayoutManager(1, forceChange);
            if (reloadItems) {
                if (forceChange) {
                    if (indexData != 4 && horizontalAdapter != null)
                        horizontalAdapter.clearAll();
                    if (indexData == 4 && animeAdapter != null)
                        animeAdapter.resetItems();
                    try {
                        // Empty jsonContent means the rows came from the database, so they are
                        // reloaded from there.
                        if (TextUtils.isEmpty(jsonContent))
                            loadData(indexData);
                        else if (indexData == 4 && FavoriteFragment.refreshNeeded) {
                            // An empty cache triggers a fetch, whose reply rebuilds the list later
                            // through asyncRequestCompleted.
                            if (prefs.isLastFavoriteOrSeenEmpty(context, 5))
                                requestData(8, 1);
                            else {
                                historyArray = new JSONArray(prefs.getLastFavoriteOrSeen(context, 5));
                                setAdapter(indexData);
                            }
                        } else
                            setAdapter(indexData);
                    } catch (Exception ignore) {
                    }
                } else {
                    // Without a rebuild, the adapters reread their settings and redraw their
                    // current rows.
                    if (indexData != 4 && horizontalAdapter != null) {
                        horizontalAdapter.loadSettings();
                        horizontalAdapter.notifyDataSetChanged();
                    }
                    if (indexData == 4 && animeAdapter != null) {
                        animeAdapter.loadColors();
                        animeAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        try {
            endRequests();
            if (horizontalAdapter != null)
                horizontalAdapter.cancelTasks();

            if (animeAdapter != null)
                animeAdapter.cancelRunningTasks();

        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Before onCreateView, prefs and context are null, so no request starts here; openData stays
     * set, and onCreateView acts on it. Missing arguments throw, and the exception is swallowed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            openData = false;
            try {
                if (getArguments().getInt("index_data") == 4 && FavoriteFragment.refreshNeeded) {
                    openData = true;
                    if ((openData) && (prefs != null) && (context != null))
                        if (prefs.isLastFavoriteOrSeenEmpty(context, 5))
                            requestData(8, 1);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Precondition: execOperation is 1 to 4, indexing both the list names and requestedRefreshes.
     * The local flag is cleared first. Favorites (1) always send a removal request; other lists
     * send one only when the first session value is non-zero, and otherwise drop the card at once.
     */
    @Override
    public void onItemAction(FavoriteCardAdapter.CardHolder holder, FavoriteItem item, int position, boolean isLongClick, int execOperation) {
        if (isLongClick && prefs.isRemoveFavoritesAndMore(context)) {
            shouldOpenDetail = false;
            String[] libItems = {"Favoritos", "Siguiendo", "Ver Luego", "Terminados"};
            // For example, execOperation 2 marks index 1 ("Siguiendo"), so the next
            // processResponse reloads that list.
            requestedRefreshes[execOperation - 1] = true;
            database = new LibraryManager(context);
            database.updateAnimeFlag(execOperation, item.getId(), false);
            if (execOperation == 1 || Integer.parseInt(userData.get(0)) != 0) {
                showSnackbarMessage("Removiendo de " + libItems[execOperation - 1] + " ...");
                // The request parameters are the title id, the value 0 and the list number.
                ArrayList<String> params = new ArrayList<>(Arrays.asList(String.valueOf(item.getId()), String.valueOf(0), String.valueOf(execOperation)));
                httpRequest = new ApiRequestTask(FavoritesFragment.this, context, 38, 3, position, params);
                httpRequest.execute();
            } else {
                horizontalAdapter.removeItem(position);
                shouldOpenDetail = true;
            }
        } else if (!isLongClick && shouldOpenDetail) {
            // The saved position lets backToCurrentPosition scroll back after returning; page 95
            // with target 1 opens DetailsFragment.
            prefs.setLastPositionFavorite(context, position);
            openDetail(item.getId(), 95, 1, 0);
        }
    }

    /**
     * Reads the list from the local database. Operation 4 loads the last seen episodes; 0 to 3
     * load the matching titles, and any other value shows a count of 0. Titles with a cover become
     * type 1 cards and those without become type 3.
     */
    private void loadData(int operation) {
        this.database = new LibraryManager(context);
        if (operation == 4) {
            List databaseItems = database.getLastSeenEpisodes();
            setEpisodesForAdapter(databaseItems);
        } else {
            RealmResults<CachedImage> dbItems = null;
            if (operation == 0)
                dbItems = this.database.getFavoriteAnimes();
            else if (operation == 1)
                dbItems = this.database.getFollowingAnimes();
            else if (operation == 2)
                dbItems = this.database.getWatchAfterAnimes();
            else if (operation == 3)
                dbItems = this.database.getSeenAnimes();

            List<FavoriteItem> preferencesItems = new ArrayList<>();
            int count = 0;
            if (dbItems != null) {
                for (int i = 0; i < dbItems.size(); i++) {
                    CachedImage tempItem = dbItems.get(i);
                    new FavoriteItem(tempItem.getId(), tempItem.getName(), null, tempItem.getExtCover(), 1);
                    if (tempItem.getExtCover() != null)
                        preferencesItems.add(new FavoriteItem(tempItem.getId(), tempItem.getName(), null, tempItem.getExtCover(), 1));
                    else
                        preferencesItems.add(new FavoriteItem(tempItem.getId(), tempItem.getName(), null, tempItem.getExtCover(), 3));
                }
                horizontalAdapter = new FavoriteCardAdapter(FavoritesFragment.this, context, preferencesItems, operation);
                recyclerView.setAdapter(horizontalAdapter);
                backToCurrentPosition(preferencesItems);
                count = dbItems.size();
            }
            updateQtyView(operation, count);
        }
        reviewIfScrolled();
    }

    /**
     * Relies on prefs already being set; it stores the four group colors (kind 6) and the column
     * count that onResume later compares against.
     */
    private void initializeComponents(View view) {
        recyclerView = view.findViewById(R.id.reciclador);
        tvQty = view.findViewById(R.id.tv_qty);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        for (int i = 1; i < 5; i++)
            colors.add(prefs.getThemeColorByGroup(context, i, 6));
        columns = prefs.getFormatValue(context, 4);
    }

    /**
     * Restores the scroll only when the last detail screen was opened from this same list, because
     * openDetail stores indexData as the previous origin. The saved position is reset to 0 on
     * every call, so it is used at most once. Example: tapping item 7 in list 2 and coming back
     * scrolls list 2 to 7.
     */
    private void backToCurrentPosition(List items) {
        if (prefs.getPrevOrigin(context) == indexData) {
            positionData = prefs.getLastPositionFavorite(context);
            if (positionData <= items.size()) {
                // Above two columns the grid manager is the attached one, so it must do the
                // scrolling.
                if (columns > 2)
                    gridLayoutManager.scrollToPosition(positionData);
                else
                    layoutManager.scrollToPosition(positionData);
                positionData = 0;
            }
        }
        prefs.setLastPositionFavorite(context, 0);
    }

    /**
     * An operation of 0 or below takes all four title lists from a JSON object; any operation
     * takes seens, and a bare JSON array counts as history. An operation of 0 or above caches
     * history in prefs slot 5. Only one pending refresh is served per call; otherwise an operation
     * of 0 or below shows the list at option, and 1 rebuilds history. JSON errors leave the arrays
     * and the adapter as they were.
     */
    private void processResponse(String jsonResponse, int operation, int option) {
        try {
            Object json = new JSONTokener(jsonResponse).nextValue();
            if (json instanceof JSONObject) {
                JSONObject jsonObj = new JSONObject(jsonResponse);
                if (operation <= 0) {
                    favoritesArray = jsonObj.getJSONArray("favorites");
                    followingArray = jsonObj.getJSONArray("follows");
                    watchAfterArray = jsonObj.getJSONArray("watch_afters");
                    finishedArray = jsonObj.getJSONArray("finisheds");
                }
                historyArray = jsonObj.getJSONArray("seens");
            } else if (json instanceof JSONArray)
                historyArray = new JSONArray(jsonResponse);

            if (operation >= 0) {
                prefs.setLastFavoriteOrSeen(context, historyArray.toString(), 5);
            }
            // a pending removal reloads its own list first
            if (requestedRefreshes[0]) {
                setAdapter(0);
                requestedRefreshes[0] = false;
            } else if (requestedRefreshes[1]) {
                setAdapter(1);
                requestedRefreshes[1] = false;
            } else if (requestedRefreshes[2]) {
                setAdapter(2);
                requestedRefreshes[2] = false;
            } else if (requestedRefreshes[3]) {
                setAdapter(3);
                requestedRefreshes[3] = false;
            } else if (operation <= 0) {
                List items = new ArrayList<>();
                JSONArray arrayPreferences = null;
                if (option == 0)
                    arrayPreferences = favoritesArray;
                else if (option == 1)
                    arrayPreferences = followingArray;
                else if (option == 2)
                    arrayPreferences = watchAfterArray;
                else if (option == 3)
                    arrayPreferences = finishedArray;
                else if (option == 4) arrayPreferences = historyArray;
                int length = 0;
                if (arrayPreferences != null) {
                    if (option == 4) {
                        for (int i = 0; i < arrayPreferences.length(); i++) {
                            items.add(new AnimeEpisode(Integer.parseInt(arrayPreferences.getJSONObject(i).get("episode_id").toString()), Integer.parseInt(arrayPreferences.getJSONObject(i).get("anime_id").toString()), arrayPreferences.getJSONObject(i).get("anime_name").toString(), arrayPreferences.getJSONObject(i).get("episode_name").toString(), null, arrayPreferences.getJSONObject(i).get("extCover").toString()));
                        }
                        animeAdapter = new AnimeAdapter(FavoritesFragment.this, context, items);
                        recyclerView.setAdapter(animeAdapter);
                    } else {
                        for (int i = 0; i < arrayPreferences.length(); i++) {
                            // Cards built here take option + 1 as their type, such as 1 for
                            // favorites, while setAdapter passes option itself.
                            items.add(new FavoriteItem(Integer.parseInt(arrayPreferences.getJSONObject(i).get("id").toString()), arrayPreferences.getJSONObject(i).get("name").toString(), null, arrayPreferences.getJSONObject(i).get("extCover").toString(), option + 1));
                        }
                        horizontalAdapter = new FavoriteCardAdapter(FavoritesFragment.this, context, items, option);
                        recyclerView.setAdapter(horizontalAdapter);
                    }
                    length = arrayPreferences.length();
                }
                updateQtyView(option, length);
                // Position is restored after the adapter is attached, so the target row exists.
                backToCurrentPosition(items);
            } else if (operation == 1)
                setAdapter(4);
        } catch (JSONException e) {
        }
        // Runs even after a JSON error.
        reviewIfScrolled();
    }

    /**
     * Takes episode rows straight from the database for the history list.
     */
    private void setEpisodesForAdapter(List items) {
        animeAdapter = new AnimeAdapter(FavoritesFragment.this, context, items);
        animeAdapter.notifyDataSetChanged();
        animeAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(animeAdapter);
    }

    /**
     * Anchored to the activity's content root; does nothing when detached, and errors are ignored.
     */
    private void showSnackbarMessage(String message) {
        try {
            if (getActivity() != null)
                Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * Precondition: the first session value was loaded in onCreateView. A long click clears the
     * seen mark on the local episode, if found, and then either sends removal request 12 or drops
     * the row at once. A short click opens the player with page 96 and the anime id.
     */
    @Override
    public void onItemClick(AnimeAdapter.AnimeHolder holder, AnimeEpisode item, int position, boolean isLongClick) {
        if (isLongClick && prefs.isRemoveFavoritesAndMore(context)) {
            shouldOpenDetail = false;
            database = new LibraryManager(context);
            Episode tempEpisode = database.findEpisodeById(item.getEid());
            if (tempEpisode != null)
                database.setEpisodeSeen(tempEpisode, false);
            if (Integer.parseInt(userData.get(0)) != 0) {
                showSnackbarMessage("Removiendo de Últimos 30 vistos ...");
                ArrayList<String> params = new ArrayList<>(Arrays.asList(String.valueOf(item.getEid()), String.valueOf(0)));
                httpRequest = new ApiRequestTask(FavoritesFragment.this, context, 38, 12, position, params);
                httpRequest.execute();
            } else {
                animeAdapter.removeItem(position);
                shouldOpenDetail = true;
            }
        } else if (!isLongClick && shouldOpenDetail) {
            prefs.setLastPositionFavorite(context, position);
            openDetail(item.getEid(), 96, 2, item.getAid());
        }
    }

    /**
     * Writes the navigation state to prefs before switching screens: the page, previous page 3,
     * previous origin as indexData, and the id. The replacement goes on the back stack, so Back
     * returns here and backToCurrentPosition can match the origin. Any exception, such as a
     * missing activity, cancels the navigation silently.
     */
    private void openDetail(int id, int page, int targetFragment, int animeId) {
        try {
            Analytics.onNavigate();
            AppPrefs prefs = new AppPrefs();
            prefs.setPage(context, page);
            prefs.setPrevPage(context, 3);
            prefs.setPrevOrigin(context, indexData);
            prefs.setLastId(context, id);
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            Fragment fragment;
            if (targetFragment == 1)
                fragment = new DetailsFragment();
            else {
                fragment = new EpisodePlayerFragment();
                bundle.putInt("anime_id", animeId);
                bundle.putBoolean("seen", true);
            }
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Only the most recent request is held, so only that one is cancelled, with interruption
     * allowed.
     */
    private void endRequests() {
        try {
            if (httpRequest != null)
                httpRequest.cancel(true);
        } catch (Exception e) {
        }
    }

}
