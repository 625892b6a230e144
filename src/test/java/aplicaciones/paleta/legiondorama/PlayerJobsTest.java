/*
 * Robolectric tests that launch the app against a stub HTTP server, open the newest recent episode
 * and use its player page as a user would: the provider list, the previous and next buttons, the
 * fallback request, the preview, the report form, automatic seen marking, the web players and the
 * native ExoPlayer. The static helpers chain into one path. openNewestEpisode launches the app and
 * taps the first recent card, and awaitEpisode idles until the page shows a given title.
 * tapProvider returns the intent a provider row starts, start builds that activity,
 * webPlayerFindingItsMedia feeds its page a media URL, and playNatively picks the native player
 * from the choice dialog. Each test shares the server and main fields with the stopServer
 * teardown.
 */
package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.activities.ui.ExoPlayerActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MyAdBlocksWebViewActivity;
import aplicaciones.paleta.legiondorama.activities.ui.ProVideoActivity;
import aplicaciones.paleta.legiondorama.activities.ui.ProWebViewActivity;
import aplicaciones.paleta.legiondorama.activities.ui.VideoActivity;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The episode player page, the web players and the native player, driven as a user does: from the
 * newest recent episode (episode 2 of series 5, "El Jardín de Invierno: Primavera", id 502) whose
 * providers the stub server lists as F0, F3, WEB and F1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * Expected both as the action-bar title and inside the prefilled report text.
     */
    static final String SERIES = "El Jardín de Invierno: Primavera";
    /**
     * A fresh stub per test instance; aFailedRequestSixFallsBackToSeven replaces it with a failing
     * one before anything starts it.
     */
    private StubServer server = new StubServer();
    /**
     * Assigned only by tests that launch the app; stopServer uses it to tell whether the server
     * ran.
     */
    private AppCompatActivity main;

    @After
    public void stopServer() {
        // theNativePlayerPreparesItsUrlAndHidesTheProButtonsWithoutALicence never starts the
        // server and leaves main null, so nothing is stopped there.
        if (main != null)
            server.stop();
    }

    /** Starts the app and taps the newest recent episode's card; returns once its providers are listed. */
    static AppCompatActivity openNewestEpisode(StubServer server) throws Exception {
        // Starts the stub server with 0 and hands the result to AppLauncher.launch, so the app
        // talks to this server.
        AppCompatActivity main = (AppCompatActivity) AppLauncher.launch(server.start(0));
        ((RecyclerView) main.findViewById(R.id.reciclador)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The newest episode is episode 2, so the page is ready once it shows "Episodio 2".
        return awaitEpisode(main, "Episodio 2");
    }

    static AppCompatActivity awaitEpisode(AppCompatActivity main, String title) throws InterruptedException {
        // The lambda returns main when the page is ready and null otherwise, and idleUntil keeps
        // idling while it gets null. The null checks come first because findViewById returns null
        // until the player page is inflated.
        return AppLauncher.idleUntil(() -> main.findViewById(R.id.bn_episodes) != null && main.findViewById(R.id.bn_episodes).isShown()
                && title.equals(((TextView) main.findViewById(R.id.tv_episode)).getText().toString()) ? main : null);
    }

    /** Taps the player page's provider row and returns what it started. */
    static Intent tapProvider(Activity main, int row) {
        // Drops intents queued by earlier taps, so the returned intent belongs to this row, and
        // null means this tap started nothing.
        shadowOf(main).clearNextStartedActivities();
        ((RecyclerView) main.findViewById(R.id.rv_providers)).findViewHolderForAdapterPosition(row).itemView.performClick();
        // Runs the work the click posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the intent, so a second call without another tap returns null.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as Android would. */
    static Activity start(Intent intent) throws ClassNotFoundException {
        // Resolves the class from the intent's component and runs the full lifecycle through
        // setup. For example, row 0's intent names ProVideoActivity, and that activity is created
        // with the same intent, extras included.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Opens a web player from its intent and lets its page load the episode's media, as the page does. */
    static Activity webPlayerFindingItsMedia(Intent intent, StubServer server) throws ClassNotFoundException {
        Activity player = start(intent);
        WebView page = webViewOf(player);
        // The player must first load the page URL passed in video_url; the media URL is only
        // offered after that.
        assertEquals(intent.getStringExtra("video_url"), shadowOf(page).getLastLoadedUrl());
        // Feeds the page's WebViewClient a resource load for server.url() + "media/" + episode_id
        // + ".mp4". For episode 502 that is .../media/502.mp4, the URL later expected in the
        // native player's "url" extra.
        shadowOf(page).getWebViewClient().onLoadResource(page, server.url() + "media/" + intent.getStringExtra("episode_id") + ".mp4");
        // Lets whatever the client posted after seeing the media link run before the player is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    static WebView webViewOf(Activity player) {
        // ProVideoActivity's layout uses the id webView, while the other web players use webview;
        // the two differ only in case.
        return player.findViewById(player instanceof ProVideoActivity ? R.id.webView : R.id.webview);
    }

    /** In a web player that found its media link: iv_play, then "Reproductor Nativo"; returns what it started. */
    static Intent playNatively(Activity player) {
        player.findViewById(R.id.iv_play).performClick();
        // iv_play opens a choice dialog whose first item must be the native player; clicking item
        // 0 starts ExoPlayerActivity.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Elija una opción:", shadowOf(choice).getTitle());
        assertEquals("Reproductor Nativo", shadowOf(choice).getItems()[0]);
        shadowOf(choice).clickOnItem(0);
        // Reads the player's own started-activity queue, not main's.
        return shadowOf(player).getNextStartedActivity();
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        // Lets the test read private fields such as ExoPlayerActivity's player.
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void requestSixFillsThePlayerPageAndNextAndPreviousMoveBetweenEpisodes() throws Exception {
        main = openNewestEpisode(server);
        assertEquals(SERIES, main.getSupportActionBar().getTitle().toString());
        RecyclerView providers = main.findViewById(R.id.rv_providers);
        // The stub lists four providers for episode 502, in the order F0, F3, WEB, F1, so row 1 is
        // F3.
        assertEquals(4, providers.getAdapter().getItemCount());
        assertEquals("F3", ((TextView) providers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title)).getText().toString());
        // On the newest episode only previous is shown; next stays INVISIBLE because there is no
        // later episode.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bn_prev).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.bn_next).getVisibility());
        // The stub records each request as its path followed by its parameters in braces; "{}"
        // means none were sent.
        assertTrue(server.requests().contains("v1/episode_links/502/7/0 {}"));

        main.findViewById(R.id.bn_prev).performClick();
        awaitEpisode(main, "Episodio 1");
        // Episode 1 is the first of the series, so previous hides there.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.bn_prev).getVisibility());
        main.findViewById(R.id.bn_next).performClick();
        awaitEpisode(main, "Episodio 2");
    }

    @Test
    public void theMegaDownloadStaysListedAfterRetries() throws Exception {
        main = openNewestEpisode(server);
        // Each tap reloads the providers; waiting until fab_above is visible again keeps the two
        // retries from overlapping.
        for (int retry = 0; retry < 2; retry++) {
            main.findViewById(R.id.fab_above).performClick();
            // Returns true or null, so idleUntil keeps going while the button is still hidden.
            AppLauncher.idleUntil(() -> main.findViewById(R.id.fab_above).getVisibility() == View.VISIBLE ? true : null);
        }
        main.findViewById(R.id.iv_dwn_above).performClick();
        // After two reloads the download dialog must still list F0's mega entry first.
        assertEquals("F0 (mega)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
    }

    @Test
    public void aFailedRequestSixFallsBackToSeven() throws Exception {
        server = new StubServer() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A 503 with -1 as the length sends no body. The fallback path
                // "/v1/episode_links_fast/" does not match this prefix, because "_" follows
                // "links" where the prefix needs "/", so it reaches the normal stub.
                if (exchange.getRequestURI().getPath().startsWith("/v1/episode_links/")) {
                    exchange.sendResponseHeaders(503, -1);
                    exchange.close();
                } else {
                    super.handle(exchange);
                }
            }
        };
        // main is set only after the replacement server exists, so stopServer stops this server.
        main = openNewestEpisode(server);
        // The toast and the episode_links_fast request show the page retried after the 503.
        assertTrue(ShadowToast.showedToast("Buscando proveedores de vídeo..."));
        assertTrue(server.requests().contains("v1/episode_links_fast/502/7/0 {}"));
        // The fallback still yields all four providers.
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.rv_providers)).getAdapter().getItemCount());
    }

    @Test
    public void choosingAProviderLoadsItsPreview() throws Exception {
        // The simple layout (a setting of the player page) shows the preview under a provider list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.key_videos_format), "0").commit();
        // The preference is committed before launch, so the page reads "0" on its first build.
        main = openNewestEpisode(server);
        WebView preview = main.findViewById(R.id.webview);
        // With the simple layout the preview immediately loads the first provider, F0, as
        // players/502/F0.
        assertEquals(server.url() + "players/502/F0", shadowOf(preview).getLastLoadedUrl());

        ((Spinner) main.findViewById(R.id.sp_options)).setSelection(1);
        // The spinner's selection callback is posted, so the looper must run before the preview
        // URL changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.url() + "players/502/F3", shadowOf(preview).getLastLoadedUrl());
        assertTrue(((TextView) main.findViewById(R.id.tv_legend_load)).getText().toString().contains("Cargando Vista previa de F3"));
    }

    @Test
    public void openingAProviderStartsThePlayerItsTypeAndCodePick() throws Exception {
        main = openNewestEpisode(server);
        // Each row opens a different activity: F0 a ProVideoActivity on the provider's page, F3 a
        // ProWebViewActivity, WEB a VideoActivity on the media file itself, and F1 a
        // MyAdBlocksWebViewActivity.
        Intent f0 = tapProvider(main, 0);
        assertEquals(ProVideoActivity.class.getName(), f0.getComponent().getClassName());
        assertEquals(server.url() + "players/502/F0", f0.getStringExtra("video_url"));
        assertEquals(ProWebViewActivity.class.getName(), tapProvider(main, 1).getComponent().getClassName());
        Intent web = tapProvider(main, 2);
        assertEquals(VideoActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.url() + "media/502.mp4", web.getStringExtra("video_url"));
        Intent f1 = tapProvider(main, 3);
        assertEquals(MyAdBlocksWebViewActivity.class.getName(), f1.getComponent().getClassName());

        // Series 6's links carry no provider prefix: type 0, which only tells of the region.
        main.setIntent(new Intent(main, MainActivity.class).putExtra("goTo", "video").putExtra("id_ep", 601).putExtra("id_anime", 6));
        ((MainActivity) main).handleIntentExtras(null);
        awaitEpisode(main, "Episodio 1");
        // tapProvider cleared the queue beforehand, so null proves this row started no activity.
        assertNull(tapProvider(main, 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Es probable usted se encuentre fuera de la región del proveedor"));
    }

    @Test
    public void reportOpensTheContactFormPrefilled() throws Exception {
        main = openNewestEpisode(server);
        // The flag icon takes the user to the contact form; idling lets that screen's text be set.
        main.findViewById(R.id.iv_flagx_above).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("El proveedor F0 para el Episodio 2 del Anime " + SERIES + " presenta el siguiente inconveniente: ",
                ((EditText) main.findViewById(R.id.etComentario)).getText().toString());
    }

    @Test
    public void automaticSeenSendsRequestTwelveWhenLoggedIn() throws Exception {
        // The server must be running before logIn, and both the login and the preference are set
        // before launch so the app starts logged in with automatic seen on.
        server.start(0);
        AppLauncher.logIn(server, "ana@example.com");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_automatic_seen), true).commit();
        main = (AppCompatActivity) AppLauncher.launch(server);
        ((RecyclerView) main.findViewById(R.id.reciclador)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The test passes only once a my_episode request for 502 with status 1 appears, which
        // shows opening the episode marked it seen.
        AppLauncher.idleUntil(() -> server.requests().contains("v1/my_episode {episode_id=502, status=1}") ? true : null);
    }

    @Test
    public void aMediaLinkFoundByEitherWebPlayerOffersTheNativePlayer() throws Exception {
        main = openNewestEpisode(server);
        // Rows 0 and 1 are the two web players, ProVideoActivity and ProWebViewActivity; both must
        // hand the found media URL to ExoPlayerActivity.
        for (int row : new int[]{0, 1}) {
            Intent nativePlayer = playNatively(webPlayerFindingItsMedia(tapProvider(main, row), server));
            assertEquals(ExoPlayerActivity.class.getName(), nativePlayer.getComponent().getClassName());
            assertEquals(server.url() + "media/502.mp4", nativePlayer.getStringExtra("url"));
        }
    }

    @Test
    public void aProviderFailureSendsRequestTwentyThreeOnce() throws Exception {
        main = openNewestEpisode(server);
        // Row 1 is F3, which opens ProWebViewActivity.
        Activity player = start(tapProvider(main, 1));
        WebView page = webViewOf(player);
        // The request is a subresource, not the main frame. Only its URL matters to the test; the
        // other methods return fixed values.
        WebResourceRequest failed = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://drive.google.com/file/d/502/preview"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        // The same failure is reported twice to check that the app reports it once.
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, failed, notFound);
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, failed, notFound);
        String report = "v1/reevaluate_provider {anime_id=5, episode_id=502}";
        // Waits for the first report, then counts: a frequency of 1 means the second failure sent
        // nothing more.
        AppLauncher.idleUntil(() -> server.requests().contains(report) ? true : null);
        assertEquals(1, Collections.frequency(server.requests(), report));
    }

    @Test
    public void theNativePlayerPreparesItsUrlAndHidesTheProButtonsWithoutALicence() throws Exception {
        // This test uses no server and launches ExoPlayerActivity directly with the "url" extra.
        String url = "http://127.0.0.1/media/101.mp4";
        ExoPlayerActivity player = Robolectric.buildActivity(ExoPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class).putExtra("url", url)).setup().get();
        // Reads through three private fields in turn: the activity's player, that player's
        // mediaSource and that source's uri.
        assertEquals(Uri.parse(url), field(field(field(player, "player"), "mediaSource"), "uri"));
        // These three controls must be missing from the inflated layout, not just hidden, so
        // findViewById returns null.
        for (int proButton : new int[]{R.id.exo_opening, R.id.next_chapter, R.id.pip})
            assertNull(player.findViewById(proButton));
    }

    @Test
    public void continueWatchingResumesTheNativePlayerAtTheSavedPosition() throws Exception {
        main = openNewestEpisode(server);
        Intent watch = playNatively(webPlayerFindingItsMedia(tapProvider(main, 0), server));
        ActivityController<ExoPlayerActivity> first = Robolectric.buildActivity(ExoPlayerActivity.class, watch).setup();
        ((SimpleExoPlayer) field(first.get(), "player")).seekTo(754000);
        // Drives the player through pause, stop and destroy, as leaving it would, before the app
        // starts again.
        first.pause().stop().destroy();

        // The next start asks to continue; a yes opens the same episode's page, and its player resumes.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog resume = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && "Continuar viendo".equals(shadowOf((AlertDialog) d).getTitle())).reduce((a, b) -> b).get();
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitEpisode(main, "Episodio 2");
        // Reopens the same provider and its native player exactly as the first viewing did.
        Intent resumed = playNatively(webPlayerFindingItsMedia(tapProvider(main, 0), server));
        ExoPlayerActivity second = Robolectric.buildActivity(ExoPlayerActivity.class, resumed).setup().get();
        // The second player starts at the saved 754000 ms instead of at 0.
        assertEquals(754000, ((SimpleExoPlayer) field(second, "player")).getCurrentPosition());
    }
}
