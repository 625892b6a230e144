/*
 * Robolectric tests that start the app's screens through its manifest, intents and resources: the
 * launcher splash, the drawer's sections and activities, the settings, help, recovery and a
 * received push, and the video players and web pages. createProviders sets up the Picasso and
 * Facebook content providers before each test. start builds an activity with an intent and runs
 * its lifecycle through setup, and extras builds intents from key/value string pairs. nextStarted
 * polls for the next started activity, and shownPage returns the fragment in content_frame after
 * the main looper idles.
 */
package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import aplicaciones.paleta.legiondorama.activities.ui.ChatActivity;
import aplicaciones.paleta.legiondorama.activities.ui.FbCommentsActivity;
import aplicaciones.paleta.legiondorama.activities.ui.HelpActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MangaActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MyAdBlocksWebViewActivity;
import aplicaciones.paleta.legiondorama.activities.ui.NotificationReceivedActivity;
import aplicaciones.paleta.legiondorama.activities.ui.RecoverActivity;
import aplicaciones.paleta.legiondorama.activities.ui.SettingsActivity;
import aplicaciones.paleta.legiondorama.activities.ui.VideoActivity;
import aplicaciones.paleta.legiondorama.activities.ui.WebVideoActivity;
import aplicaciones.paleta.legiondorama.models.Notification;

import app.anime.database.SqliteHelper;
import app.anime.detail.DirectoryFragment;
import app.anime.detail.EmissionFragment;
import app.anime.detail.FavoriteFragment;
import app.anime.detail.NotificationsFragment;
import app.anime.detail.RecentsFragment;
import app.screens.ContactFragment;
import app.screens.FaqFragment;
import app.screens.MyVideosFragment;
import app.screens.NewsFragment;
import app.screens.PreferencesFragment;
import app.screens.PrivacyFragment;

