package app.anime.detail;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.SettingsActivity;
import aplicaciones.paleta.legiondorama.adapters.EmissionAdapter;
import aplicaciones.paleta.legiondorama.models.AnimeSuggestion;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.DateUtils;
import app.ads.NetworkUtils;
import app.ads.ResponseParser;
import lib.analytics.Analytics;
import app.net.request.ApiRequestTask;
import app.net.request.AsyncRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class EmissionFragment extends Fragment implements
        View.OnClickListener, EmissionAdapter.OnProgramClickListener, TextView.OnEditorActionListener,
        ApiRequestTask.RequestCallback, AsyncRequest.AsyncRequestListener {

    private View rootView;

    private Context context;
    private AppPrefs preferences;
    private ApiRequestTask requestTask;
    private AdManager layoutHelper;
    private ResponseParser responseParser;
    private RecyclerView recyclerView;
    private EmissionAdapter adapter;
    private RecyclerView.LayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private GifImageView loadingGif;
    private NetworkUtils internetChecker;
    private FloatingActionButton fab;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private EditText searchEditText;
    private String query;
    private AsyncRequest emissionTask;

    private boolean settingsChanged = false;
    private ArrayList<Integer> columnColors = new ArrayList<>();
    private int columnCount  = 0;
    private int separation = 0;

    //overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so the query, running tasks and stored
        // colors outlive each recreation of the view.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_and_paint, menu);

        //Finds the Search in the menu
        final MenuItem searchItem = menu.findItem(R.id.search);
        searchMenuItem = menu.findItem(R.id.search);

        // Any failure while configuring the search view is swallowed, so the rest of the menu
        // still works.
        try{
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) searchMenuItem.getActionView();

            //Modifies the SearchView
            searchEditText = searchView.findViewById(R.id.search_src_text);
            searchEditText.setOnEditorActionListener(this);

            //Show detailed search
            if(searchManager != null){
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }

            //Configures the SearchView
            searchView.setIconifiedByDefault(false);

            searchView.setOnSearchClickListener(view -> {
                if(query != null){
                    if(!TextUtils.isEmpty(query)){
                        searchView.setIconified(true);
                        searchEditText.setText(query);
                    }
                }
            });

            searchView.setOnSearchClickListener(v -> setMenuItemsVisible(menu, searchMenuItem, false));
            searchView.setOnCloseListener(() -> {
                setMenuItemsVisible(menu, searchMenuItem, true);
                return false;
            });

            //Hides or shows the other items from the menu
            searchItem.setOnActionExpandListener(
                    new MenuItem.OnActionExpandListener(){
                        // Returning true lets the action view expand or collapse; false would
                        // block it.
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            setMenuItemsVisible(menu, searchMenuItem, false);
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            setMenuItemsVisible(menu, searchMenuItem, true);
                            return true;
                        }
                    }
            );

        }catch (Exception e){
            //Empty
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView    = inflater.inflate(R.layout.fragment_emission, container, false);
        context     = getContext();

        preferences         = new AppPrefs();
        responseParser      = new ResponseParser(context);
        // Tasks of the previous view are not started again in onResume: this view loads its own
        // list below.
        requestTask         = null;
        emissionTask        = null;

        // initViews needs the context and preferences set above. It must also run before
        // applyStyle, which reads the colors and format it loads.
        initViews(rootView);
        setListeners();

        internetChecker = new NetworkUtils();

        applyStyle(0, true);

        DateUtils dateUtils = new DateUtils(context);
        boolean hasEmissionInfo = !TextUtils.isEmpty(preferences.getLastEmission(context));

        // The cached schedule is used instead of the network when returning to this screen (return
        // state 1) or during night hours, provided a cached response exists. The previous search
        // is restored so the cached list is filtered the same way.
        if((preferences.getReturnState(context) == 1 && hasEmissionInfo)
                || (hasEmissionInfo && dateUtils.isNightHours())){
            query = preferences.getPrevSearchEmission(context);
            startEmissionTask(0);
        }else{
            // A fresh load clears the saved search so a later return does not reapply an old
            // query. Without a connection the cached data is shown instead.
            if(internetChecker.isNetworkConnected(context)){
                preferences.setPrevSearchEmission(context, ""); //Limpiamos la query del último valor
                setLoading(1);
                loadPrograms(0);
            }else{
                preferences.setPrevSearchEmission(context, ""); //Limpiamos la query del último valor
                startEmissionTask(0);
                Toast.makeText(context, R.string.msg_has_not_internet, Toast.LENGTH_LONG).show();
            }
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fab:
                // The button rebuilds the layout from the current format and reloads from the
                // server with the query cleared.
                applyStyle(0, true);
                refresh(0);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset on every selection, so onResume re-reads settings only after the paint item opened
        // the settings screen.
        settingsChanged = false;

        switch (item.getItemId()) {
            case R.id.paint:
                settingsChanged = true;
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("section", 3);
                getActivity().startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // A task cancelled at pause or stop before its result came is started again.
        if(requestTask != null && requestTask.isCancelled()){
            loadPrograms(0);
        }else if(emissionTask != null && emissionTask.isCancelled()){
            startEmissionTask(0);
        }

        if(settingsChanged){
            boolean hasChanges              = false;
            boolean needRefreshContent      = false;
            boolean formatChanged;
            int column                      = 0;

            // Slots 1 to 4 map to list indices 0 to 3. Slots 1 and 3 are the background and button
            // colors that applyStyle paints, so they only need a restyle. Slots 2 and 4 feed the
            // adapter, so the list content must be redrawn.
            for(int i = 1; i < 5; i ++){
                column++;
                if(columnColors.get(column - 1) != preferences.getThemeColorByGroup(context, i, 3)){
                    columnColors.set(column - 1, preferences.getThemeColorByGroup(context, i, 3));
                    if(column == 1 || column == 3){
                        hasChanges = true;
                    }
                    if(column == 2 || column == 4){
                        needRefreshContent = true;
                    }
                }
            }

            //Verifica si hay cambios en formato de listado a cuanticular
            if(columnCount != preferences.getFormatValue(context, 3)){
                formatChanged       = true;
                hasChanges          = true;
                needRefreshContent  = true;
            }else{
                formatChanged       = false;
            }

            //Verifica cambios en pantalla dividida o completa
            if(separation != preferences.getSeparationScreen(context)){
                separation = preferences.getSeparationScreen(context);
                layoutHelper.applyMargin(recyclerView, 1, false);
            }

            if(hasChanges){
                applyStyle(1, formatChanged);
            }

            if(needRefreshContent){
                // A new format swaps the layout manager in applyStyle, so the list is rebuilt by
                // reloading the stored data. Otherwise recoloring the existing adapter is enough.
                if(formatChanged){
                    startEmissionTask(0);
                }else if(adapter != null){
                    adapter.updateColors();
                    adapter.notifyDataSetChanged();
                }
            }

            settingsChanged = false;
        }

        super.onResume();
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
    public void onDestroy() {
        super.onDestroy();
        cancelTasks();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // IME_NULL also covers the Enter key of a hardware keyboard.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_NULL) {
            query = searchEditText.getText().toString().trim();
            // Type 1 keeps the typed query. loadPrograms then filters through the emission task
            // rather than the network request.
            refresh(1);
            searchMenuItem.collapseActionView(); //Esconde el ActionView una vez se esta buscando el elemento
            handled = true;
        }

        return handled;
    }

    @Override
    public void onProgramClick(final EmissionAdapter.ProgramViewHolder holder, final AnimeSuggestion animeSuggestion, final int position) {
        Analytics.track();

        preferences.setPage(context, 98);

        //Shared preferences
        //Hacemos que aun no se pueda fan la imagen
        preferences.setCanFanImg(context, false);

        //Enviamos el origen de la página
        preferences.setPrevPage(context, 2);
        preferences.setPrevOrigin(context, -1);

        //Enviamos el id de la página seleccionada
        preferences.setLastId(context, animeSuggestion.getId());

        //Guardamos la informacion del término de búsqueda y la posición
        preferences.setPrevSearchEmission(context, query);
        // onCreateView reads the query back on return, and showResults with origin 0 scrolls back
        // to this position.
        preferences.setPrevPositionEmission(context, position);

        //Bundle
        DetailsFragment detailsFragment = new DetailsFragment();
        Bundle bundle                   = new Bundle();
        bundle.putInt("id", animeSuggestion.getId());
        detailsFragment.setArguments(bundle);

        //Cambiamos de pagina
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, detailsFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onLoadingStarted() {
        setLoading(1);
    }

    @Override
    public void showResults(ArrayList<Object> data, int kind, int mode, int origin) {
        emissionTask = null;
        // Only kind 2 with at least one item is shown. An empty list or any other kind falls
        // through to the not-found message.
        if(kind == 2 && data.size() > 0){
            final ArrayList<AnimeSuggestion> programList = new ArrayList<AnimeSuggestion>(data.size());
            for(Object o : data) programList.add(o != null ? (AnimeSuggestion) o : null);

            int prevPosition = 0;
            // Only origin 0 reuses the saved scroll position; any other origin starts at the first
            // item.
            if(origin == 0){
                prevPosition = preferences.getPrevPositionEmission(context); //Vemos si se cargo un valor anterior
            }

            adapter = new EmissionAdapter(this, context, programList);
            // The list scrolls to the saved position only if it does not exceed the list size;
            // otherwise it stays at the top. The grid manager is used only when the format is
            // above 2, the same threshold applyStyle uses to attach it.
            recyclerView.setAdapter(adapter);

            //Empezamos la lista desde la posición guardada, pero si no existe la posción solo se empieza desde cero
            if(prevPosition <= programList.size()){
                //Verifica si se estan cargando en forma de gridView o listView
                //De acuerdo a ello se hace la aproximación
                if(columnCount > 2){
                    //Si se esta usando el Grid Layout
                    gridLayoutManager.scrollToPosition(prevPosition);
                }else{
                    //Si se esta usando un Linear Layout
                    linearLayoutManager.scrollToPosition(prevPosition);
                }
            }

        }else{
            //Mostramos un mensaje de que no se encontraron resultados
            showNotFound();
        }
        setLoading(0);
    }

    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {
        //Empty
    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int requestType) {
        Toast.makeText(context, R.string.msg_first_error_network, Toast.LENGTH_LONG).show();
    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int requestKind, int typeData) {
        requestTask = null;
        setLoading(0);
        // Index 0 of the parsed result is read as a Boolean success flag. On failure, index 1 is
        // shown as the message.
        final ArrayList<Object> responseValues = responseParser.parse(String.valueOf(response), 1, "De momento no hay en emisión.");
        if((Boolean) responseValues.get(0)){
            //Sí todo marcho bien
            preferences.setLastEmission(context, String.valueOf(response));
            // The raw response was cached just above, so type 1 renders from it. Later offline or
            // night loads reuse the same copy.
            startEmissionTask(1);
        }else{
            //Hubo problemas, mostramos una advertencia
            if(rootView != null){
                Snackbar.make(getActivity().findViewById(android.R.id.content), responseValues.get(1).toString(), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void asyncRequestWithError(String message, int requestKind, int typeData) {
        requestTask = null;
        setLoading(0);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        // A failed request falls back to whatever schedule is cached.
        startEmissionTask(0);
    }


    //Personal methods
    private void initViews(View rootView) {
        //Floating action button
        fab = rootView.findViewById(R.id.fab);

        //Results uploading
        loadingGif = rootView.findViewById(R.id.giv);
        recyclerView = rootView.findViewById(R.id.reciclador);

        //Large screen separator
        layoutHelper = new AdManager(context);
        layoutHelper.applyMargin(recyclerView, 1, false);

        //Establecemos los códigos de colores
        columnColors.clear();
        for(int i = 1; i < 5; i ++){
            // Four colors go in here, indices 0 to 3, which onResume and applyStyle index
            // directly.
            columnColors.add(preferences.getThemeColorByGroup(context, i, 3));
        }

        //Formato de la columna
        columnCount = preferences.getFormatValue(context, 3);

        //Pantalla completa
        separation = preferences.getSeparationScreen(context);

    }

    private void loadPrograms(int typeData){
        //Iniciamos la información
        preferences.setPrevPositionEmission(context, 0); //Establecemos la posición inicial a 0
        // Type 0 goes to the server; any other type filters the cached data through the emission
        // task.
        if(typeData == 0){
            preferences.setCanFanImg(context, false);
            // The query is the only parameter. A null query becomes a single null element.
            ArrayList<String> params = new ArrayList<>(Collections.singletonList(query));
            requestTask = new ApiRequestTask(EmissionFragment.this, context, 10, 2, typeData, params);
            requestTask.execute();

        }else{
            startEmissionTask(0);
        }
    }

    private void showNotFound(){
        try{
            if(getActivity() != null){
                Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.coincidences_not_found, Snackbar.LENGTH_LONG).show();
            }
        }catch (Exception e){
            //Empty
        }
    }

    /**
     * 0 hides the loading animation and shows the button; any other value does the reverse.
     */
    private void setLoading(int status){
        if(status == 0){
            loadingGif.setVisibility(View.INVISIBLE);
            fab.show();
        }else{
            loadingGif.setVisibility(View.VISIBLE);
            fab.hide();
        }
    }

    private void startEmissionTask(int typeData){
        //Inicializamos la tarea
        emissionTask = new AsyncRequest(this, context, 2, 0, typeData, this.query);
        emissionTask.execute();
    }

    /**
     * Called from onPause, onStop and onDestroy, so it must tolerate null tasks and repeated
     * cancels. Any exception is swallowed.
     */
    private void cancelTasks(){
        //Cancela las tareas en curso
        try{
            if(requestTask != null){
                requestTask.cancel(true);
            }

            if(emissionTask != null){
                emissionTask.cancel(true);
            }
        }catch (Exception e){
            //Empty
        }
    }

    //Hides all other menu items while the SearchView is expand
    private void setMenuItemsVisible(Menu menu, MenuItem exception, boolean visible) {
        // The excepted item is never toggled, so search stays reachable while the others are
        // hidden.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != exception) item.setVisible(visible);
        }
    }

    private void setListeners() {
        recyclerView.setOnClickListener(this);
        fab.setOnClickListener(this);
    }

    private void applyStyle(int type, boolean modifyList) {
        //El type 1 restablece los colores predeterminados que no estén definidos
        //Inicializamos las propiedades del listado
        if(modifyList){
            recyclerView.setHasFixedSize(true);
            linearLayoutManager = new LinearLayoutManager(context);

            //Verificamos si se va a cargar en modo listado o en modo GridList
            //El gridList se debe usar si el formato es mayor a 2
            columnCount  = preferences.getFormatValue(context, 3);
            // Format 3 gives 2 columns and any format above 3 gives 3. Formats 1 and 2 use the
            // linear layout instead.
            if(columnCount > 2){
                //Con formato 3 se usan 2 columnas, de lo contrario 3
                int spanCount = (columnCount == 3) ? 2 : 3;
                gridLayoutManager = new GridLayoutManager(context, spanCount, GridLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(gridLayoutManager);
            }else{
                recyclerView.setLayoutManager(linearLayoutManager);
            }

            recyclerView.setNestedScrollingEnabled(false);
        }

        //Fondo
        LinearLayout background = rootView.findViewById(R.id.general_bg);
        // -999999 marks a color that was never set. On the first pass (type 0) the layout's own
        // color is kept. On a restyle (type 1) the default resource is applied so the previous
        // color does not linger.
        if(columnColors.get(0) != -999999) {
            background.setBackgroundColor(columnColors.get(0));
        } else {
            if(type == 1 && columnColors.get(0) == -999999){
                background.setBackgroundColor(getResources().getColor(R.color.colorPeriwinkleGray));
            }
        }

        //Background del botón
        if(columnColors.get(2) != -999999) {
            fab.setBackgroundTintList(ColorStateList.valueOf(columnColors.get(2)));
        } else {
            if(type == 1 && columnColors.get(2) == -999999){
                fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
            }
        }
    }

    private void refresh(int typeData) {
        //Esta función vuelve a cargar los datos
        //Si type data es 0 quiere decir que todo proviene del request task
        //De lo contrario, proviene del synctask
        if(typeData == 0){
            // Type 0 is a full reload, so the search term is dropped.
            query = ""; //No hay query de búsqueda
        }

        if(adapter != null){
            //Se elimina los resultados mostrados anteriormente
            adapter.clearItems();
        }

        Analytics.track();

        // When offline, the cached data is shown and the loading animation is hidden immediately.
        if(internetChecker.isNetworkConnected(context)){
            setLoading(1);
            loadPrograms(typeData);
        }else{
            setLoading(0);
            startEmissionTask(0);
            Toast.makeText(context, R.string.msg_has_not_internet, Toast.LENGTH_LONG).show();
        }
    }
}
