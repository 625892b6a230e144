/*
 * Robolectric tests of the library screen, which opens from the favourites drawer item, run
 * against the stub server inherited from WithStubServer. Logged-out tests mark series on the
 * device by tapping icons on the recents list. Logged-in tests seed the account through
 * AppLauncher.ask and read it back with serverCount. Each tab's page is found among the library's
 * child fragments by its index_data argument. Its visible text is collected and polled with
 * waitForText, since pages fill in after the screen is shown.
 */
package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import aplicaciones.paleta.legiondorama.controllers.LibraryManager;

import app.ads.AppPrefs;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The library screen's tabs, on this device and from the user's account on the server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest extends WithStubServer {

    /**
     * The series in the first recents row. tapNewestRecent acts on this row, and tests look for
     * this title in the tabs.
     */
    private static final String NEWEST_SERIES = "El Jardín de Invierno: Primavera";
    private final Context app = RuntimeEnvironment.getApplication();

    /** The shown page of the library tab with this index (0 favourites ... 4 history), or null. */
    private static View tab(Activity main, int index) {
        // The library is whatever fragment sits in content_frame; its tab pages are its child
        // fragments.
        Fragment library = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Pages that are not added or have no view are skipped, so a tab the pager has not created
        // yields null rather than an error.
        for (Fragment page : library.getChildFragmentManager().getFragments())
            if (page != null && page.isAdded() && page.getView() != null && page.getArguments().getInt("index_data") == index)
                return page.getView();
        return null;
    }

    private static Set<String> texts(View view) {
        Set<String> texts = new HashSet<>();
        // A null view gives an empty set. waitForText can then keep polling a tab that does not
        // exist yet instead of throwing.
        if (view != null)
            AppLauncher.collectTexts(view, texts);
        return texts;
    }

    private static void waitForText(Activity main, int tab, String text) throws InterruptedException {
        // The supplier returns null to keep waiting and true once the text appears.
        AppLauncher.idleUntil(() -> texts(tab(main, tab)).contains(text) ? true : null);
    }

    private static int serverCount(StubServer server, String path, String key) {
        try {
            // Sends the path to the stub server and counts the array under response.key.
            return AppLauncher.ask(server, path, null).getJSONObject("response").getJSONArray(key).length();
        } catch (Exception e) {
            // Every failure, such as a network error or a missing key, becomes an AssertionError.
            // Callers can then use this inside idleUntil lambdas, which cannot throw checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    private static void tapNewestRecent(Activity main, int icon) {
        // Works only while recents are on screen and their first holder is laid out.
        RecyclerView recents = main.findViewById(R.id.reciclador);
        recents.findViewHolderForAdapterPosition(0).itemView.findViewById(icon).performClick();
    }

    @Test
    public void loggedOutTheTabsListTheSeriesMarkedOnThisDevice() throws Exception {
        Activity main = AppLauncher.launch(server);
        tapNewestRecent(main, R.id.iv_favorite);
        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_favorites, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(tab(main, 0)).contains(NEWEST_SERIES));
        // The counters reflect the device only: one favourite, zero followed.
        assertTrue(texts(tab(main, 0)).contains("Tienes 1 Favoritos"));
        assertTrue(texts(tab(main, 1)).contains("Estás siguiendo 0 series"));
    }

    @Test
    public void aReusedCardShowsNoOtherCoverAndALongPressIsNotAlsoATap() throws Exception {
        AppLauncher.logIn(server, "ana@example.com");
        // Twelve favourites with status=1 and kind=1 fill the favourites tab. Episode 502 is
        // marked seen so the history tab has an entry.
        for (int id = 1; id <= 12; id++)
            AppLauncher.ask(server, "v1/my_anime", "anime_id=" + id + "&status=1&kind=1");
        AppLauncher.ask(server, "v1/my_episode", "episode_id=502&status=1");
        Activity main = AppLauncher.launch(server);
        BrowseJobsTest.downloadCovers(main);
        // The newest series' cover is kept from an earlier visit.
        new LibraryManager(app).saveCoverImage(5, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 1);
        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_favorites, 0);
        waitForText(main, 0, "Tienes 12 Favoritos");

        // Scrolled to the last card, back to the newest series' and to the last again while its cover downloads.
        RecyclerView favorites = tab(main, 0).findViewById(R.id.reciclador);
        RecyclerView.Adapter adapter = favorites.getAdapter();
        RecyclerView.ViewHolder card = favorites.findViewHolderForAdapterPosition(0);
        ImageView poster = card.itemView.findViewById(R.id.imagen);
        // The same holder is bound to position 11, then to position 4 (the newest series, whose
        // cover is cached), then to 11 again. The poster must end on the placeholder, so no cover
        // from an earlier binding may land on the card after it has moved on.
        adapter.onBindViewHolder(card, 11);
        adapter.onBindViewHolder(card, 4);
        adapter.onBindViewHolder(card, 11);
        assertTrue(BrowseJobsTest.placeholder(poster));

        // The long press is the removal's, so releasing the card does not also open it.
        assertTrue(favorites.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cv_row).performLongClick());
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        waitForText(main, 4, NEWEST_SERIES);
        RecyclerView history = tab(main, 4).findViewById(R.id.reciclador);
        // performLongClick returns true only when a listener consumed the press.
        assertTrue(history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performLongClick());
    }

    @Test
    public void loggedInTheServerFillsTheTabsAndALongPressRemovesTheSeriesHereAndThere() throws Exception {
        AppLauncher.logIn(server, "ana@example.com");
        // Followed from another device: only the server knows it.
        AppLauncher.ask(server, "v1/my_anime", "anime_id=1&status=1&kind=2");
        Activity main = AppLauncher.launch(server);
        tapNewestRecent(main, R.id.iv_favorite);
        // Polls until the favourite tap has reached the account on the server.
        AppLauncher.idleUntil(() -> serverCount(server, "v1/my_anime_data", "favorites") == 1 ? true : null);

        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_favorites, 0);
        // Tab 1 shows the series followed on the server; tab 0 also shows the favourite marked on
        // this device.
        waitForText(main, 1, "Luna de Seúl");
        assertTrue(texts(tab(main, 0)).contains(NEWEST_SERIES));

        // The user looks at the list a moment: the covers' cache lookups come back first.
        long shown = System.currentTimeMillis();
        // Two seconds of wall-clock time, polled through idleUntil so the main looper keeps
        // running meanwhile.
        AppLauncher.idleUntil(() -> System.currentTimeMillis() - shown > 2000 ? true : null);
        RecyclerView favorites = tab(main, 0).findViewById(R.id.reciclador);
        favorites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cv_row).performLongClick();
        // The removal empties the adapter, the server's favourites and the local LibraryManager
        // store.
        AppLauncher.idleUntil(() -> favorites.getAdapter().getItemCount() == 0 ? true : null);
        assertEquals(0, serverCount(server, "v1/my_anime_data", "favorites"));
        assertEquals(0, new LibraryManager(app).getFavoriteAnimes().size());
    }

    @Test
    public void loggedInTheHistoryTabAsksTheServerAfterAnEpisodeIsSeen() throws Exception {
        AppLauncher.logIn(server, "ana@example.com");
        Activity main = AppLauncher.launch(server);
        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_favorites, 0);
        // Waits until isLastFavoriteOrSeenEmpty(app, 1) turns false, which happens after the
        // library has loaded once.
        AppLauncher.idleUntil(() -> new AppPrefs().isLastFavoriteOrSeenEmpty(app, 1) ? null : true);

        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_home, 0);
        // Recents must list rows before the first one can be tapped.
        AppLauncher.idleUntil(() -> AppLauncher.listedItems(main.findViewById(R.id.content_frame)) > 0 ? true : null);
        tapNewestRecent(main, R.id.iv_seen);
        // The seen tap must reach the server as one entry in seens.
        AppLauncher.idleUntil(() -> serverCount(server, "v1/my_episode_data", "seens") == 1 ? true : null);

        // The day's library is kept; the history tab asks the server for its list.
        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_favorites, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the tab is selected, the kept list does not yet include the newly seen series.
        // Selecting tab 4 brings it in.
        assertFalse(texts(tab(main, 4)).contains(NEWEST_SERIES));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        waitForText(main, 4, NEWEST_SERIES);
    }
}
