/*
 * Runs the main screen as a drawer-driven shell that swaps fragments into one content frame,
 * paints the toolbar and drawer header from stored theme colors, and shows the session and ads
 * state. onCreate builds the helpers, binds views, styles the toolbar, wires the drawer, and then
 * routes any intent extras to a player or details fragment. showSection and selectSection store a
 * page code in AppPrefs, and onBackPressed reads that code together with prevPage and prevOrigin
 * to pick where to return or whether to exit. Choices made in AppDialogs come back through
 * onActionReceived, which toggles the theme, resumes the last video or opens a random opening.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;

import app.screens.ContactFragment;
import app.screens.DefaultFragment;
import app.screens.MyVideosFragment;
import app.screens.NewsFragment;
import app.screens.PrivacyFragment;
import app.anime.detail.DetailsFragment;
import app.anime.detail.DirectoryFragment;
import app.anime.detail.EmissionFragment;
import app.anime.detail.EpisodePlayerFragment;
import app.anime.detail.FavoriteFragment;
import app.anime.detail.NotificationsFragment;
import app.anime.detail.RecentsFragment;
import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.DateUtils;
import app.ads.ResponseParser;
import app.ads.StorageInfo;

import app.core.shared.dialogs.AppDialogs;
import app.core.shared.listeners.ActionListener;

import lib.analytics.Analytics;

import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.framework.CastButtonFactory;

import java.util.ArrayList;

/**
 * Serves three listener roles: drawer item selection, clicks on the three header icons, and
 * ActionListener callbacks from the dialogs built in onCreate.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, ActionListener {

    static {
        //Usar vectores en vez de pngs en todos los dispositivos
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Holds page codes, theme flags and session data. onNavigationItemSelected and selectSection
     * replace it with a fresh AppPrefs, and every call still passes context, so the values read
     * are the same.
     */
    private AppPrefs preferences;
    /**
     * Set at field initialisation to the activity itself, so it can be used before onCreate runs;
     * every preferences call takes it.
     */
    private Context context = this;
    private ResponseParser uiHelper;
    private DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * Text shown in the toolbar and the collapsing title. selectSection and setTitleText set it,
     * onSaveInstanceState stores it, and onCreate restores it.
     */
    private CharSequence title;
    public Toolbar toolbar;
    public ImageView parallaxImage;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    public ActionBar actionBar;
    /**
     * Computed by selectSection as "the stored page differs from the one selected".
     * finishNavigation replaces the fragment only when this and its own hasFragment argument are
     * both true, so tapping the current drawer item again does not reload it.
     */
    private boolean replaceFragment = true;
    private AdManager adsManager;
    private StorageInfo startupHelper;
    /**
     * Last-video record from getLastVideoInfo: index 0 is shown in the prompt, 1 is the episode
     * id, 2 the anime id, and 3 equal to 1 marks it as seen. It stays null until
     * handleIntentExtras or showSection(100) loads it.
     */
    private ArrayList<String> lastWatched;
    private AppDialogs dialogs;
    /**
     * Three entries in fixed order, background, text and icons, filled from theme groups 1 to 3 in
     * bindViews. The value -999999 means no custom color was chosen.
     */
    private ArrayList<Integer> headerColors = new ArrayList<>();
    /**
     * Colors last applied to the bars, so applyColors restyles only when the stored values differ
     * from these or when it is forced.
     */
    private int primaryColor, accentColor;
    /**
     * Time of the last back press on a root page. It is static, so it outlives a single instance
     * of the activity within the process.
     */
    private static long lastBackPressTime;
    private DateUtils deviceHelper;

    /* Manejar acciones extra recibidas en el intent */
    public void handleIntentExtras(final Bundle savedInstanceState) {
        // Set once an intent destination has been handled, so the last-video prompt below is not
        // shown on top of it.
        boolean omittable = false;
        // Read before the intent branches; only the no-extra branch uses it.
        int page = preferences.getPage(context);

        //Verificar si el intent indica a dónde ir
        if (!TextUtils.isEmpty(getIntent().getStringExtra("goTo"))) {
            String goTo = getIntent().getStringExtra("goTo");
            // Consumed here: DetailsFragment calls this again, and the extra would reopen it forever.
            getIntent().removeExtra("goTo");
            // Both branches read their ids with a default of 0 when the extras are absent.
            if (goTo.equals("video")) {
                // Stores page 96 with prevPage 0, so a back press from the player takes the page
                // >= 95 path in onBackPressed and calls showSection(0).
                preferences.setPage(context, 96);
                preferences.setPrevPage(context, 0);
                Analytics.reset();
                try {
                    Bundle bundle;
                    Fragment fragment = new EpisodePlayerFragment();
                    bundle = new Bundle();
                    bundle.putInt("id", getIntent().getIntExtra("id_ep", 0));
                    bundle.putInt("anime_id", getIntent().getIntExtra("id_anime", 0));
                    if (getIntent().hasExtra("prev_player")) {
                        bundle.putString("prev_player", getIntent().getStringExtra("prev_player"));
                    }
                    bundle.putBoolean("seen", false);
                    fragment.setArguments(bundle);
                    // FragmentTransaction.commit throws IllegalStateException once state has been
                    // saved. The catch keeps startup going and leaves the frame unchanged.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment).commit();
                } catch (Exception ie) {

                }
                omittable = true;
            } else if (goTo.equals("synopsis")) {
                Analytics.reset();
                AppPrefs synopsisPreferences = new AppPrefs();
                // With page 97, prevPage 1 and prevOrigin -1, onBackPressed calls
                // showSection(prevPage) = showSection(1), which returns to DirectoryFragment.
                synopsisPreferences.setPage(context, 97);
                synopsisPreferences.setPrevPage(context, 1);
                synopsisPreferences.setPrevOrigin(context, -1);
                try {
                    Fragment fragment = new DetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", getIntent().getIntExtra("id_anime", 0));
                    fragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment).commit();
                } catch (Exception ie) {

                }
                omittable = true;
            }
        } else {

            // Loads RecentsFragment only for the stored page -99 on a fresh start; on recreation
            // the fragment manager restores the previous fragment by itself.
            if (page == -99) {
                if (savedInstanceState == null) {
                    final Fragment fragment = new RecentsFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                }
            }
        }

        if (!omittable) {
            //Si se quiere dirigir directamente al video
            lastWatched = preferences.getLastVideoInfo(context);
            if (preferences.isGoToLastVideo(context)) {
                // Index 1 holds the saved episode id. Zero means there is nothing to resume, so
                // the prompt is skipped even when the option is on.
                if (Integer.parseInt(lastWatched.get(1)) != 0) {
                    dialogs.showLastVideoPrompt(lastWatched.get(0));
                }
            }
        }
    }

    //Método para pintar el drawermenu
    private void applyHeaderColors(boolean sideMenuChanged) {
        // Uses headerColors in order: index 0 for the background, 1 for the text and 2 for the
        // icons. A custom color is always applied; the defaults are applied only when
        // sideMenuChanged is true, so the call from bindViews, which passes false, leaves the
        // layout's own look where no custom color exists. The whole body sits in one try, so any
        // failed lookup or cast stops the remaining steps quietly.
        try {
            View header = navigationView.getHeaderView(0);
            TextView tvUserMail = header.findViewById(R.id.tvUserMail);
            TextView tvAccountMode = header.findViewById(R.id.tvAccountMode);
            ImageView iv_settings = header.findViewById(R.id.iv_settings);
            ImageView iv_change_theme = header.findViewById(R.id.iv_change_theme);
            ImageView iv_help = header.findViewById(R.id.iv_help);
            //Aplicar color al fondo del header y del navigationView
            if (headerColors.get(0) != -999999) {
                this.navigationView.setBackgroundColor(headerColors.get(0));
                header.setBackgroundColor(headerColors.get(0));
            } else {
                //Si no se tiene ya definido un background, la primera vez
                if (sideMenuChanged && headerColors.get(0) == -999999) {
                    this.navigationView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                    header.setBackground(getResources().getDrawable(R.drawable.side_nav_bar));
                }
            }
            //Aplicar color al texto
            if (headerColors.get(1) != -999999) {
                tvUserMail.setTextColor(headerColors.get(1));
                tvAccountMode.setTextColor(headerColors.get(1));
                this.navigationView.setItemTextColor(ColorStateList.valueOf(headerColors.get(1)));
            } else {
                //Si no se tiene ya definido un background, la primera vez
                if (sideMenuChanged && headerColors.get(1) == -999999) {
                    this.navigationView.setItemTextColor(ColorStateList.valueOf(getResources().getColor(R.color.colorBlack)));
                    tvUserMail.setTextColor(getResources().getColor(R.color.colorWhite));
                    tvAccountMode.setTextColor(getResources().getColor(R.color.colorWhite));
                }
            }
            //Aplicar color a iconos
            if (headerColors.get(2) != -999999) {
                // SRC_ATOP paints the color over the icon's opaque pixels and keeps its alpha, so
                // the glyph shape stays intact.
                PorterDuffColorFilter cf = new PorterDuffColorFilter(headerColors.get(2), PorterDuff.Mode.SRC_ATOP);
                iv_settings.setColorFilter(cf);
                iv_change_theme.setColorFilter(cf);
                iv_help.setColorFilter(cf);
                this.navigationView.setItemIconTintList(ColorStateList.valueOf(headerColors.get(2)));
                // round_bg must be set before it is read back below, because the stroke is drawn
                // on that drawable's inner layer.
                iv_settings.setBackground(getResources().getDrawable(R.drawable.round_bg));
                iv_change_theme.setBackground(getResources().getDrawable(R.drawable.round_bg));
                iv_help.setBackground(getResources().getDrawable(R.drawable.round_bg));

                // The stroke width is 1 dp, converted to pixels by uiHelper.dpToPx, and the same
                // value is used for all three icons.
                int dpInPx = uiHelper.dpToPx(1);
                // getCurrent returns the active child of a state or level drawable. The casts
                // require round_bg to resolve to a LayerDrawable whose R.id.inner layer is a
                // GradientDrawable; otherwise the catch ends the method.
                LayerDrawable bgIcon = (LayerDrawable) iv_help.getBackground().getCurrent();
                GradientDrawable innerShape = (GradientDrawable) bgIcon.findDrawableByLayerId(R.id.inner);
                innerShape.setStroke(dpInPx, headerColors.get(2));

                bgIcon = (LayerDrawable) iv_change_theme.getBackground().getCurrent();
                innerShape = (GradientDrawable) bgIcon.findDrawableByLayerId(R.id.inner);
                innerShape.setStroke(dpInPx, headerColors.get(2));

                bgIcon = (LayerDrawable) iv_settings.getBackground().getCurrent();
                innerShape = (GradientDrawable) bgIcon.findDrawableByLayerId(R.id.inner);
                innerShape.setStroke(dpInPx, headerColors.get(2));

            } else {
                //Si no se tiene ya definido un background, la primera vez
                if ((sideMenuChanged && headerColors.get(2) == -999999)) {
                    // Defaults when sideMenuChanged is true: gray600 for the menu icons, white for
                    // the header icons.
                    this.navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray600)));
                    PorterDuffColorFilter cf = new PorterDuffColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
                    iv_settings.setColorFilter(cf);
                    iv_change_theme.setColorFilter(cf);
                    iv_help.setColorFilter(cf);
                    iv_settings.setBackground(getResources().getDrawable(R.drawable.round_bg));
                    iv_change_theme.setBackground(getResources().getDrawable(R.drawable.round_bg));
                    iv_help.setBackground(getResources().getDrawable(R.drawable.round_bg));
                }
            }
        } catch (Exception ex) {

        }
    }


    //Método para cambiar el tema normal o pro
    private void changeTheme(int action) {
        // action 0 is the manual toggle confirmed in the dialog; it always flips the theme and
        // resets to home. action 1 forces dark and action 2 forces light; both need a valid
        // license and do nothing if the theme already matches.
        ImageView iv_change_theme = navigationView.getHeaderView(0).findViewById(R.id.iv_change_theme);
        if (action == 0) {
            // Cambio manual de tema
            Toast.makeText(context, "Cambiando tema", Toast.LENGTH_LONG).show();
            if (!preferences.isThemeDark(context)) {
                preferences.setThemeDark(context, true);
                iv_change_theme.setImageResource(R.drawable.ic_sun);
            } else {
                preferences.setThemeDark(context, false);
                iv_change_theme.setImageResource(R.drawable.ic_moon);
            }
            // true forces applyColors to restyle the bars and header even when the cached colors
            // equal the stored ones.
            applyColors(true);
            // After a manual toggle the content resets to RecentsFragment with page and prevPage
            // 0, so the next back press takes the double-press exit path.
            final Fragment fragment = new RecentsFragment();
            this.replaceFragment = true;
            this.title = getResources().getString(R.string.app_comercial_name);
            collapseToolbar();
            preferences.setPage(context, 0);
            preferences.setPrevPage(context, 0);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        } else {
            if (!adsManager.hasValidLicense()) {
                return;
            }
            boolean isDark = action == 1;
            // Sun for dark and moon for light, the same mapping bindViews uses at startup.
            int img = action == 1 ? R.drawable.ic_sun : R.drawable.ic_moon;
            // Example: at late hours applyAutoTheme passes 1; if the theme is already dark,
            // neither branch matches, so each drawer selection calling applyAutoTheme neither
            // toasts nor repaints again.
            if ((preferences.isThemeDark(context) && action == 2)
                    || (!preferences.isThemeDark(context) && action == 1)) {
                preferences.setThemeDark(context, isDark);
                iv_change_theme.setImageResource(img);
                Toast.makeText(context, "Cambiando tema PRO AUTOMATICO", Toast.LENGTH_LONG).show();
                applyColors(true);
            }
        }
    }

    private void showSection(int option) {
        // pPage is the page being left. Analytics is reset only when leaving a page other than 95,
        // 97 or 98.
        int pPage = preferences.getPage(context);
        if (pPage != 97 && pPage != 98 && preferences.getPage(context) != 95) {
            Analytics.reset();
            Analytics.flush();
        }
        preferences.setReturnState(context, 1);
        Analytics.cancelAll("imageRequestTag");
        preferences.setPage(context, option);
        preferences.setCanFanImg(context, false);
        // Records where back should go: 97 maps to 1, 98 to 2, 95 to 3, and anything else to 0.
        // Example: showSection(98) stores prevPage 2, and a back press there calls showSection(2),
        // unless prevOrigin > -1 sends it to 3.
        if (option == 97) {
            preferences.setPrevPage(context, 1);
        } else if (option == 98) {
            preferences.setPrevPage(context, 2);
        } else if (option == 95) {
            preferences.setPrevPage(context, 3);
        } else {
            preferences.setPrevPage(context, 0);
        }
        Fragment fragment;
        // Cases 0, 2, 3 and default clear the search filters before loading; case 1 keeps them for
        // the directory.
        switch (option) {
            case 0:
                preferences.clearSearchFilters(context);
                fragment = new RecentsFragment();
                collapseToolbar();
                break;
            case 1:
                fragment = new DirectoryFragment();
                collapseToolbar();
                break;
            case 2:
                preferences.clearSearchFilters(context);
                fragment = new EmissionFragment();
                collapseToolbar();
                break;
            case 3:
                preferences.clearSearchFilters(context);
                fragment = new FavoriteFragment();
                collapseToolbar();
                break;
            case 95:
            case 97:
            case 98:
                fragment = new DetailsFragment();
                expandToolbar();
                break;
            // Builds the player from the last-video record, the same way onActionReceived does,
            // and returns before the shared commit at the end.
            case 100:
                lastWatched = preferences.getLastVideoInfo(context);
                Analytics.reset();
                Bundle bundle;
                Fragment playerFragment = new EpisodePlayerFragment();
                bundle = new Bundle();
                bundle.putBoolean("resume_content", true);
                bundle.putInt("id", Integer.parseInt(lastWatched.get(1)));
                bundle.putInt("anime_id", Integer.parseInt(lastWatched.get(2)));
                if (Integer.parseInt(lastWatched.get(3)) == 1) {
                    bundle.putBoolean("seen", true);
                } else {
                    bundle.putBoolean("seen", false);
                }
                playerFragment.setArguments(bundle);
                try {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, playerFragment)
                            .addToBackStack(null)
                            .commit();
                } catch (Exception ie) {

                }
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, playerFragment).commit();
                // selectSection(100) falls into its >= 97 title branch unless nav_options has more
                // than 100 entries.
                selectSection(option);
                refreshNavHeader();
                return;
            default:
                preferences.clearSearchFilters(context);
                fragment = new RecentsFragment();
                collapseToolbar();
                break;
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        selectSection(option);
        refreshNavHeader();
    }

    private void applyAutoTheme() {
        // Runs only with a valid license and the automatic theme option on: isLateHours picks dark
        // (1), otherwise light (2). It is called from onCreate and on every drawer selection.
        if (adsManager.hasValidLicense() && preferences.isAutomaticTheme(context)) {
            if (deviceHelper.isLateHours()) {
                changeTheme(1);
            } else {
                changeTheme(2);
            }
        }
    }

    private void setupDrawer() {
        AppBarLayout.Behavior behavior;
        // The behavior is null when the layout gives the app bar none, and then the animation is
        // skipped.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null) {
            ValueAnimator valueAnimator;
            valueAnimator = ValueAnimator.ofInt();
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            // Each frame moves the app bar and requests layout so the new offset is drawn. Over
            // 400 ms the values decelerate from 0 to -900 px, which slides the bar upward.
            valueAnimator.addUpdateListener(animator -> {
                behavior.setTopAndBottomOffset((Integer) animator.getAnimatedValue());
                appBar.requestLayout();
            });
            valueAnimator.setIntValues(0,-900);
            valueAnimator.setDuration(400);
            valueAnimator.start();
        }

        // Pins the toolbar at its compact height before the drawer toggle is attached.
        collapseToolbar();
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState matches the hamburger icon to the drawer's current open or closed state.
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
    }

    private void openRandomOpening() {
        // Starts ProVideoActivity with a fixed set of extras that it reads, then asks adsManager
        // for interstitial 3.
        Intent i = new Intent(this, ProVideoActivity.class);
        i.putExtra("video_url", "https://openings.moe");
        i.putExtra("type_video","2");
        i.putExtra("anime","openings");
        i.putExtra("episode","random");
        i.putExtra("player","RANDOM");
        i.putExtra("operation",2);
        startActivity(i);
        adsManager.showInterstitial(3);
    }

    private void setupToolbar() {
        // Must run after bindViews, which sets toolbar, collapsingToolbar and appBar, and after
        // uiHelper exists.
        AppPrefs mainPreferences = new AppPrefs(this);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        uiHelper.styleActionBar(this, actionBar);
        int localContentScrim = mainPreferences.getThemeColor(0);
        collapsingToolbar.setContentScrimColor(localContentScrim);
        uiHelper.styleToolbar(toolbar, -1);
        // The cast requires styleToolbar to leave a ColorDrawable background. primaryColor is read
        // from what is shown, and applyColors later compares the stored theme color against it.
        this.primaryColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        this.accentColor = new AppPrefs(this).getThemeColor(1);
        appBar.setBackground(new ColorDrawable(localContentScrim));
    }

    private void bindViews() {
        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.navigationView = findViewById(R.id.nav_view);
        this.toolbar = findViewById(R.id.toolbar);
        this.parallaxImage = findViewById(R.id.ivParallax);
        this.appBar = findViewById(R.id.appbar);
        this.collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        //Guardar las colores guardados para el tema (De cada switch Array position)
        for (int i = 1; i <= 3; i++) {
            // i runs from 1 to 3, so entries 0 to 2 hold groups 1 to 3. applyHeaderColors and
            // applyColors rely on this order.
            this.headerColors.add(preferences.getThemeColorByGroup(this, i, 7));
        }

        ImageView iv_change_theme = navigationView.getHeaderView(0).findViewById(R.id.iv_change_theme);
        if (preferences.isThemeDark(context)) {
            iv_change_theme.setImageResource(R.drawable.ic_sun);
        } else {
            iv_change_theme.setImageResource(R.drawable.ic_moon);
        }

        // false applies only the custom colors and leaves the other parts in their layout styling.
        applyHeaderColors(false);
    }

    //Método para actualizar el UI del menu drawer
    private void refreshNavHeader() {
        try {
            // Index 0 is the login type, where 0 means no session, and index 2 is the text shown
            // under the header.
            ArrayList<String> sessionData = preferences.getSessionInfo(context);
            if (this.navigationView != null) {
                Menu nav_Menu = navigationView.getMenu();
                MenuItem itemSession = nav_Menu.findItem(R.id.nav_session);
                MenuItem itemSend = nav_Menu.findItem(R.id.nav_send);
                View headerView = navigationView.getHeaderView(0);
                TextView tvUserMail = headerView.findViewById(R.id.tvUserMail);
                TextView tvAccountMode = headerView.findViewById(R.id.tvAccountMode);
                ImageView iv_settings = headerView.findViewById(R.id.iv_settings);
                ImageView iv_change_theme = headerView.findViewById(R.id.iv_change_theme);
                ImageView iv_help = headerView.findViewById(R.id.iv_help);
                // setOnClickListener replaces any earlier listener, so repeated refreshes do not
                // stack handlers.
                iv_settings.setOnClickListener(this);
                iv_change_theme.setOnClickListener(this);
                iv_help.setOnClickListener(this);
                // The title and account text are reset first, so after a logout the pro label and
                // support title go back to their defaults.
                itemSend.setTitle(getString(R.string.option_recommendations));
                tvAccountMode.setText("");

                if (Integer.parseInt(sessionData.get(0)) != 0) {
                    tvUserMail.setText(sessionData.get(2));
                    itemSession.setTitle(getString(R.string.close_session));

                    //Mostrar mensaje si el usuario es pro
                    if (adsManager.hasValidLicense()) {
                        tvAccountMode.setVisibility(View.VISIBLE);
                        tvAccountMode.setText(" " + getResources().getString(R.string.pro));
                        itemSend.setTitle(getString(R.string.support));
                    } else {
                        tvAccountMode.setVisibility(View.GONE);
                    }
                } else {
                    tvUserMail.setText("");
                    itemSession.setTitle(getString(R.string.start_session));
                }
            }
        } catch (Exception e) {

        }
    }

    public void setOrientation(int action) {
        // 1 locks landscape and leaves the ads as they are. 2 locks portrait and any other value
        // unlocks, and both show the ads; onNavigationItemSelected passes 0.
        if (action == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (action == 2) {
            adsManager.setAdsVisible(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            adsManager.setAdsVisible(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public void setTitleText(String title) {
        // Null or empty titles are ignored. A missing support action bar throws inside the try,
        // and the toolbar title is still set afterwards.
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
            collapsingToolbar.setTitle(this.title);
            //Poner el nombre contextual del fragmento
            try {
                this.getSupportActionBar().setTitle(title);
            } catch (Exception e) {

            }
            toolbar.setTitle(this.title);
        }
    }

    public void loadAdsIfAllowed() {
        // Loads the banner only when showInterstitial(0) returns true.
        if (adsManager.showInterstitial(0)) {
            loadAds();
        }
    }

    public void makeToolbarTranslucent() {
        // Keeps the RGB bits and sets the alpha to 0x40, about 25 percent. Example: 0xFF3F51B5
        // becomes 0x403F51B5. selectSection restores the opaque color.
        int transparentColor = (this.primaryColor & 0x00FFFFFF) | 0x40000000;
        toolbar.setBackgroundColor(transparentColor);
    }

    public void collapseToolbar() {
        // Scroll flags 0 pin the collapsing layout; setLayoutParams must be called again so it
        // applies the changed flags. The app bar params are edited in place and take effect on
        // requestLayout.
        adsManager.setAdsVisible(true);
        AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        CoordinatorLayout.LayoutParams appBarParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        appBar.setActivated(false);
        parallaxImage.setVisibility(View.GONE);
        collapsingToolbar.setTitleEnabled(false);
        toolbarParams.setScrollFlags(0);
        collapsingToolbar.setLayoutParams(toolbarParams);
        collapsingToolbar.setActivated(false);
        appBarParams.height = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        appBar.requestLayout();
        toolbar.setTitle(title);
    }

    public void expandToolbar() {
        // The reverse of collapseToolbar: SCROLL with EXIT_UNTIL_COLLAPSED lets the expanded bar
        // scroll off until only its minimum height is left, and the parallax image and collapsing
        // title become visible.
        adsManager.setAdsVisible(true);
        AppBarLayout.LayoutParams toolbarParams;
        CoordinatorLayout.LayoutParams appBarParams;
        toolbarParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        appBarParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        appBar.setActivated(true);
        collapsingToolbar.setActivated(true);
        parallaxImage.setVisibility(View.VISIBLE);
        collapsingToolbar.setTitleEnabled(true);
        collapsingToolbar.setTitle(title);
        toolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout
                .LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        collapsingToolbar.setLayoutParams(toolbarParams);
        appBarParams.height = getResources().getDimensionPixelSize(R.dimen.toolbar_expanded_height);
        appBar.requestLayout();
        toolbar.setTitle(title);
    }

    public void loadAds() {
        AdView adView = findViewById(R.id.adView);
        RelativeLayout container = findViewById(R.id.inmobi_container);
        adsManager.loadBanner(adView, container);
    }

    @Override
    public void onBackPressed() {
        //Cerrar si está abierto el drawer
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            //Si no se está cerrando mostrar los fragmentos de series y preguntar para cerrar
            int page = preferences.getPage(context);

            // Pages 1 to 94 return to the home section 0.
            if (page > 0 && page < 95) {
                showSection(0);
            } else if (page >= 95) {
                int prevPage = preferences.getPrevPage(context);
                int prevOrigin = preferences.getPrevOrigin(context);
                // Example: a details page opened from the directory has prevPage 1 and prevOrigin
                // -1, so it goes to section 1. With prevOrigin >= 0 it goes to favorites (3),
                // unless prevPage is 95, which was itself stored for favorites.
                showSection(prevOrigin > -1 && prevPage != 95 ? 3 : prevPage);
            } else {
                // Pages <= 0 need two presses within 2000 ms. Example: a press at 10,000 ms stores
                // the time; a second at 11,500 ms passes 12,000 > 11,500 and exits, while one at
                // 12,500 ms only shows the toast again.
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    // prevOrigin is stored in preferences, so it is reset to -1 here before the
                    // app closes.
                    preferences.setPrevOrigin(context, -1);
                    finish();
                    try {
                        finishAffinity();
                    } catch (Exception ie) {

                    }
                    super.onBackPressed();
                    return;

                } else {
                    Toast.makeText(this, "Presionar otra vez para salir de la app", Toast.LENGTH_SHORT).show();
                }
                lastBackPressTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the theme icon only calls dialogs.showThemeChangePrompt(). The theme toggle runs in
            // onActionReceived when the message "changeTheme" arrives, since this activity is
            // registered as the ActionListener.
            case R.id.iv_change_theme:
                dialogs.showThemeChangePrompt();
                break;
            case R.id.iv_help:
                // Help and settings both open SettingsActivity; only the section extra differs, 10
                // for help and 0 for settings.
                Intent helpIntent = new Intent(this, SettingsActivity.class);
                helpIntent.putExtra("section", 10);
                startActivity(helpIntent);
                break;
            case R.id.iv_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.putExtra("section", 0);
                startActivity(settingsIntent);
                break;
        }
    }

    //Ciclo de vida de las Activities
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_FULLSCREEN hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        // Helpers must exist before bindViews and setupToolbar. bindViews reads preferences,
        // setupToolbar uses uiHelper, and setupDrawer calls collapseToolbar, which uses
        // adsManager.
        startupHelper = new StorageInfo();
        preferences = new AppPrefs();
        uiHelper = new ResponseParser(context);
        deviceHelper = new DateUtils(context);
        adsManager = new AdManager(context);

        // showSection later stores 1 here, so 0 marks the state set at creation.
        preferences.setReturnState(context, 0);

        if (!adsManager.hasValidLicense()) {
            // Without a valid license the doJump flag is always cleared.
            preferences.setDoJump(context, false);
        }
        dialogs = new AppDialogs(this, this);
        startupHelper.checkDeviceCapacity(this.context);
        bindViews();
        setupToolbar();
        setupDrawer();
        adsManager.loadBanner(findViewById(R.id.adView),
                findViewById(R.id.inmobi_container));
        // On recreation the saved title replaces the activity's default label.
        if (savedInstanceState != null) {
            this.title = savedInstanceState.getString("title");
            this.getSupportActionBar().setTitle(this.title);

        } else {
            this.title = getTitle();
        }

        // Runs after the views and dialogs exist, because it may replace the content frame and
        // start an account sync.
        handleIntentExtras(savedInstanceState);
        refreshNavHeader();
        // Runs last so the time-based theme wins over the theme restored by bindViews.
        applyAutoTheme();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        // Any exception while setting up the cast button leaves the menu shown without it.
        try {
            CastButtonFactory.setUpMediaRouteButton(this.getApplicationContext(),
                    menu, R.id.media_route_menu_item);

        } catch (Exception ce) {

        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        preferences = new AppPrefs();
        //Analytics
        Analytics.reset();
        Analytics.flush();
        Analytics.cancelAll("imageRequestTag");
        preferences.setCanFanImg(context, false);
        // Clears the saved list positions, so the favorites and recents lists open from the top
        // after a drawer selection.
        preferences.setLastPositionFavorite(context, 0);
        preferences.setPrevPositionRecent(context, 0);
        boolean proceed = true;
        //Indica si la opción elegida carga un fragmento
        boolean hasFragment = true;
        // The item's order value becomes the page code through selectSection, so menu orders must
        // match the indices of nav_options.
        final int switchPos = item.getOrder();
        int id = item.getItemId();
        Fragment fragment = null;
        // 0 releases any orientation lock and shows the ads again before the section changes.
        setOrientation(0);
        applyAutoTheme();

        if (id == R.id.nav_home) {
            fragment = new RecentsFragment();
            collapseToolbar();
        } else if (id == R.id.nav_directory) {
            preferences.clearSearchFilters(context);
            fragment = new DirectoryFragment();
            collapseToolbar();
        } else if (id == R.id.nav_slideshow) {
            fragment = new EmissionFragment();
            collapseToolbar();
        } else if (id == R.id.nav_favorites) {
            fragment = new FavoriteFragment();
            collapseToolbar();
        } else if (id == R.id.nav_my_videos) {
            fragment = new MyVideosFragment();
            collapseToolbar();
        } else if (id == R.id.nav_notification) {
            fragment = new NotificationsFragment();
            collapseToolbar();
        } else if (id == R.id.nav_session) {
            //Iniciar o cerrar la sesión
            int loginType = Integer.parseInt(preferences.getSessionInfo(this.context).get(0));
            hasFragment = false;
            // A logged-in user gets a confirmation dialog. proceed is false so the drawer stays
            // open and no section is selected until the dialog is answered.
            if (loginType != 0) {
                proceed = false;
                confirmLogout(loginType, item);
            } else {
                // With no session the login screen opens and this activity finishes, so no
                // fragment is loaded.
                startActivity(new Intent(this, LoginActivity.class));
                collapseToolbar();
                finish();
            }
        } else if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Legión Dorama (Usa Google Play Store para descargar la aplicación.)");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Prueba app Legión Dorama para estar al día de tus series favoritas. " +
                    "https://play.google.com/store/apps/details?id=aplicaciones.paleta.legiondorama");
            startActivity(Intent.createChooser(sendIntent, "Share via"));
            hasFragment = false;
        } else if (id == R.id.nav_privacy_politic) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.privacy.example/politica"));
            startActivity(i);
            fragment = new PrivacyFragment();
            collapseToolbar();
        } else if (id == R.id.nav_send) {
            fragment = new ContactFragment();
            collapseToolbar();
        } else if (id == R.id.nav_rate_us) {
            // Passes this app's own package name, so the store page opened is this app's.
            uiHelper.installApp(this.context, this.context.getPackageName());
            collapseToolbar();
            hasFragment = false;
        } else if (id == R.id.nav_news) {
            fragment = new NewsFragment();
            collapseToolbar();
        } else if (id == R.id.nav_chat) {
            startActivity(new Intent(this, ChatActivity.class));
            hasFragment = false;
        } else if (id == R.id.nav_manga) {
            startActivity(new Intent(this, MangaActivity.class));
            hasFragment = false;
        } else if (id == R.id.nav_random_opening) {
            // The choice comes back through onActionReceived as "aboutMusic".
            dialogs.showMusicPrompt();
            hasFragment = false;
        } else {
            fragment = new DefaultFragment();
            this.replaceFragment = true;
        }
        if (proceed) {
            // Sets page, title and the replaceFragment field before finishNavigation reads them.
            selectSection(switchPos);
        }
        finishNavigation(proceed, fragment, hasFragment, item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Re-reads the stored colors on every resume, so changes made while the activity was
        // paused show on return.
        applyColors(false);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", String.valueOf(title));
    }


    /**
     * Compares each of the three cached header colors with theme groups 1 to 3 and updates the
     * ones that changed. The bars are restyled only when the primary or accent color differs, or
     * when auto forces it. Example: if only the text color changed, headerColors[1] is updated and
     * applyHeaderColors(true) repaints, but the action bar is left alone. Any exception ends the
     * method quietly.
     */
    public void applyColors(boolean auto) {
        try {
            AppPrefs prefs = new AppPrefs(this);
            boolean change = false;
            int group = 0;
            for (int i = 0; i < 3; i++) {
                group++;
                // headerColors holds Integer objects, so the comparison unboxes and compares
                // values; group equals i + 1.
                if (headerColors.get(i) != preferences.getThemeColorByGroup(this.context, group, 7)) {
                    headerColors.set(i, preferences.getThemeColorByGroup(this.context, group, 7));
                    if (i <= 2) {
                        change = true;
                    }
                }
            }
            if (auto) {
                change = true;
            }

            // Read through a fresh AppPrefs(this), while the header colors come from the
            // preferences field.
            int primary = prefs.getThemeColor(0);
            int accent = prefs.getThemeColor(1);
            if (primary != this.primaryColor || auto) {
                uiHelper.styleActionBar(this, actionBar);
                this.primaryColor = primary;
                collapsingToolbar.setContentScrimColor(this.primaryColor);
                toolbar.setBackgroundColor(this.primaryColor);
                appBar.setBackground(new ColorDrawable(primary));
            }

            if (accent != this.accentColor || auto) {
                uiHelper.styleToolbar(toolbar, -1);
                this.accentColor = accent;
            }

            applyHeaderColors(change);
        } catch (Exception ex) {

        }
    }

    public void setParallaxImage(Bitmap bitmap) {
        // A null bitmap falls back to the built-in folder icon, so the header never shows a stale
        // image.
        if (bitmap != null) {
            this.parallaxImage.setImageBitmap(bitmap);
        } else {
            this.parallaxImage.setImageResource(R.drawable.anime_folder_icon);
        }
    }

    private void finishNavigation(boolean proceed,
                                  Fragment fragment,
                                  boolean replaceFragment,
                                  MenuItem item) {

        if (proceed) {
            // replaceFragment here is the caller's hasFragment flag; both it and the field must be
            // true for the fragment to be replaced.
            if (replaceFragment && this.replaceFragment) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, fragment)
                        .commit();

                if (item != null) {
                    item.setChecked(true);
                    getSupportActionBar().setTitle(item.getTitle());
                }
            }
            // This overrides the item title set just above, so the bar ends up showing the title
            // selectSection chose.
            getSupportActionBar().setTitle(this.title);
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public void selectSection(int option) {
        this.preferences = new AppPrefs();
        // Compared before the new page is stored; reselecting the current page gives false, and
        // finishNavigation then keeps the existing fragment.
        this.replaceFragment = this.preferences.getPage(context) != option;
        preferences.setPage(context, option);
        // Option 99 keeps the current title. Otherwise nav_options is used when it has an entry at
        // that index, then the episode-list text for codes >= 97, and the app name for anything
        // else.
        if (option != 99) {
            if (getResources().getStringArray(R.array.nav_options).length > option) {
                this.title = getResources().getStringArray(R.array.nav_options)[option];
            } else if (option >= 97) {
                this.title = "Lista de Episodios";
            } else {
                this.title = "Legión Dorama";
            }
        }

        // Restores the opaque primary color, undoing makeToolbarTranslucent.
        toolbar.setBackgroundColor(primaryColor);
        toolbar.setTitle(this.title);
        collapsingToolbar.setTitle(this.title);
    }

    private void confirmLogout(final int loginType, final MenuItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.are_you_sure_close_session);
        builder.setTitle(R.string.warning);
        // Only on OK: login type 2 also signs out through LoginManager, then the session is
        // cleared and the header, banner and home fragment are refreshed. Cancel does nothing, and
        // the drawer stays open.
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            if (loginType == 2) {
                try {
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {

                }
            }

            preferences.clearSession(context);
            refreshNavHeader();
            Toast.makeText(context, "Cerrando sesión", Toast.LENGTH_SHORT).show();
            collapseToolbar();
            this.replaceFragment = true;

            Toast.makeText(context, "Ha cerrado su sesión", Toast.LENGTH_SHORT).show();
            adsManager.loadBanner(findViewById(R.id.adView),
                    findViewById(R.id.inmobi_container));

            final Fragment fragment = new RecentsFragment();
            collapseToolbar();
            // The field was set to true just above, so RecentsFragment replaces the content
            // whatever the stored page is.
            finishNavigation(true, fragment, true, item);

            toolbar.setTitle(getResources().getString(R.string.app_comercial_name));
            collapsingToolbar.setTitle(getResources().getString(R.string.app_comercial_name));
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //ActionListener
    @Override
    public void onActionReceived(int action, String message) {
        // Only action 1 is handled, and the message names what the user confirmed in a dialog.
        if (action == 1) {
            //Change Theme
            if (message.equals("changeTheme")) {
                changeTheme(0);

            } else if (message.equals("goToLastVideo")) {
                // lastWatched is loaded only when handleIntentExtras reached the prompt step;
                // otherwise the message is ignored.
                if (this.lastWatched != null) {
                    //Play last watched video
                    Analytics.reset();
                    Bundle bundle;
                    Fragment fragment = new EpisodePlayerFragment();
                    bundle = new Bundle();
                    bundle.putBoolean("resume_content", true);
                    bundle.putInt("id", Integer.parseInt(this.lastWatched.get(1)));
                    bundle.putInt("anime_id", Integer.parseInt(this.lastWatched.get(2)));
                    if (Integer.parseInt(this.lastWatched.get(3)) == 1) {
                        bundle.putBoolean("seen", true);
                    } else {
                        bundle.putBoolean("seen", false);
                    }
                    fragment.setArguments(bundle);
                    try {
                        // Unlike the section switches, this transaction is added to the back
                        // stack. A commit after state has been saved throws and is caught, which
                        // leaves the content unchanged.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, fragment)
                                .addToBackStack(null)
                                .commit();
                    } catch (Exception ie) {

                    }
                }
            } else if (message.equals("aboutMusic")) {
                openRandomOpening();
            }
        }
    }
}
