/*
 * Shows an anime's episode list inside a details screen. It reads the episode JSON and shared
 * state that DetailsFragment keeps in static fields, taking the online response string normally or
 * a cached detail when offline. onCreateView builds prefs, binds views and loads the JSON into
 * episodesJson, then hands it to populateList, which uses a flat EpisodeAdapter for up to 50
 * episodes and an EpisodeExpandableAdapter with groups of 50 above that. Both adapters call back
 * here for seen changes, range marking and opening the player. Marking as seen goes through an
 * AppDialogs confirmation whose answer reaches onActionReceived, then runs either a local
 * MarkAllSeenTask writing through LibraryManager or, for a non-zero session mode, an
 * ApiRequestTask whose result lands in asyncRequestCompleted.
 */
package app.anime.detail;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.adapters.EpisodeAdapter;
import aplicaciones.paleta.legiondorama.adapters.EpisodeExpandableAdapter;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.models.CachedImage;
import aplicaciones.paleta.legiondorama.models.Episode;
import aplicaciones.paleta.legiondorama.models.EpisodeDetail;
import aplicaciones.paleta.legiondorama.models.EpisodeExpandable;
import aplicaciones.paleta.legiondorama.models.Title;

import app.core.shared.dialogs.AppDialogs;
import app.core.shared.listeners.ActionListener;
import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.ResponseParser;
import app.net.request.ApiRequestTask;
import lib.analytics.Analytics;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodesFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        EpisodeExpandableAdapter.EpisodeListener,EpisodeAdapter.EpisodeAdapterListener,ActionListener,ApiRequestTask.RequestCallback {

    /**
     * Parsed episodes in the source's order; loadEpisodes fills it, and populateList, toggleOrder
     * and MarkAllSeenTask read it, so it stays null when no JSON could be loaded.
     */
    public JSONArray episodesJson;
    private String jsonString = "";
    private Button orderByButton, startAtButton;
    private TextView orderLegend, seenProcessText, allSeenLegend, markSeenLegend, listLegend,startAtLegend, gotoLegend;
    private LinearLayout layoutEpisodes, optionsLayout, episodeListLayout , markSeenLayout, gotoLayout;
    private Switch allSeenSwitch;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private CardView episodesCard, optionsCard , gotoCard;
    private RecyclerView episodesList;
    private Activity activity;
    private LibraryManager seenStore;
    private AppPrefs prefs;
    private AppDialogs episodeDialogs;
    /**
     * ascending sets both the display order and the direction a range mark walks; after bindViews,
     * showingEpisodes is true exactly when the stored start-at value is 1; offline selects the
     * cached detail as the episode source.
     */
    private boolean ascending = true, showingEpisodes = true, offline = false;
    /**
     * Holds only the server request for marking all as seen, so the lifecycle callbacks can cancel
     * it.
     */
    private ApiRequestTask currentTask;
    private AdManager adManager;
    private ImageView updateButton, seenIcon, gotoIcon;
    private TextView currentSeensText;
    private CachedImage detail;
    private Context context;
    /**
     * pos is the index last reported by onPositionChanged; it becomes the range start of the next
     * previousAsSeen mark and is reset to 0 once that task starts.
     */
    private int animeId , pos = 0 , previousId = 0; //previousId holds the user mode
    /**
     * One theme color per group 1 to 6, at index group minus 1; onResume compares these stored
     * values with the current preferences to detect changes.
     */
    private ArrayList<Integer> colors = new ArrayList<Integer>();
    /**
     * Episodes counted as seen in the current list; populateList recounts it from zero and
     * updateSeenCount moves it by one per adapter callback.
     */
    int seenCount = 0;
    /**
     * Size of the last populated list; besides the counter text it tells onResume which adapter
     * class is attached, using the same 50 threshold as populateList.
     */
    private int countEp = 0;
    private ResponseParser responseParser;
    private View view;


    //Handles the server response of the request that marks all episodes as seen
    @Override
    public void asyncRequestCompleted(JSONObject result, int requestId, int requestSubId) {
        // result+"" turns the JSON object into the string the parser takes; index 0 of the parsed
        // list is read as the success flag and index 1 as the payload or the message to show.
        ArrayList<Object> response = new ResponseParser(context).parse(result+"",0,"De momento no hay capítulos.");
        Boolean status = (Boolean)response.get(0);

        if(status) {
        try{
        // 99 is the sub id that onActionReceived gives the mark-all request; other ids are
        // ignored here.
        if (requestSubId == 99) {
        JSONObject data = new JSONObject(response.get(1)+"");
        seenStore = new LibraryManager(context);
        // Saves the current episode JSON as this anime's source in the local library before the
        // screen refreshes.
        seenStore.setAnimeSource(animeId,episodesJson.toString());
        showSnackbar(data.get("msg") + "");
        episodesList.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        // Reuses the refresh button's click path, which hides the button and asks the parent
        // DetailsFragment to reload, so the details are fetched again.
        updateButton.performClick();
        }
         }catch(Exception e){}
          }else{
             if(view != null){
             showSnackbar(response.get(1)+"");
           }
             // Nothing was marked: the views hidden for the request show again.
             showListAgain();
         }
    }

    @Override
    public void asyncRequestWithError(String message, int requestId, int requestSubId) {
        // Shows the error text and restores the hidden views so the user can start again from the
        // switch.
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();
        showListAgain();
    }

    /** Shows the views hidden while marking all, with the switch unchecked so it can open the dialog again. */
    private void showListAgain() {
        episodesList.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);
        allSeenSwitch.setChecked(false);
        allSeenSwitch.setVisibility(View.VISIBLE);
    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int hostIndex) {
        // Only informs the user; unlike the error path, it does not restore the views hidden for
        // the request.
        Toast.makeText(context,R.string.msg_first_error_network,Toast.LENGTH_LONG).show();
    }

    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {

    }


    /**
     * Marks episodes of episodesJson as seen in the local library on a background thread: with no
     * argument every episode, with one argument a range starting at that index in the current
     * order. A running counter is published as progress, and onPostExecute rebuilds the list so
     * the new flags and counter show.
     */
    private class MarkAllSeenTask extends AsyncTask<Integer, Integer, Boolean>{
        /**
         * 0 marks the whole list and 1 a range; doInBackground sets it from the number of
         * arguments.
         */
        int mode = 0;

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the counter passed to markEpisodeSeen, which starts at 0 for the first
            // episode processed.
            seenProcessText.setText("Marcando como visto episodio "+values[0]);
        }

        @Override
        protected void onCancelled() {
            Toast.makeText(activity, "Proceso de marcado en visto cancelado!", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            // The list, switch and refresh button stay hidden while marking runs; showListAgain
            // shows them again in onPostExecute.
            markSeenLayout.setVisibility(View.VISIBLE);
            episodesList.setVisibility(View.INVISIBLE);
            allSeenSwitch.setVisibility(View.INVISIBLE);
            updateButton.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            if(episodesJson != null){

                // These defaults cover indices 0 to length-1 and are used as they are when no
                // argument is given.
                int start = 0,finish = episodesJson.length(),counter = 0;

                //Checking if its from a range
                if(params != null && params.length == 1){
                    // task.execute() with no arguments gives an empty array, so only the
                    // previousAsSeen path, which passes pos, reaches range mode.
                    mode = 1;
                    //Make sure we use the correct range values
                    if(ascending){
                        // Ascending example: with 10 episodes and params[0] = 3, indices 3 to 9
                        // are marked, 7 episodes in all.
                        finish = episodesJson.length();
                        start = params[0];
                    }else{
                        // Descending: the loop counts down from episodesJson.length() while i
                        // stays above params[0], so params[0] itself is not included.
                        start = episodesJson.length();
                        finish = params[0];
                    }
                }

                // Mode 0 always walks upward through the array, whatever the display order.
                if(mode == 0 || (mode == 1 && ascending)){
                    for(int i = start; i < finish; i++){
                        markEpisodeSeen(i,counter);
                        counter++;
                    }
                }else{
                    //Descending order: the range goes down
                    //to the episode given in params[0]
                    if(mode == 1 && !ascending){
                        for(int i = start; i > finish; i--){
                            markEpisodeSeen(i,counter);
                            counter++;
                        }
                    }
                }
            }
            // Always reports success; failures for single episodes are swallowed inside
            // markEpisodeSeen.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(aBoolean){
                markSeenLayout.setVisibility(View.GONE);
                // showListAgain also unchecks the switch; that fires onCheckedChanged with false,
                // which does nothing.
                showListAgain();
                // Rebuilds the adapter and the seen counter from episodesJson in the current
                // order.
                populateList(episodesJson,offline);
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Converts one JSON entry to an EpisodeDetail, makes sure it is saved as an Episode, then
         * flags that Episode as seen; any exception, such as a parse failure, skips only this
         * episode.
         */
        private void markEpisodeSeen(int episodeIndex, int counter){
            Gson gson = new Gson();
            LibraryManager saver = new LibraryManager(context);
            EpisodeDetail ep;
            try {
                // Progress is published before parsing, so the counter moves on even for an
                // episode that then fails.
                publishProgress(counter);
                ep = gson.fromJson(String.valueOf(episodesJson.getJSONObject(episodeIndex)), EpisodeDetail.class);
                // The returned episode is what setEpisodeSeen needs, so saving must come first.
                Episode episode = saver.saveEpisodeFromDetail(ep,animeId); //Saving to db if it doesnt exist
                saver.setEpisodeSeen(episode,true);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checking opens the dialog. Unchecking, including the reset in onActionReceived, does
        // nothing.
        if(isChecked){
           episodeDialogs.showMarkAllSeenDialog();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.iv_update:
                try{
                // The button stays hidden while the parent reloads; the catch shows it again when
                // the parent cannot be cast to DetailsFragment.
                updateButton.setVisibility(View.INVISIBLE);
                DetailsFragment parentFragment = (DetailsFragment)getParentFragment();
                if(parentFragment != null){
                    parentFragment.reloadDetails();
                }
               }catch(Exception e){
                   updateButton.setVisibility(View.VISIBLE);
               }
                break;
            case R.id.iv_goto:
                  // Both the goto icon and its card move DetailsFragment's shared pager to its
                  // first page.
                  DetailsFragment.pager.setCurrentItem(0);
                break;
            case R.id.cv_goto:
                DetailsFragment.pager.setCurrentItem(0);
                break;
            case R.id.bn_order_by:
                toggleOrder();
                break;
            case R.id.bn_start_at:
                // The stored value is the opposite of the current state: showingEpisodes true
                // stores 0 and false stores 1, and toggleStartAt then flips showingEpisodes, so it
                // stays true exactly when the stored value is 1.
                int newVal;
                if(showingEpisodes){
                    newVal = 0;
                }else{
                    newVal = 1;
                }
                prefs.setTabSynopsis(context, newVal);
                toggleStartAt();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as colors, pos and episodesJson across
        // configuration changes, while onCreateView still inflates and binds fresh views.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view =  inflater.inflate(R.layout.fragment_episodes, container, false);
        // Shared state is read from static fields of DetailsFragment, so that fragment must have
        // set itemId, previousId, offline and the matching source before this view is created.
        context = getContext();
        activity = getActivity();
        animeId = DetailsFragment.itemId;// anime id
        previousId = DetailsFragment.previousId; //user mode
        offline = DetailsFragment.offline; //whether the source is offline
        // Verify if the source is offline
        if(!offline) {
           jsonString = DetailsFragment.responseJson;
        }else{
           detail = DetailsFragment.detail;
        }
        // prefs must exist before bindViews, which reads the theme colors and the start-at
        // preference through it.
        prefs = new AppPrefs();
        responseParser = new ResponseParser(context);
        adManager = new AdManager(context);
        episodeDialogs = new AppDialogs(activity, this);
        // A stored flag of true means descending order.
        ascending = !prefs.isOrderEpisodes(context);
        // Order matters: views are bound before the listeners and the loading use them, and
        // bindViews fills colors before applyColors reads it.
        bindViews(view);
        setListeners();
        loadEpisodes(); //Method to load episodes for listView
        // Mode 0 applies only customized colors and leaves the layout's own defaults in place.
        applyColors(0,true);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same cancel runs on pause, stop and destroy; it only stops the server request held
        // in currentTask.
        cancelTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelTask();
    }

    @Override
    public void onResume() {
        // Compares each group's stored color with the current preference. Example: if only group 3
        // (index 2) changed, updateDesign stays false and only the adapter reloads its colors,
        // while a change in group 6 (index 5) restyles the buttons without touching the adapter.
        if(DetailsFragment.colorsChanged){
            boolean updateDesign = false,updateAdapter = false;
            int beforeVal,currVal;
            for(int i =1; i <= 6; i++){
                int pos = i-1;
                beforeVal = colors.get(pos);
                currVal = prefs.getThemeColorByGroup(context, i,5);
                if(beforeVal != currVal){
                    colors.set(pos,currVal);
                    if(pos <=5 && pos != 2) {
                        updateDesign = true;
                    }

                    if(pos != 5){
                        updateAdapter = true;
                    }
                }
            }

            if(updateDesign){
                // Mode 1 also restores the resource defaults for groups that went back to the
                // uncustomized value.
                applyColors(1,false);
            }
            // No adapter exists while the episodes have not loaded.
            if(updateAdapter == true && adapter != null){
                // Casts by the same 50-episode threshold that populateList uses to choose the
                // adapter class.
                if(countEp <= 50)
                    ((EpisodeAdapter)adapter).loadColors();
                else{
                    ((EpisodeExpandableAdapter) adapter).loadColors();
                }

                adapter.notifyDataSetChanged();
            }
            // Cleared so later resumes skip the comparison until DetailsFragment raises the flag
            // again.
            DetailsFragment.colorsChanged = false;
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelTask();
    }

    private void setListeners(){
        episodesList.setOnClickListener(this);
        orderByButton.setOnClickListener(this);
        startAtButton.setOnClickListener(this);
        allSeenSwitch.setOnCheckedChangeListener(this);
        updateButton.setOnClickListener(this);
        gotoIcon.setOnClickListener(this);
        gotoCard.setOnClickListener(this);
    }

    /**
     * The label is chosen from the order before the flip: leaving ascending shows most_old with an
     * up arrow, leaving descending shows most_recent with a down arrow. The new order is not
     * written to prefs.
     */
    private void toggleOrder(){
        if(ascending){
            orderByButton.setText(getString(R.string.most_old));
            orderByButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_up,0);
        }else{
            orderByButton.setText(getString(R.string.most_recent));
            orderByButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_down,0);
        }
        ascending = !ascending;
        // With no episodes loaded only the button changes, and the new order takes effect at the
        // next populateList.
        if(episodesJson != null)
            populateList(episodesJson,offline);
    }

    private void toggleStartAt(){
        if(showingEpisodes){
            startAtButton.setText(R.string.info);
        }else{
            startAtButton.setText(R.string.episodes);
        }
        showingEpisodes = !showingEpisodes;
    }

    /**
     * Anchored to the activity's content view; nothing shows when the fragment has no activity.
     */
    private void showSnackbar(String msg) {
        try {
            if (getActivity() != null) {

                Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception es) {
            //Only throwed if activity attached to it is not available
        }
    }

    private void bindViews(View view){
        updateButton = view.findViewById(R.id.iv_update);
        seenIcon = view.findViewById(R.id.iv_current_seens);
        // The seen icon and counter start hidden; populateList shows them only for a non-zero
        // session mode.
        seenIcon.setVisibility(View.INVISIBLE);
        gotoIcon = view.findViewById(R.id.iv_goto);
        gotoLegend = view.findViewById(R.id.tv_goto);
        gotoCard = view.findViewById(R.id.cv_goto);
        gotoLayout = view.findViewById(R.id.ll_goto);
        layoutEpisodes = view.findViewById(R.id.ll_general_ep);
        optionsLayout = view.findViewById(R.id.ll_options);
        episodeListLayout = view.findViewById(R.id.ll_list_episodes);
        orderByButton = view.findViewById(R.id.bn_order_by);
        startAtButton = view.findViewById(R.id.bn_start_at);
        allSeenLegend = view.findViewById(R.id.tv_legend_all_as_seen);
        episodesCard = view.findViewById(R.id.cv_episodes);
        optionsCard = view.findViewById(R.id.cv_options);
        episodesList = view.findViewById(R.id.rv_episodes);
        orderLegend = view.findViewById(R.id.tv_legend_order_by);
        seenProcessText = view.findViewById(R.id.tv_seen_all_process);
        allSeenSwitch = view.findViewById(R.id.sw_all_as_seen);
        markSeenLayout = view.findViewById(R.id.ll_mark_as_seen);
        markSeenLegend = view.findViewById(R.id.tv_mark_as_seen_legend);
        listLegend = view.findViewById(R.id.tv_legend_list);
        seenProcessText = view.findViewById(R.id.tv_seen_all_process);
        allSeenLegend = view.findViewById(R.id.tv_legend_all_as_seen);
        startAtLegend = view.findViewById(R.id.tv_legend_start_at);
        currentSeensText = view.findViewById(R.id.tv_current_seens);
        currentSeensText.setVisibility(View.INVISIBLE);

        // The initial label is set to most_recent whatever order was read from prefs.
        orderByButton.setText(getString(R.string.most_recent));
        orderByButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_down,0);

        episodesList = view.findViewById(R.id.rv_episodes);
        layoutManager = new LinearLayoutManager(context);
        episodesList.setLayoutManager(layoutManager);
        markSeenLayout.setVisibility(View.GONE);

        // Groups 1 to 6 land at indices 0 to 5, the positions that applyColors and onResume read.
        for(int i =1; i <= 6; i++){
            colors.add(prefs.getThemeColorByGroup(context, i, 5));
        }
        /*
        Verify if the user prefer to see episodes from tha beginning or
        see general information stat
        */
        showingEpisodes = prefs.getTabSynopsis(context) == 1 ? false : true;
        // showingEpisodes is first set to the opposite of the stored state, because toggleStartAt
        // flips it and sets the button text. A stored 1 ends as true with the episodes label, and
        // any other value ends as false with the info label.
        toggleStartAt();

    }

    /**
     * Cancelling a finished task or having none is harmless here, and exceptions are swallowed.
     */
    private void cancelTask(){
        try{
            if(currentTask != null)
                currentTask.cancel(true);
        }catch (Exception ex){

        }

    }

    /**
     * Only counts up; it is used while a list is built, after populateList has reset seenCount.
     */
    private void countSeen(boolean seen){
        if(seen){
            seenCount++;
        }
    }

    /**
     * Moves the count by one per adapter callback and rewrites the seen/total text; for example
     * 4/12 becomes 5/12 when one more episode is marked.
     */
    private void updateSeenCount(boolean seen){
        if(seen){
            seenCount++;
        }else{
            seenCount--;
        }
        currentSeensText.setText(seenCount+"/"+countEp);
    }

    /**
     * One color is used for every legend, the counter and the order button's text.
     */
    private void setTextColors(int color){
        markSeenLegend.setTextColor(color);
        listLegend.setTextColor(color);
        seenProcessText.setTextColor(color);
        orderLegend.setTextColor(color);
        allSeenLegend.setTextColor(color);
        startAtLegend.setTextColor(color);
        currentSeensText.setTextColor(color);
        orderByButton.setTextColor(color);
        gotoLegend.setTextColor(color);
    }

    //-999999 marks a color that was not customized
    private void applyColors(int mode, boolean isLoading){

        // Mode 0 applies only groups that hold a custom color, while mode 1 also resets groups at
        // the sentinel to defaults from resources. Index 0 is the page background, 1 the cards and
        // inner layouts, 3 the text, 4 the icons and 5 the button tint; index 2 is not used here.
        if(colors.get(0) != -999999) {
            //Background color
            layoutEpisodes.setBackgroundColor(colors.get(0));
        }else {
            if (mode == 1 && colors.get(0) == -999999) {
                layoutEpisodes.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            }
        }

        if(colors.get(1) != -999999) {
            optionsLayout.setBackgroundColor(colors.get(1));
            episodeListLayout.setBackgroundColor(colors.get(1));
            episodesCard.setBackgroundColor(colors.get(1));
            optionsCard.setBackgroundColor(colors.get(1));
            gotoCard.setBackgroundColor(colors.get(1));
            gotoLayout.setBackgroundColor(colors.get(1));
        }else {
            if (mode == 1 && colors.get(1) == -999999) {
                optionsLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                episodeListLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                episodesCard.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                optionsCard.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                gotoCard.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                gotoLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            }
        }

        if(colors.get(3) != -999999) {
            setTextColors(colors.get(3));
        }else {
            if(mode == 1 && colors.get(3) == -999999){
                setTextColors(getResources().getColor(R.color.md_grey_600));
            }
        }

        if(colors.get(4) != -999999) {
            updateButton.setColorFilter(colors.get(4));
            gotoIcon.setColorFilter(colors.get(4));
            seenIcon.setColorFilter(colors.get(4));
        }else {
            if(mode == 1 && colors.get(4) == -999999){
                updateButton.setColorFilter(getResources().getColor(R.color.colorPurpleHeart));
                gotoIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                seenIcon.setColorFilter(getResources().getColor(R.color.grey_medium));
            }
        }


        if(colors.get(5) != -999999){
            PorterDuffColorFilter colorFilter = new
                    PorterDuffColorFilter(colors.get(5), PorterDuff.Mode.SRC_ATOP);
            // The SRC_ATOP filter tints the drawable currently shown by each button's background,
            // keeping its shape.
            orderByButton.getBackground().getCurrent().setColorFilter(colorFilter);
            startAtButton.getBackground().getCurrent().setColorFilter(colorFilter);
        }else{
            if(mode == 1 && colors.get(5) == -999999){
                // Resetting swaps in the whole stateful background drawable instead of clearing
                // the earlier filter.
                orderByButton.setBackground(getResources().getDrawable(R.drawable.button_tag_with_state));
                startAtButton.setBackground(getResources().getDrawable(R.drawable.button_tag_with_state));
            }
        }
    }

    private void loadEpisodes(){
        try {
            // Offline reads the episodes JSON from the cached detail, online the "episodes" array
            // of the stored response. With an empty response string nothing loads and adapter
            // stays null, which onResume checks before using it.
            if(offline){
                episodesJson = new JSONArray(detail.getEpisodesJson());
                populateList(episodesJson,offline);
            }else if(!TextUtils.isEmpty(jsonString)){
                JSONObject  response = new JSONObject(jsonString);
                episodesJson = response.getJSONArray("episodes");
                populateList(episodesJson,offline);
            }
        }catch (Exception es){

        }
    }

    private void populateList(JSONArray newEp, boolean offline){
        EpisodeDetail episodeDetail;
        EpisodeExpandable expEp;
        List<EpisodeDetail> episodeList;
        episodeList = new ArrayList<EpisodeDetail>();
        try{
            // Counters are reset on every rebuild, so repeated calls from toggleOrder and
            // MarkAllSeenTask recount from scratch.
            countEp = 0;
            seenCount = 0;
            Gson gson = new Gson();
            if(newEp.length() >= 0) {
                countEp = newEp.length();
            }
            //Plain list up to 50 episodes, expandable ranges of 50 above that
            if(newEp.length() <= 50) {
                if (ascending) {
                    for (int i = 0; i < newEp.length(); i++) {
                        episodeDetail = gson.fromJson(String.valueOf(newEp.getJSONObject(i)), EpisodeDetail.class);
                        episodeList.add(episodeDetail);
                        countSeen(episodeDetail.getSeen());
                    }
                } else {
                    for (int i = newEp.length() - 1; i >= 0; i--) {
                        episodeDetail = gson.fromJson(String.valueOf(newEp.getJSONObject(i)), EpisodeDetail.class);
                        episodeList.add(episodeDetail);
                        countSeen(episodeDetail.getSeen());
                    }
                }

                // The flat adapter also receives the order flag that episodeList was built with.
                adapter = new EpisodeAdapter(this, context, episodeList, animeId, ascending, offline);
                adapter.notifyDataSetChanged();
                episodesList.setNestedScrollingEnabled(false);
                episodesList.setHasFixedSize(true);
            }else{
                List<Title> rangeTitle = new ArrayList<Title>();
                List<EpisodeExpandable> rangeEpisodes = new ArrayList<EpisodeExpandable>();
                int limit = 0;
                boolean limitCrossed = false;
                String lastEp = "";
                String title = "";
                // Size of the partial group, 0 when the count divides by 50; for example 120
                // episodes give 20.
                int residual = newEp.length() % 50;
                // Ascending trace with 120 episodes: indices 0 to 19 close first as the residual
                // group, titled Del <name19> al <name0>, then 20 to 69 and 70 to 119 close at 50
                // each. Titles put the group's last name first, because lastEp is prepended to the
                // first name saved in title.
                if(ascending){
                    for(int i = 0; i < newEp.length(); i++){
                        expEp = gson.fromJson(String.valueOf(newEp.getJSONObject(i)),EpisodeExpandable.class);
                        rangeEpisodes.add(expEp);
                        countSeen(expEp.getSeen());
                        limit++;
                        // Closes a group that reaches the final episode before 50 have been
                        // collected.
                        if(limit != 50 && i == (newEp.length()-1)){
                            //Checking if its the end of the list
                            lastEp = newEp.getJSONObject(i).getString("name");
                            title = "Del "+ lastEp +" al "+title;
                            rangeTitle.add(new Title(title,rangeEpisodes));
                        }else{
                            //Reset values for next iteration verifying limit reached and residual
                            // to make a final title
                            if(limit == 50) {
                                lastEp = newEp.getJSONObject(i).getString("name");
                                title = "Del " + lastEp + " al " + title;
                                rangeTitle.add(new Title(title, rangeEpisodes));
                                rangeEpisodes = new ArrayList<EpisodeExpandable>();
                                title = "";
                                limit = 0;
                            }else{
                                //The residual range comes first
                                if(residual > 0 && !limitCrossed && limit == residual){
                                        // A residual of one gives a single-episode title; with 101
                                        // episodes the first group holds only index 0 and is
                                        // titled Episodio <name0>.
                                        if(limit == 1){
                                            lastEp = newEp.getJSONObject(i).getString("name");
                                            title = "Episodio " + lastEp;
                                            rangeTitle.add(new Title(title, rangeEpisodes));
                                        }else {
                                            lastEp = newEp.getJSONObject(i).getString("name");
                                            title = "Del " + lastEp + " al " + title;
                                            rangeTitle.add(new Title(title, rangeEpisodes));
                                        }

                                        rangeEpisodes = new ArrayList<EpisodeExpandable>();
                                        title = "";
                                        limit = 0;
                                        // limitCrossed allows only one residual group; every later
                                        // group closes only at 50.
                                        limitCrossed = true;
                                    //Just saving the top episode in list as prelabel
                                } else if(limit == 1){
                                    lastEp = newEp.getJSONObject(i).getString("name");
                                    title = lastEp+"";
                                }
                            }
                        }
                    }
                }else{
                    // Descending trace with 120 episodes: indices 119 to 70 and 69 to 20 close at
                    // 50 as Del <first> al <last>, and the remaining 20 down to index 0 close in
                    // the i == 0 branch, so the partial group comes last.
                    int crossedRanges = 0;
                    int i = newEp.length()-1;
                    for(; i >= 0; i--){
                        expEp = gson.fromJson(String.valueOf(newEp.getJSONObject(i)),EpisodeExpandable.class);
                        rangeEpisodes.add(expEp);
                        countSeen(expEp.getSeen());
                        limit++;
                        if(limit != 50 && i == 0){
                            lastEp = newEp.getJSONObject(i).getString("name");
                            // Here title is the first (highest) name of the chunk, so descending
                            // titles read "Del <first> al <last>"; a last group of one episode
                            // has no first name and gets a single-episode title.
                            rangeTitle.add(new Title(limit == 1 ? "Episodio " + lastEp : "Del "+title+ " al "+lastEp,rangeEpisodes));
                        }else if(limit == 50) {
                            lastEp = newEp.getJSONObject(i).getString("name");
                            rangeTitle.add(new Title("Del "+title+ " al "+lastEp,rangeEpisodes));
                            rangeEpisodes = new ArrayList<EpisodeExpandable>();
                            limit = 0;
                        }else{
                            //The residual range is only closed after all full ranges
                            if(residual > 0 && crossedRanges == (newEp.length()/50) && limit == residual){
                                if(limit == 1){
                                    lastEp = newEp.getJSONObject(i).getString("name");
                                    rangeTitle.add(new Title("Episodio " + lastEp, rangeEpisodes));
                                }else {
                                    lastEp = newEp.getJSONObject(i).getString("name");
                                    rangeTitle.add(new Title("Del "+title+ " al "+lastEp, rangeEpisodes));
                                }
                                rangeEpisodes = new ArrayList<EpisodeExpandable>();
                                limit = 0;
                                crossedRanges++;
                                //Just saving the top episode in list as prelabel
                            } else if(limit == 1){
                                lastEp = newEp.getJSONObject(i).getString("name");
                                title = lastEp+"";
                            }
                        }
                    }
                }
                // The groups go to the expandable adapter; countEp already holds the full count
                // that onResume uses to recognize this adapter class.
                adapter = new EpisodeExpandableAdapter(rangeTitle,this,animeId,context,offline);
                episodesList.setNestedScrollingEnabled(false);
                episodesList.setHasFixedSize( false);
            }
            episodesList.setAdapter(adapter);
            // Index 0 of the session info is parsed as the user mode; a non-zero value shows the
            // seen counter, the same test onActionReceived uses to choose server marking.
            int userMode = Integer.parseInt(prefs.getSessionInfo(context).get(0));
            if(userMode != 0){
                currentSeensText.setVisibility(View.VISIBLE);
                seenIcon.setVisibility(View.VISIBLE);
                currentSeensText.setText(seenCount+"/"+countEp);
            }
        }catch (Exception es){
        }
    }

    @Override
    public void onSeenChanged(boolean seen) {
        // Called by either adapter when a single episode's seen flag changes, keeping the counter
        // in step without a rebuild.
        updateSeenCount(seen);
    }

    @Override
    public void onPositionChanged(int newPosition) {
        // Stored before asking, because the dialog's answer arrives later in onActionReceived,
        // which passes pos to MarkAllSeenTask.
        pos = newPosition;
        episodeDialogs.showMarkPreviousSeenDialog();
    }

    @Override
    public void onActionReceived(int choice, String tag) {
        // "contentNotAvaliable" only opens the unavailable dialog on choice 1, "previousAsSeen"
        // marks a range from pos, and any other tag is handled as marking all episodes.
        if(tag.equals("contentNotAvaliable")){
            if(choice == 1) {
                responseParser.showUnavailableDialog(getActivity());
            }
        }else {
            if (choice == 1) {
                MarkAllSeenTask task = new MarkAllSeenTask();
                if(tag.equals("previousAsSeen")){
                    task.execute(pos);
                    // Reset once the task has started, so a later range starts at index 0 unless
                    // onPositionChanged sets it again.
                    pos = 0;
                }else{
                    //With a non-zero session mode the episodes are synced with the server
                    AppPrefs prf = new AppPrefs();
                    int userMode;
                    userMode = Integer.parseInt(prf.getSessionInfo(context).get(0));
                   if(userMode != 0){
                       updateButton.setVisibility(View.INVISIBLE);
                       episodesList.setVisibility(View.INVISIBLE);
                       allSeenSwitch.setVisibility(View.INVISIBLE);
                       ArrayList<String> parameters = new ArrayList<>(Arrays.asList(animeId+""));
                       // Request ids 8 and 13 with sub id 99, the value asyncRequestCompleted
                       // checks; the only parameter is the anime id.
                       currentTask = new ApiRequestTask(this,context,8,13,99,parameters);
                       currentTask.execute();
                   }else{
                       // In user mode 0 every episode is marked locally, with no server request.
                       task.execute();
                   }
                }
            } else {
                // Any other choice unchecks the switch so it can be turned on again; this also
                // runs when a range dialog is declined.
                allSeenSwitch.setChecked(false);
            }
        }
    }

    //Used for ExpandableAdapter
    @Override
    public void onEpisodeAction(EpisodeExpandable episodeDetail, int action) {
        // Only actions 1 and 2 open the player; other values are ignored here.
        if(action == 1 || action == 2) {
            // Verify user mode check if the user license is valid
            if(previousId == 2 && !adManager.hasValidLicense()) {
                episodeDialogs.showContentNotAvailableDialog();
            } else {
                Analytics.trackEpisodeOpen();
                prefs.setCanFanImg(context, false);
                // The current page is stored as the previous one before the new page value is set.
                prefs.setPrevPage(context, prefs.getPage(context));
                prefs.setPage(context, 96);
                prefs.setCanFanImg(context, false);
                Analytics.trackEpisodeOpen();
                Fragment fragment = new EpisodePlayerFragment();
                Bundle data = new Bundle();
                data.putInt("id", episodeDetail.getId());
                data.putInt("anime_id", animeId);
                fragment.setArguments(data);
                // The player replaces content_frame and is added to the back stack, so Back
                // returns to this screen.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
            }
        }
    }

    //Used for EpisodeAdapter
    @Override
    public void onItemClicked(EpisodeAdapter.EpisodeHolder holder, EpisodeDetail episodeDetail, int action) {
        if(action == 1 || action == 2) {
            // Verify user mode check if user license is valid
            if(previousId == 2 && !adManager.hasValidLicense()) {
                episodeDialogs.showContentNotAvailableDialog();
            } else {
                Analytics.trackEpisodeOpen();
                prefs.setCanFanImg(context, false);
                prefs.setPrevPage(context, prefs.getPage(context));
                prefs.setPage(context, 96);
                Fragment fragment = new EpisodePlayerFragment();
                Bundle data = new Bundle();
                data.putInt("id", episodeDetail.getId());
                data.putInt("anime_id", animeId);
                // Unlike the expandable path, the flat path also passes the episode's seen flag to
                // the player.
                data.putBoolean("seen",episodeDetail.getSeen());
                fragment.setArguments(data);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,fragment).addToBackStack(null).commit();
            }
        }
    }

}
