/*
 * Robolectric tests of the main window. Each test launches MainActivity through AppLauncher
 * against the stub server, then acts as a user would: drawer items, back presses, header icons,
 * section menus and the screens they open. Every helper works on the main field that launch sets,
 * so launch must run first in each test. Most helpers drain the main looper after acting, so
 * posted fragment changes and dialogs are in place before assertions read them. Activities are
 * never started by Robolectric itself: open reads the recorded intent, checks its target and
 * builds that activity from it.
 */
package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.activities.ui.ChatActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MangaActivity;
import aplicaciones.paleta.legiondorama.activities.ui.ProVideoActivity;
import aplicaciones.paleta.legiondorama.activities.ui.SettingsActivity;

import app.ads.AppPrefs;
import app.anime.detail.DirectoryFragment;
import app.anime.detail.EpisodePlayerFragment;
import app.anime.detail.RecentsFragment;
import app.screens.FaqFragment;
import app.screens.NewsFragment;
import app.screens.PrivacyFragment;

import com.inmobi.ads.InMobiBanner;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main window's jobs as a user does them, from the launcher against the stub server: the
 * drawer's items, back, the header's icons, the sections' menus and the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class MainWindowJobsTest extends WithStubServer {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until launch runs; every helper reads it.
     */
    private MainActivity main;

    private void launch() throws Exception {
        main = (MainActivity) AppLauncher.launch(server);
    }

    private void select(int drawerItem) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        // Drawer actions post the fragment change, so the looper is drained before callers look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(Class<T> screen) {
        Intent next = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the intent. It is checked against the expected screen, then
        // used to build that activity through setup.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Taps a settings entry as the settings list does. */
    private static void tap(PreferenceFragment settings, int key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            // Finds the preference's row in the root adapter by identity and clicks it through
            // onItemClick, the same path a real list tap takes, so the preference's own click
            // handling runs.
            if (screen.getRootAdapter().getItem(i) == settings.findPreference(settings.getString(key))) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backLeavesASectionForRecentsAndTwiceLeavesTheApp() throws Exception {
        launch();
        select(R.id.nav_directory);
        assertEquals(DirectoryFragment.class, shown().getClass());

        // The first back leaves the section for recents and restores its title. The second only
        // shows the exit toast, and the third finishes the activity.
        main.onBackPressed();
        assertEquals(RecentsFragment.class, shown().getClass());
        assertEquals(main.getString(R.string.nav_home), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        main.onBackPressed();
        assertEquals("Presionar otra vez para salir de la app", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theLastEpisodeWatchedIsOfferedAndResumed() throws Exception {
        // As the player stores it on opening a provider: episode 102 of series 1.
        new AppPrefs().saveLastVideo(app, "Estabas viendo el episodio # 2 de Luna de Seúl", 102, 1, false, false);
        launch();
        // Several dialogs can be up at launch; only the one naming the series is answered.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (shadowOf((AlertDialog) dialog).getMessage().toString().contains("Luna de Seúl")) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }

        Fragment player = shown();
        assertEquals(EpisodePlayerFragment.class, player.getClass());
        // The player opens on the stored episode, 102.
        assertEquals(102, player.getArguments().getInt("id"));
        // The server's links reply names the series, which titles the page.
        AppLauncher.idleUntil(() -> "Luna de Seúl".contentEquals(((Toolbar) main.findViewById(R.id.toolbar)).getTitle()) ? true : null);
    }

    @Test
    public void adsStayInTheirSlotAndTheAdsProblemOptionSwitchesTheNetwork() throws Exception {
        launch();
        RelativeLayout slot = main.findViewById(R.id.inmobi_container);
        // With default settings, one ad view is visible and the slot holds a single child.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(1, slot.getChildCount());

        main.findViewById(R.id.iv_settings).performClick();
        SettingsActivity settings = open(SettingsActivity.class);
        tap((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame), R.string.key_ads_problem);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Accepting restarts MainActivity. The rebuilt slot holds a second child, a banner of the
        // other ad network.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        RelativeLayout newSlot = restarted.findViewById(R.id.inmobi_container);
        assertEquals(2, newSlot.getChildCount());
        assertTrue(newSlot.getChildAt(1) instanceof InMobiBanner);
    }

    @Test
    public void theHeaderOpensTheSettingsWithoutTheProGroupAndTheHelp() throws Exception {
        launch();
        main.findViewById(R.id.iv_settings).performClick();
        SettingsActivity settings = open(SettingsActivity.class);
        PreferenceFragment all = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(all.findPreference(main.getString(R.string.key_recents_format)));
        assertNotNull(all.findPreference(main.getString(R.string.key_enable_notif_general)));
        // No licence is held, so the pro group is left out.
        assertNull(all.findPreference(main.getString(R.string.key_automatic_theme)));

        main.findViewById(R.id.iv_help).performClick();
        SettingsActivity help = open(SettingsActivity.class);
        // The help icon reuses SettingsActivity, which shows the FAQ fragment under the title
        // "Ayuda".
        assertEquals(FaqFragment.class, help.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        assertEquals("Ayuda", help.getSupportActionBar().getTitle());
    }

    @Test
    public void theFaqOfflineShowsItsOwnText() throws Exception {
        launch();
        // A null active network makes the FAQ show its built-in text and hide the web view.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.iv_help).performClick();
        SettingsActivity help = open(SettingsActivity.class);
        TextView faq = help.findViewById(R.id.tv_faq);
        assertTrue(faq.isShown());
        assertTrue(faq.getText().toString().startsWith("Preguntas frecuentes"));
        assertEquals(View.GONE, help.findViewById(R.id.webview).getVisibility());
    }

    @Test
    public void recentsRepaintWithTheColourPickedFromTheirPaintItem() throws Exception {
        launch();
        shadowOf(main).clickMenuItem(R.id.paint);
        SettingsActivity settings = open(SettingsActivity.class);
        tap((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame),
                R.string.key_background_color_recents);
        // The dialog's item 2 is compared with entry 1 of pref_color_values, one position apart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TypedArray colours = app.getResources().obtainTypedArray(R.array.pref_color_values);
        int picked = colours.getColor(1, 0);
        // A TypedArray must be recycled after use.
        colours.recycle();

        // Back from the settings, the main window resumes.
        settings.finish();
        // Finishing settings does not resume main under Robolectric, so pause and resume are
        // driven by hand.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picked, ((ColorDrawable) main.findViewById(R.id.general_bg).getBackground()).getColor());
    }

    @Test
    public void shareOffersTheAppsStoreLink() throws Exception {
        launch();
        select(R.id.nav_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps a send intent whose text carries the app's store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=aplicaciones.paleta.legiondorama"));
    }

    @Test
    public void privacyOpensThePolicyInTheBrowserAndKeepsItsAddress() throws Exception {
        launch();
        select(R.id.nav_privacy_politic);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PrivacyFragment.class, shown().getClass());
        // The policy's address, opened in the browser, is also shown as text in PrivacyFragment.
        assertTrue(((TextView) main.findViewById(R.id.tv_plain_text)).getText().toString().contains(browser.getDataString()));
    }

    @Test
    public void rateOpensTheAppsStorePage() throws Exception {
        launch();
        select(R.id.nav_rate_us);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=aplicaciones.paleta.legiondorama", store.getDataString());
    }

    @Test
    public void theRandomOpeningIsAskedFromTheDrawerAndPlayed() throws Exception {
        launch();
        select(R.id.nav_random_opening);
        // Declining the prompt starts nothing.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());

        select(R.id.nav_random_opening);
        answer(DialogInterface.BUTTON_POSITIVE);
        ProVideoActivity player = open(ProVideoActivity.class);
        // Accepting opens ProVideoActivity in its RANDOM mode, which loads the openings page.
        assertEquals("RANDOM", player.getIntent().getStringExtra("player"));
        assertEquals("https://openings.moe", shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void newsShowTheNewsSiteWithTheNoticeOnlyTheFirstTime() throws Exception {
        launch();
        select(R.id.nav_news);
        assertEquals(NewsFragment.class, shown().getClass());
        // The first visit shows the account-sync notice.
        assertEquals("Sincroniza tu cuenta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("https://coanime.net/", shadowOf((WebView) main.findViewById(R.id.wv_news)).getLastLoadedUrl());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        select(R.id.nav_home);
        select(R.id.nav_news);
        // Later visits show a toast instead of the notice.
        assertEquals("Contenido generado y promovido por coanime.net", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChatZoomFillsThePageAndIsKept() throws Exception {
        launch();
        select(R.id.nav_chat);
        ChatActivity chat = open(ChatActivity.class);
        WebView page = chat.findViewById(R.id.webView1);
        // The embed starts at a fixed height of 450.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("height=\"450\""));

        shadowOf(chat).clickMenuItem(R.id.zoom);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("height=\"100%\""));
        // The zoom choice is kept: a freshly built ChatActivity also loads at full height.
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertTrue(shadowOf((WebView) again.findViewById(R.id.webView1)).getLastLoadData().data.contains("height=\"100%\""));
    }

    @Test
    public void mangaPagesLoadWhileListedAdHostsAreBlocked() throws Exception {
        launch();
        select(R.id.nav_manga);
        MangaActivity manga = open(MangaActivity.class);
        WebView page = manga.findViewById(R.id.webview);
        assertEquals("https://mangalibre.com/", shadowOf(page).getLastLoadedUrl());
        // The client returns a response for a listed ad host, which stops WebView from fetching
        // it, and null for the site's own images, so those load normally.
        assertNotNull(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "https://www.googleadservices.com/pagead/conversion.js"));
        assertNull(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "https://mangalibre.com/manga/1.jpg"));
    }
}
