/*
 * Shows favourites in a tabbed pager and applies theme colours, list format and screen separation
 * read from AppPrefs. At creation, onCreateView picks a data origin: a server request (origin 1),
 * stored favourites (origin 2) or neither (origin 0). It passes that origin to setupPager, and a
 * successful reply later replaces the pager adapter through showResults. One request is held in
 * requestTask: it is cancelled on pause, stop and destroy, cleared when a reply or error arrives,
 * and started again in onResume if it was cancelled first.
 */
package app.anime.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.SettingsActivity;
import aplicaciones.paleta.legiondorama.adapters.CategoryPagerAdapter;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.DateUtils;
import app.ads.NetworkUtils;
import app.ads.ResponseParser;
import app.net.request.ApiRequestTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class FavoriteFragment extends Fragment implements ApiRequestTask.RequestCallback {

    //Vistas
    private View rootView;
    private Context context;
    private AppPrefs preferences;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CategoryPagerAdapter pagerAdapter;
    private NetworkUtils internetChecker;
    private ApiRequestTask requestTask;
    private AdManager layoutHelper;
    private LinearLayout separatorLayout;

    private boolean settingsRequested = false;

    /**
     * Static, so it is shared by every instance and readable from other classes; onResume sets it
     * to true after each return from the settings screen and never resets it here.
     */
    public static boolean settingsChanged = false;
    /**
     * Holds the colours of groups 1 to 4 of theme section 6, in that order. Only index 0
     * (background) and index 2 (tabs) are used when styling, and the value -999999 is treated as
     * "no colour chosen".
     */
    private ArrayList<Integer> colors = new ArrayList<>();
    private int listFormat  = 0;
    private int separation = 0;

    /**
     * Static flag that is set to true when stored favourites are shown instead of requesting them,
     * and back to false on any successful reply.
     */
    public static boolean refreshNeeded = false;

    //OVERRIDES
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @SuppressLint({"CutPasteId", "SetTextI18n"})
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.paint, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView            = inflater.inflate(R.layout.fragment_favorite, container, false);
        context             = getContext();
        internetChecker     = new NetworkUtils();
        DateUtils dateUtils = new DateUtils(context);
        preferences         = new AppPrefs();
        // A request of the previous view is not started again in onResume: this view decides its
        // own load below.
        requestTask         = null;

        initViews(rootView);

        applyStyle(0,true);

        //Variables iniciales
        int origin = 0;

        //Validamos si tenemos que cargar la información de favoritos o del servidor
        ArrayList<String> sessionInfo = preferences.getSessionInfo(context);
        preferences.setCanFanImg(context, false);
        sessionInfo = preferences.getSessionInfo(context);
        // The flag is kept false while the data source is chosen and pager pages are created, and
        // is set to true only after setupPager returns.
        preferences.setCanFanImg(context, false);

        // True when DateUtils.isWithin reports that the stored update time for group 2 is not
        // within 1 "dias". A successful origin-0 reply resets that time through setTimeUpdate.
        boolean updateDataReady = !dateUtils.isWithin(preferences.getTimeUpdate(context, 2), 1, "dias");
        // Only a nonzero first session entry leads to any loading. Otherwise origin stays 0 and
        // the pager is built with no request.
        if(Integer.parseInt(sessionInfo.get(0)) != 0){

            //Validamos si hay conexión a internet o hay datos en BD
            if(!internetChecker.isNetworkConnected(context)){
                //Mostramos un mensaje de advertencia
                Toast.makeText(context, R.string.msg_has_not_internet, Toast.LENGTH_LONG).show();
            }else if(internetChecker.isNetworkConnected(context) && (preferences.getTimeUpdate(context, 2) == 1 || updateDataReady)){
                //Solicitamos la información inicial de favoritos
                startRequest(8, 0);
                // The pager is built now with origin 1, and asyncRequestCompleted later swaps in
                // an adapter that holds the reply data.
                origin = 1;

            }else{
                //Verificamos si hay favoritos en la DB
                boolean hasFavorites = !preferences.isLastFavoriteOrSeenEmpty(context, 1);

                if(hasFavorites){
                    //Entonces hay datos en BD para cargar
                    origin = 2;
                    // Example: with a connection, a recent update time and stored favourites, no
                    // request is sent, origin becomes 2 and this flag is raised.
                    refreshNeeded = true;
                }else{
                    //Solicitamos la informacion de favoritos vía API
                    startRequest(8, 0);
                    origin = 1;
                }
            }
        }

        setupPager(rootView, origin);
        preferences.setCanFanImg(context, true);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset on every menu selection, so only choosing the paint item leaves it true for the
        // next onResume.
        settingsRequested = false;

        switch (item.getItemId()) {
            case R.id.paint:
                settingsRequested = true;
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Section 6 matches the theme section read by getThemeColorByGroup in this
                // fragment.
                intent.putExtra("section", 6);
                getActivity().startActivity(intent);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        // A request cancelled at pause or stop before its reply came is started again; replies
        // clear requestTask.
        if(requestTask != null && requestTask.isCancelled()){
            // Restarts with the same arguments as onCreateView, request 8 from origin 0, whatever
            // request had been cancelled.
            startRequest(8, 0);
        }

        if(settingsRequested){
            settingsChanged     = true;
            boolean hasChanges  = false;
            boolean formatChanged;
            int column          = 0;

            for(int i = 1; i < 5; i ++){
                column++;
                if(colors.get(column - 1) != preferences.getThemeColorByGroup(context, i, 6)){
                    colors.set(column - 1, preferences.getThemeColorByGroup(context, i, 6));
                    // Only groups 1 and 3 trigger a restyle, because applyStyle reads only those
                    // two colours. A change in group 2 or 4 is saved in the list but changes
                    // nothing on screen.
                    if(column == 1 || column == 3){
                        hasChanges = true;
                    }
                }
            }

            //Verifica se hay cambios en el estilo de la barra de título
            if(listFormat != preferences.getFormatValue(context, 4)){
                // A different list format also forces a restyle.
                listFormat              = preferences.getFormatValue(context, 4);
                formatChanged           = true;
                hasChanges              = true;
            }else{
                formatChanged           = false;
            }

            //Recargamos los valores predeterminados si hubo cambios
            if(hasChanges){
                // Type 1 also applies the default background or tab colour when the saved value is
                // -999999, so clearing a colour in settings takes effect without rebuilding the
                // view.
                applyStyle(1, formatChanged);
            }

            //Verifica cambios en pantalla dividida o completa
            if(separation != preferences.getSeparationScreen(context)){
                separation = preferences.getSeparationScreen(context);
                // Uses the same margin type 3 as initViews, so switching between split and full
                // screen re-lays out the same container.
                layoutHelper.applyMargin(separatorLayout, 3, false);
            }

            settingsRequested = false;
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        try{
            // The task is cancelled but not set to null, so that onResume can see isCancelled()
            // and start it again.
            cancelRequest();
        }catch (Exception e){
            //Empty
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        try{
            cancelRequest();
        }catch (Exception e){
            //Empty
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try{
            cancelRequest();
        }catch (Exception e){
            //Empty
        }
        super.onDestroy();
    }

    //Propios
    public void setupPager(View rootView, int dataOrigin) {

        //Enviamos el array con los nombres de la categoria
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), "", 0, dataOrigin);
        // The first adapter gets an empty data string and type 0, so its pages depend only on
        // dataOrigin until showResults replaces it.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        //Cuando se cambia de categoria se muestra la página correspondiente
        tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override //No quitar estas función
                    public void onTabUnselected(TabLayout.Tab tab) {
                        // Empty
                    }

                    @Override //No quitar estas función
                    public void onTabReselected(TabLayout.Tab tab) {
                        // Empty
                    }
                }
        );

        // Opens the tab whose index was last saved as the previous origin; showResults restores
        // the same tab after it rebuilds the adapter.
        viewPager.setCurrentItem(preferences.getPrevOrigin(context));
    }

    private void startRequest(int request, int dataOrigin){
        // Cleared again for each request; onCreateView sets it back to true only after the pager
        // is built.
        preferences.setCanFanImg(context, false);
        //Validamos la información de acuerdo al tipo de información
        if(dataOrigin == 0){
            // Example: startRequest(8, 0) builds a task with request 8, code 14 and origin 0.
            // Origin 1 uses code 18, and any other origin sends nothing and leaves requestTask as
            // it was.
            requestTask = new ApiRequestTask(FavoriteFragment.this, context, request, 14, dataOrigin);
            requestTask.execute();
        }else if(dataOrigin == 1){
            requestTask = new ApiRequestTask(FavoriteFragment.this, context, request, 18, dataOrigin);
            requestTask.execute();
        }
    }

    private void cancelRequest() {
        //Cancela la solicitud en curso
        try{
            if(requestTask != null){
                requestTask.cancel(true);
            }
        }catch (Exception e){
            //Empty
        }
    }

    @Override
    public void asyncRequestStarted(int kind, int typeData) {
        //Empty
    }

    @Override
    public void asyncRequestTryAgain(int kind, int typeData, int requestLap) {
        //Empty
    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int kind, int typeData) {
        // Cleared first so that a pause after the reply has arrived does not make onResume send
        // the request again.
        requestTask = null;
        try{
            //Procesamos los resultados
            ResponseParser responseParser   = new ResponseParser(context);
            // Position 0 holds the Boolean success flag. Position 1 holds the payload on success
            // or the message to show on failure.
            ArrayList<Object> responseValues    = responseParser.parse(String.valueOf(response), 0, "Sin contenido");
            boolean success = (Boolean) responseValues.get(0);
            if(success){
                refreshNeeded = false;
                //Mostramos la información obtenida en pantalla
                if(typeData == 0){
                    //Actualizamos la información en BD
                    String jsonResponse = responseValues.get(1).toString();
                    // Only replies for origin 0 are saved, along with a fresh update time. This is
                    // what makes later views use the stored data instead of requesting again.
                    preferences.setLastFavoriteOrSeen(context, jsonResponse, 1);
                    preferences.setTimeUpdate(context, 2);
                    showResults(responseValues, typeData);
                }else{
                    showResults(responseValues, typeData);
                }
            }else {
                // A null rootView means no view was ever created, so no message is shown.
                if(rootView != null){
                    showSnackbar(responseValues.get(1).toString());
                }
            }
        }catch (Exception e){
            //Empty
        }
    }

    @Override
    public void asyncRequestWithError(String message, int kind, int typeData) {
        requestTask = null;
        try{
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }catch (Exception e){
            //Empty
        }
    }

    private void showResults(ArrayList<Object> responseValues, int typeData){
        try{
            if(pagerAdapter != null){
                pagerAdapter = null;
            }

            // Always built with data origin 1 and the reply text as data, whatever origin the
            // first pager used.
            pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), responseValues.get(1).toString(), typeData, 1);
            viewPager.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(preferences.getPrevOrigin(context));
        }catch (Exception e){
            //Empty
        }
    }

    private void showSnackbar(String message) {
        try{
            if(getActivity() != null){
                Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
            }
        }catch (Exception e){
            //Empty
        }
    }

    private void initViews(View rootView) {
        //ViewPager
        viewPager = rootView.findViewById(R.id.pager);
        // Keeps up to five pages on each side of the current one alive, so category pages are not
        // rebuilt while switching between them.
        viewPager.setOffscreenPageLimit(5);

        //Tablayout
        tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSmoothScrollingEnabled(true);

        //Large screen separator
        separatorLayout = rootView.findViewById(R.id.ll_separation);
        layoutHelper = new AdManager(context);
        // Margin type 3 is applied to the separator container. onResume applies it again when the
        // separation setting changes.
        layoutHelper.applyMargin(separatorLayout, 3, false);

        //Establecemos los códigos de colores
        colors.clear();
        for(int i = 1; i < 5; i ++){
            colors.add(preferences.getThemeColorByGroup(context, i, 6));
        }

        // Saved as a baseline so that onResume can tell whether the format for section 4 changed
        // while settings were open.
        listFormat = preferences.getFormatValue(context, 4);
        separation = preferences.getSeparationScreen(context);
    }

    private void applyStyle(int type, boolean initialCharge) {
        //Fondo
        LinearLayout background = rootView.findViewById(R.id.general_bg);
        // A saved colour is always applied. With -999999, type 0 leaves the colour set in the
        // layout, and only type 1 sets the default.
        if(colors.get(0) != -999999) {
            background.setBackgroundColor(colors.get(0));
        } else {
            if(type == 1 && colors.get(0) == -999999){
                background.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            }
        }

        //Pestañas
        if(colors.get(2) != -999999) {
            tabLayout.setBackgroundColor(colors.get(2));
        } else {
            if(type == 1 && colors.get(2) == -999999){
                tabLayout.setBackgroundColor(getResources().getColor(R.color.colorPurpleHeart));
            }
        }
    }
}
