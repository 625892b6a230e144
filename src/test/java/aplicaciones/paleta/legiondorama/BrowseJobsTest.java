/*
 * Drives the app's browsing screens end to end under Robolectric. Each test launches the main
 * activity against the stub server it inherits, then moves through the drawer, the toolbar search,
 * list rows and filter dialogs using the static helpers. It then checks the fragment in the
 * content frame, the rows of the shared list and the requests the server recorded. Helpers that
 * read fragments or menus first drain the main looper so that posted transactions and UI work have
 * run. List checks instead poll through AppLauncher.idleUntil, because replies arrive
 * asynchronously. DetailsJobsTest reuses shown, texts and lists.
 */
package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import aplicaciones.paleta.legiondorama.controllers.LibraryManager;

import app.anime.detail.DetailsFragment;
import app.anime.detail.DirectoryFragment;
import app.anime.detail.EmissionFragment;
import app.anime.detail.EpisodePlayerFragment;
import app.anime.detail.RecentsFragment;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The browsing jobs (recents, toolbar search, directory, airing schedule) from the launcher, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest extends WithStubServer {
    /**
     * Draining the main looper first commits any pending fragment transaction, for example one
     * started by a drawer tap, so the page just requested is the one found in content_frame.
     */
    static Fragment shown(Activity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Insertion-ordered set: repeated texts collapse, and callers only test membership with
     * contains or containsAll.
     */
    static Set<String> texts(View view) {
        Set<String> texts = new LinkedHashSet<>();
        AppLauncher.collectTexts(view, texts);
        return texts;
    }

    /**
     * A position outside the laid-out window has no view holder until the scroll has been laid
     * out, so the lookup is polled until it is non-null. Each call looks the row up again, so a
     * holder rebound between two calls is picked up.
     */
    static View row(Activity main, int position) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.reciclador);
        list.scrollToPosition(position);
        return AppLauncher.idleUntil(() -> list.findViewHolderForAdapterPosition(position)).itemView;
    }

    /** Types into the toolbar's search action and submits it, as the keyboard's search key does. */
    static void search(Activity main, String text) {
        // Idles first so that the toolbar menu, and with it the search action view, exists before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View searchView = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        TextView input = searchView.findViewById(R.id.search_src_text);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Runs the navigation view's menu action for the item id as a tap would, then idles so that
     * the new page is in place for shown.
     */
    static void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The snackbar queue is one per process: one left by an earlier test would hold it. */
    static void clearSnackbars() throws Exception {
        // The queue lives in a private static field, so it is reached by reflection; setting it to
        // null drops whatever snackbar an earlier test left queued or showing.
        Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** Waits until the list holds the given number of items and its first rows show the given names. */
    static void lists(Activity main, int count, String... first) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.reciclador);
        AppLauncher.idleUntil(() -> {
            // Returning null keeps idleUntil waiting. It waits until there is an adapter, the
            // adapter reports exactly count items and, for any positive count, at least one row is
            // laid out. With count 0, Math.min gives 0, so an empty list passes without rows.
            if (list.getAdapter() == null || list.getAdapter().getItemCount() != count || list.getChildCount() < Math.min(count, 1))
                return null;
            // Each given name must equal the nombre text of the laid-out child at the same index;
            // a missing child or a different name keeps waiting. For example, lists(main, 2, "A",
            // "B") needs two items whose first two rows read A, then B.
            for (int i = 0; i < first.length; i++)
                if (i >= list.getChildCount() || !first[i].equals(((TextView) list.getChildAt(i).findViewById(R.id.nombre)).getText().toString()))
                    return null;
            return true;
        });
    }

    /** Picks an entry in a filter's choice dialog and closes it with OK. */
    static void pick(Activity main, int spinner, String label) {
        // The click opens the filter's choice dialog, and the latest dialog shown is taken to be
        // that one.
        main.findViewById(spinner).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Every entry whose label equals the text is clicked. If none matches, nothing changes and
        // OK still closes the dialog.
        for (int i = 0; i < list.getCount(); i++)
            if (label.equals(list.getItemAtPosition(i)))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // The positive button applies the choice; the idle lets the reload it triggers begin
        // before the caller checks the list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCardsFavouriteAndSeenAreStoredAndSentWhenLoggedIn() throws Exception {
        // Logging in first means the flags are sent to the server as well as stored.
        AppLauncher.logIn(server, "ana@example.com");
        Activity main = AppLauncher.launch(server);
        row(main, 0).findViewById(R.id.iv_favorite).performClick();
        row(main, 0).findViewById(R.id.iv_seen).performClick();
        // Only the episode request is awaited; the anime request is asserted right after without a
        // wait of its own.
        AppLauncher.idleUntil(() -> server.requests().stream().anyMatch(r -> r.startsWith("v1/my_episode")) ? true : null);
        // A new LibraryManager reads the flags from storage, not from the card's views.
        LibraryManager library = new LibraryManager(main);
        assertTrue(library.findAnimeById(5).isFavorite());
        assertTrue(library.findEpisodeById(502).isSeen());
        assertTrue(server.requests().contains("v1/my_anime {anime_id=5, kind=1, status=1}"));
        assertTrue(server.requests().contains("v1/my_episode {episode_id=502, status=1}"));
    }

    /** The user opens the shown screen's colour settings from its menu, changes them there and comes back. */
    static void changeInSettings(Activity main, Runnable change) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.paint, 0);
        // The preference is written after the menu action. The pause, stop, restart, start and
        // resume calls then replay a return to this activity, so the screen picks up the new
        // values on resume.
        change.run();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        host.callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitAMoment() throws InterruptedException {
        // Lets one second of wall-clock time pass while idleUntil keeps the looper running, so a
        // late reply would have had time to alter the list before the next assertion.
        long start = System.currentTimeMillis();
        AppLauncher.idleUntil(() -> System.currentTimeMillis() - start > 1000 ? true : null);
    }

    @Test
    public void aSearchSentBeforeTheResetsReplyShowsAndKeepsOnlyItsOwnResults() throws Exception {
        Activity main = AppLauncher.launch(server);
        drawer(main, R.id.nav_directory);
        main.findViewById(R.id.expand_button).performClick();
        // The full first page has 24 items, matching the limit=24 carried by the directory
        // request.
        lists(main, 24);
        // The reset's reply is dropped, and the search's is not kept as the plain directory.
        main.findViewById(R.id.fab).performClick();
        TextView input = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search)
                .getActionView().findViewById(R.id.search_src_text);
        input.setText("invierno");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        lists(main, 2, "El Jardín de Invierno", "El Jardín de Invierno: Primavera");
        // A second later, still only the two search results: no late reply replaced them.
        waitAMoment();
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.reciclador)).getAdapter().getItemCount());
        // Going home and back must show the unfiltered first page again, which would fail if the
        // search results had been kept as the directory.
        drawer(main, R.id.nav_home);
        drawer(main, R.id.nav_directory);
        main.findViewById(R.id.expand_button).performClick();
        lists(main, 24);
    }

    @Test
    public void aListFormatChosenInSettingsShowsTheLoadedDirectoryAndGoesOnAfterIt() throws Exception {
        Activity main = AppLauncher.launch(server);
        drawer(main, R.id.nav_directory);
        main.findViewById(R.id.expand_button).performClick();
        RecyclerView list = main.findViewById(R.id.reciclador);
        // Scrolls to the end on every poll so that the next page gets requested, until 30 items
        // are loaded.
        AppLauncher.idleUntil(() -> {
            list.scrollBy(0, 100000);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 30 ? true : null;
        });
        // The format value "2" is written. The checks below expect the 30 loaded items to stay and
        // the layout manager to stop being a grid.
        changeInSettings(main, () -> PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.key_directories_format), "2").commit());
        lists(main, 30);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        // Scrolling to the end after the switch and waiting must not change the total: nothing
        // beyond the 30 items is added.
        list.scrollBy(0, 100000);
        waitAMoment();
        assertEquals(30, list.getAdapter().getItemCount());
    }

    @Test
    public void offlineTheScheduleAndTheDirectoryWithNothingShownOpenAndTakeANewCardColour() throws Exception {
        Activity main = AppLauncher.launch(server);
        // Empties the snackbar queue so that the empty-result message shown offline can appear
        // among the window's texts.
        clearSnackbars();
        // With a null active network, the app's connectivity check finds no connection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        drawer(main, R.id.nav_slideshow);
        AppLauncher.idleUntil(() -> texts(main.getWindow().getDecorView()).contains("No se encontraron coincidencias") ? true : null);
        // Changes the schedule's card colour while nothing is listed. The page must still be the
        // schedule after the resume.
        changeInSettings(main, () -> PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putInt(main.getString(R.string.key_cardview_color_emission), 0xff336699).commit());
        assertEquals(EmissionFragment.class, shown(main).getClass());
        drawer(main, R.id.nav_directory);
        assertEquals(DirectoryFragment.class, shown(main).getClass());
        // Offline, the directory still opens, and the no-internet toast is the last one shown.
        assertEquals(main.getString(R.string.msg_has_not_internet), ShadowToast.getTextOfLatestToast());
        changeInSettings(main, () -> PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putInt(main.getString(R.string.key_cardview_color_directories), 0xff336699).commit());
        assertEquals(DirectoryFragment.class, shown(main).getClass());
    }

    @Test
    public void aSeenCardTakesTheDefaultColourAReusedCardNoOtherCoverAndALongPressOnlyTheDetails() throws Exception {
        Activity main = AppLauncher.launch(server);
        // Called after launch; later binds read the image-loading choice.
        downloadCovers(main);
        // No seen colour configured: the default one.
        row(main, 0).findViewById(R.id.iv_seen).performClick();
        assertEquals(main.getResources().getColor(R.color.colorPeriwinkleGray),
                ((ColorDrawable) row(main, 0).findViewById(R.id.gl_seen).getBackground()).getColor());

        // Scrolled to the last card and back and to it again, while its cover still downloads.
        RecyclerView list = main.findViewById(R.id.reciclador);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(0);
        ImageView thumb = card.itemView.findViewById(R.id.iv_thumb);
        // First waits for card 0's real cover: a BitmapDrawable not created from the placeholder
        // resource.
        AppLauncher.idleUntil(() -> thumb.getDrawable().getClass() == BitmapDrawable.class && !placeholder(thumb) ? true : null);
        // The same holder is bound to 29, then 0, then 29. It ends on card 29, whose cover has not
        // loaded, so the thumb must show the placeholder and not card 0's cover downloaded for the
        // earlier bind.
        adapter.onBindViewHolder(card, 29);
        adapter.onBindViewHolder(card, 0);
        adapter.onBindViewHolder(card, 29);
        assertTrue(placeholder(thumb));

        // performLongClick returns true when a listener handled the press; the page shown
        // afterwards must be the details.
        assertTrue(row(main, 1).performLongClick());
        assertEquals(DetailsFragment.class, shown(main).getClass());
    }

    /** Covers downloaded in the background: the first choice of the settings' image loading. */
    static void downloadCovers(Context context) {
        // commit rather than apply, so the value is already stored when the next bind reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.key_optimization_show), "0").commit();
    }

    static boolean placeholder(ImageView image) {
        // Robolectric's drawable shadow records the resource a drawable was created from, so a
        // cover loaded from the network never matches anime_folder_icon.
        return shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.anime_folder_icon;
    }

    @Test
    public void aCardOpensItsPlayerPageOrDetailsAndAProEpisodeOnlyThePrompt() throws Exception {
        Activity main = AppLauncher.launch(server);
        // The third card is episode 903 of series 9, which is kind_content 2: no licence, no player.
        row(main, 2).performClick();
        // The PRO prompt appears and the recents page stays in place, so no player was opened.
        assertEquals("Contenido PRO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(RecentsFragment.class, shown(main).getClass());

        // The list icon opens the details page. Waiting for the episodes request for anime 5
        // ensures that page's load has started before going back.
        row(main, 0).findViewById(R.id.iv_list).performClick();
        assertEquals(DetailsFragment.class, shown(main).getClass());
        AppLauncher.idleUntil(() -> server.requests().contains("v1/episodes/5 {}") ? true : null);
        main.onBackPressed();
        AppLauncher.idleUntil(() -> shown(main) instanceof RecentsFragment ? true : null);

        // A tap on the card body opens the player, which then asks for episode 502's links.
        row(main, 0).performClick();
        assertEquals(EpisodePlayerFragment.class, shown(main).getClass());
        AppLauncher.idleUntil(() -> server.requests().stream().anyMatch(r -> r.startsWith("v1/episode_links/502/")) ? true : null);
    }

    @Test
    public void aTitleSearchedInTheToolbarOpensTheDirectoryWithTheMatchingSeries() throws Exception {
        Activity main = AppLauncher.launch(server);
        // Submitted from the launcher's home page, the search switches to the directory.
        search(main, "jardín");
        assertEquals(DirectoryFragment.class, shown(main).getClass());
        main.findViewById(R.id.expand_button).performClick();
        // The lowercase query must yield exactly these three titles as the first rows.
        lists(main, 3, "Jardín de Estrellas", "El Jardín de Invierno", "El Jardín de Invierno: Primavera");
    }

    @Test
    public void theDirectoryFiltersSearchesPagesAndResets() throws Exception {
        Activity main = AppLauncher.launch(server);
        drawer(main, R.id.nav_directory);
        main.findViewById(R.id.expand_button).performClick();
        lists(main, 24);
        RecyclerView list = main.findViewById(R.id.reciclador);
        // Loading to 30 needs a second request. The assertion below finds it asking from page=24,
        // the number already loaded, with an empty search.
        AppLauncher.idleUntil(() -> {
            list.scrollBy(0, 100000);
            return list.getAdapter().getItemCount() == 30 ? true : null;
        });
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("orderBy=0, page=24, search=,")));

        // Genre and year filters apply together and leave one series.
        pick(main, R.id.ms_genre, "Drama");
        pick(main, R.id.ms_year, "2025");
        lists(main, 1, "El Jardín de Invierno");

        // The fab resets the filters, so the full first page returns.
        main.findViewById(R.id.fab).performClick();
        lists(main, 24);
        // Order Z-A and the letter E.
        ((Spinner) main.findViewById(R.id.ss_orderby)).setSelection(5, false);
        // After the reordering, the first row changes while the count stays at 24.
        lists(main, 24, "Verano en Seúl");
        ((Spinner) main.findViewById(R.id.ss_letter)).setSelection(5, false);
        lists(main, 5, "Estrella de Gangnam", "El Último Tren", "El Jardín de Invierno: Primavera",
                "El Jardín de Invierno", "Ecos del Río Han");
        // A search on top of order and letter keeps both, so the two matches come in the same
        // reversed order.
        search(main, "invierno");
        lists(main, 2, "El Jardín de Invierno: Primavera", "El Jardín de Invierno");

        main.findViewById(R.id.fab).performClick();
        lists(main, 24);
        // The last request after the reset has every filter empty, letter, orderBy and page at 0,
        // and limit 24. startsWith allows anything that follows in the recorded string.
        assertTrue(server.requests().get(server.requests().size() - 1).startsWith(
                "v1/directories {genre=, letter=0, limit=24, not_genre=, orderBy=0, page=0, search=, season=, status=, type=, year=}"));
        // Every filter spinner is back on its first entry too.
        assertEquals("Todos", ((Spinner) main.findViewById(R.id.ms_genre)).getSelectedItem());
        assertEquals("Todos", ((Spinner) main.findViewById(R.id.ms_year)).getSelectedItem());
        assertEquals(0, ((Spinner) main.findViewById(R.id.ss_orderby)).getSelectedItemPosition());
        assertEquals("Todas", ((Spinner) main.findViewById(R.id.ss_letter)).getSelectedItem());
    }

    @Test
    public void aDirectoryResultOpensItsDetailsAndARemovedSeriesOnlyTheNotice() throws Exception {
        Activity main = AppLauncher.launch(server);
        drawer(main, R.id.nav_directory);
        main.findViewById(R.id.expand_button).performClick();
        search(main, "ecos");
        lists(main, 1, "Ecos del Río Han");
        // The removed series only raises the notice; the directory stays shown.
        row(main, 0).findViewById(R.id.cv_row).performClick();
        assertEquals("Atención", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(DirectoryFragment.class, shown(main).getClass());

        search(main, "luna de");
        lists(main, 1, "Luna de Seúl");
        row(main, 0).findViewById(R.id.cv_row).performClick();
        assertEquals(DetailsFragment.class, shown(main).getClass());
        // The details page receives the series id as its "id" argument.
        assertEquals(1, shown(main).getArguments().getInt("id"));
        AppLauncher.idleUntil(() -> texts(main.getWindow().getDecorView()).contains("Seoul Moon") ? true : null);
    }

    @Test
    public void theAiringScheduleListsSearchesAndOpensASeries() throws Exception {
        Activity main = AppLauncher.launch(server);
        drawer(main, R.id.nav_slideshow);
        assertEquals(EmissionFragment.class, shown(main).getClass());
        lists(main, 3, "Luna de Seúl", "Código Hanok", "El Jardín de Invierno: Primavera");

        // The queue is emptied before a search expected to find nothing, so that its message can
        // be shown and read.
        clearSnackbars();
        search(main, "zzz");
        AppLauncher.idleUntil(() -> texts(main.getWindow().getDecorView()).contains("No se encontraron coincidencias") ? true : null);
        search(main, "hanok");
        lists(main, 1, "Código Hanok");
        // A schedule row opens the series details, whose server data then appears.
        row(main, 0).findViewById(R.id.cv_row).performClick();
        assertEquals(DetailsFragment.class, shown(main).getClass());
        AppLauncher.idleUntil(() -> texts(main.getWindow().getDecorView()).contains("Hanok Code") ? true : null);
    }
}