import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.PicassoProvider;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's screens start through its own manifest, resources and classes, with the manifest's
 * content providers created first as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application, which builds every intent and opens the notifications database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void createProviders() {
        // Each provider is registered under the authority given here before any activity is built.
        Robolectric.setupContentProvider(PicassoProvider.class, "aplicaciones.paleta.legiondorama.com.squareup.picasso");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "aplicaciones.paleta.legiondorama.FacebookInitProvider");
    }

    /**
     * setup runs create, start, resume and visible, so views and fragments exist when the activity
     * is returned.
     */
    private static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private Intent extras(Class<?> activityClass, String... keysAndValues) {
        Intent intent = new Intent(app, activityClass);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // Allows up to 15 s of wall-clock time for screens that start the next activity after a
        // delay or from another thread.
        long end = System.currentTimeMillis() + 15000;
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next == null && System.currentTimeMillis() < end) {
            // Each round advances the main looper by 200 ms of Robolectric time and sleeps 20 ms
            // of real time so background threads can post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
            next = shadowOf(activity).getNextStartedActivity();
        }
        // Returns null if nothing started before the deadline; each intent read here is consumed.
        return next;
    }

    private static Fragment shownPage(AppCompatActivity activity) {
        // Runs pending fragment transactions so findFragmentById sees the page just requested.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theLauncherSplashOpensTheMainWindow() throws Exception {
        // The package manager resolves the manifest's launcher activity, so the test starts
        // whatever the manifest declares as the entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The window gets focus once shown, as on a device; the splash animates from then.
        Activity splash = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.getComponent().getClassName()), launcher)
                .setup().windowFocusChanged(true).get();
        // The splash starts MainActivity only after its animation, so this polls instead of
        // reading once.
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself so back does not return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void eachDrawerItemShowsItsSection() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // With no extras, MainActivity opens on the recents section.
        assertEquals(RecentsFragment.class, shownPage(main).getClass());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();

        // LinkedHashMap keeps this order. Ending on nav_home checks the switch back to the first
        // section after the others.
        Map<Integer, Class<?>> sections = new LinkedHashMap<>();
        sections.put(R.id.nav_directory, DirectoryFragment.class);
        sections.put(R.id.nav_slideshow, EmissionFragment.class);
        sections.put(R.id.nav_favorites, FavoriteFragment.class);
        sections.put(R.id.nav_my_videos, MyVideosFragment.class);
        sections.put(R.id.nav_notification, NotificationsFragment.class);
        sections.put(R.id.nav_privacy_politic, PrivacyFragment.class);
        sections.put(R.id.nav_send, ContactFragment.class);
        sections.put(R.id.nav_news, NewsFragment.class);
        sections.put(R.id.nav_home, RecentsFragment.class);
        for (Map.Entry<Integer, Class<?>> section : sections.entrySet()) {
            main.onNavigationItemSelected(drawer.findItem(section.getKey()));
            // Each drawer item swaps the fragment in content_frame instead of starting an
            // activity.
            assertEquals(section.getValue(), shownPage(main).getClass());
        }

        Map<Integer, Class<? extends Activity>> screens = new LinkedHashMap<>();
        screens.put(R.id.nav_chat, ChatActivity.class);
        screens.put(R.id.nav_manga, MangaActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> screen : screens.entrySet()) {
            // Clears earlier intents so the polled one comes from this drawer item.
            shadowOf(main).clearNextStartedActivities();
            main.onNavigationItemSelected(drawer.findItem(screen.getKey()));
            Intent next = nextStarted(main);
            assertEquals(screen.getValue().getName(), next.getComponent().getClassName());
            // The started activity must build with its own toolbar from the intent the drawer
            // produced.
            assertNotNull(start(screen.getValue(), next).findViewById(R.id.toolbar));
        }
    }

    @Test
    public void settingsShowTheirSectionAndRepaintOnAThemeChange() {
        // Section 13 must show the notification settings and not the recents format setting.
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("section", 13);
        SettingsActivity settings = start(SettingsActivity.class, intent);
        // The settings use the framework fragment manager, not the support one used by
        // MainActivity.
        PreferencesFragment preferences = (PreferencesFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(preferences.findPreference(settings.getString(R.string.key_enable_notif_general)));
        assertNull(preferences.findPreference(settings.getString(R.string.key_recents_format)));

        Preference theme = preferences.findPreference(settings.getString(R.string.pref_key_theme));
        // Calling the listener directly stands in for picking green, 0xFF008000; the toolbar must
        // take that colour at once.
        preferences.onPreferenceChange(theme, Color.rgb(0, 128, 0));
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        assertEquals(Color.rgb(0, 128, 0), ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void helpRecoveryAndAReceivedPushShowTheirContent() {
        // HelpActivity shows the FAQ fragment in content_frame.
        assertEquals(FaqFragment.class, shownPage(start(HelpActivity.class, new Intent(app, HelpActivity.class))).getClass());

        RecoverActivity recover = start(RecoverActivity.class, extras(RecoverActivity.class, "email", "ana@example.com"));
        // The email passed in the intent prefills the recovery field.
        assertEquals("ana@example.com", ((EditText) recover.findViewById(R.id.et_recover_email)).getText().toString());

        NotificationReceivedActivity received = start(NotificationReceivedActivity.class,
                extras(NotificationReceivedActivity.class, "push_title", "Nuevo episodio", "push_message", "Ya disponible",
                        "push_kind", "2", "push_idEp", "31", "push_idAnime", "7"));
        Fragment shown = shownPage(received);
        assertEquals(NotificationsFragment.class, shown.getClass());
        // The push title is passed on to NotificationsFragment as its "title" argument.
        assertEquals("Nuevo episodio", shown.getArguments().getString("title"));
        // Reads the row back through a new SqliteHelper on the same database; get() returns the
        // first Notification found.
        Notification saved = CupboardFactory.cupboard().withDatabase(new SqliteHelper(app).getReadableDatabase())
                .query(Notification.class).get();
        assertEquals("Nuevo episodio", saved.getTitle());
        assertEquals(7, saved.getId_anime());
    }

    @Test
    public void playersAndWebPagesLoadWhatTheyAreGiven() throws Exception {
        VideoActivity video = start(VideoActivity.class, extras(VideoActivity.class, "video_url", "http://127.0.0.1/e1.mp4"));
        // VideoActivity plays the video_url extra directly in its VideoView.
        assertEquals("http://127.0.0.1/e1.mp4", shadowOf((VideoView) video.findViewById(R.id.vv_video)).getVideoURIString());

        WebVideoActivity webVideo = start(WebVideoActivity.class, extras(WebVideoActivity.class,
                "video_url", "http://127.0.0.1/embed/1", "anime", "Serie", "episode", "3", "player", "F2"));
        assertEquals("http://127.0.0.1/embed/1", shadowOf((WebView) webVideo.findViewById(R.id.wv_web_page)).getLastLoadedUrl());

        FbCommentsActivity comments = start(FbCommentsActivity.class, extras(FbCommentsActivity.class, "comment", "a57"));
        // The comments page is built as HTML data, not loaded from a URL, and the comment id
        // appears as msg=a57 followed by a quote.
        assertTrue(shadowOf((WebView) comments.findViewById(R.id.wv_web_page)).getLastLoadDataWithBaseURL().data.contains("msg=a57\""));

        // open starts the page from webVideo, so nextStarted reads webVideo's queue.
        MyAdBlocksWebViewActivity.open(webVideo, "http://127.0.0.1/page", Color.BLUE);
        MyAdBlocksWebViewActivity page = start(MyAdBlocksWebViewActivity.class, nextStarted(webVideo));
        WebView webView = page.findViewById(R.id.wv_web_page);
        assertEquals("http://127.0.0.1/page", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Color.BLUE, ((ColorDrawable) page.findViewById(R.id.toolbar).getBackground()).getColor());
        // A non-null response replaces the request, so the ad script is not fetched, while the
        // local media URL gets null and loads normally.
        assertNotNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://popads.net/pop.js"));
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "http://127.0.0.1/video.mp4"));

        // A page's video goes fullscreen in the video layout; back leaves it before the page history.
        ViewGroup videoLayout = page.findViewById(R.id.videoLayout);
        // Entering fullscreen moves the video view into videoLayout and sets FLAG_FULLSCREEN on
        // the window.
        shadowOf(webView).getWebChromeClient().onShowCustomView(new View(page), () -> { });
        assertEquals(1, videoLayout.getChildCount());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // While a video is fullscreen the WebView reports history, and goBack first closes the
        // fullscreen view before any page navigation.
        assertTrue(webView.canGoBack());
        webView.goBack();
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nonVideoLayout).getVisibility());
        // Leaving fullscreen empties videoLayout, shows nonVideoLayout again and clears the
        // window's fullscreen flag.
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
