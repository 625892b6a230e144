/*
 * Tests the series details page, opened the way a notification link opens it. The test sets a
 * "synopsis" intent on the launched MainActivity, calls handleIntentExtras and waits for a text
 * from the server's reply. It then checks the information shown, how often the stub server was
 * asked, the library flags and rating sent for a logged-in user, and the links to comments,
 * sharing, related series and the directory. It reuses BrowseJobsTest's text and fragment helpers.
 */
package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.RatingBar;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.activities.ui.FbCommentsActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.models.CachedImage;

import app.ads.AppPrefs;
import app.anime.detail.DirectoryFragment;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The series details jobs, opened as a notification's link opens them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DetailsJobsTest extends WithStubServer {
    /** Opens a series' details through MainActivity's "synopsis" link and waits for the given text. */
    static Set<String> openDetails(Activity main, int animeId, String text) throws InterruptedException {
        // Replacing the intent and calling handleIntentExtras directly reuses the running activity
        // instead of building a new one.
        main.setIntent(new Intent(main, MainActivity.class).putExtra("goTo", "synopsis").putExtra("id_anime", animeId));
        ((MainActivity) main).handleIntentExtras(null);
        shadowOf(Looper.getMainLooper()).idle();
        return waitForText(main, text);
    }

    static Set<String> waitForText(Activity main, String text) throws InterruptedException {
        // Returns the text set in which the wanted text first appeared, so callers can check other
        // texts from that same moment.
        return AppLauncher.idleUntil(() -> {
            Set<String> texts = BrowseJobsTest.texts(main.getWindow().getDecorView());
            return texts.contains(text) ? texts : null;
        });
    }

    private long count(String request) {
        // Counts exact matches only; a request with any other parameters is not counted.
        return server.requests().stream().filter(request::equals).count();
    }

    @Test
    public void theInformationTabShowsTheServersDataThenTheStoredCopyUntilUpdated() throws Exception {
        Activity main = AppLauncher.launch(server);
        Set<String> texts = openDetails(main, 1, "Seoul Moon");
        assertTrue(texts.containsAll(Arrays.asList("Luna de Seúl", "Seoul-ui Dal", "Dorama", "60 min.", "3", "121",
                "2026-10-05", "Estreno", "Otoño", "Romance", "Drama")));
        // The first opening fetches the series' episodes once.
        assertEquals(1, count("v1/episodes/1 {}"));

        // Opening again, then allowing half a second and an idle for any reply, must not add a
        // request: the stored copy is shown instead.
        openDetails(main, 1, "Seoul Moon");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("v1/episodes/1 {}"));

        // The update icon forces a second fetch.
        main.findViewById(R.id.iv_update).performClick();
        AppLauncher.idleUntil(() -> count("v1/episodes/1 {}") == 2 ? true : null);
    }

    @Test
    public void theSuggestionsOfferOnlyWellFormedStoredTitles() throws Exception {
        // A title with a comma splits into "3--Hanok" and " el código": one well-formed entry.
        new AppPrefs().setRecommendedText(RuntimeEnvironment.getApplication(), "3--Hanok, el código");
        Activity main = AppLauncher.launch(server);
        openDetails(main, 1, "Seoul Moon");
        TextView second = main.findViewById(R.id.tv_aleatory_two);
        assertEquals("Hanok", second.getText().toString());
        // Tapping the suggestion opens that series, whose details show its alternative title.
        second.performClick();
        waitForText(main, "Hanok Code");
    }

    @Test
    public void theLibraryFlagsAreToggledStoredAndSent() throws Exception {
        AppLauncher.logIn(server, "ana@example.com");
        Activity main = AppLauncher.launch(server);
        openDetails(main, 2, "Winter Garden");
        int[] icons = {R.id.iv_favorite, R.id.iv_follow, R.id.iv_waiting_list, R.id.iv_finished};
        // Two rounds. The first click on each icon sets its flag (status 1), and the second clears
        // it (status 0). After each round, all four stored flags must agree and a request for each
        // kind from 1 to 4 with that status must arrive.
        for (int status = 1; status >= 0; status--) {
            for (int icon : icons)
                main.findViewById(icon).performClick();
            CachedImage stored = new LibraryManager(main).findAnimeById(2);
            boolean on = status == 1;
            assertEquals(Arrays.asList(on, on, on, on),
                    Arrays.asList(stored.isFavorite(), stored.isFollowing(), stored.isWaitingList(), stored.isFinished()));
            for (int kind = 1; kind <= 4; kind++) {
                // sent is a new effectively final local on each pass, so the lambda can capture
                // it.
                String sent = "v1/my_anime {anime_id=2, kind=" + kind + ", status=" + status + "}";
                AppLauncher.idleUntil(() -> server.requests().contains(sent) ? true : null);
            }
        }
    }

    @Test
    public void ratingAsksToLogInThenSendsTheScoreAndShowsTheNewAverage() throws Exception {
        Activity main = AppLauncher.launch(server);
        openDetails(main, 1, "Seoul Moon");
        // Logged out, the rating icon only asks the user to log in.
        main.findViewById(R.id.imageView_rating_scd).performClick();
        assertEquals("Inicia sesión", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        AppLauncher.logIn(server, "ana@example.com");
        main.findViewById(R.id.imageView_rating_scd).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar_dialogbox_comment)).setRating(4);
        rating.findViewById(R.id.button_dialogBox_rating).performClick();
        TextView average = main.findViewById(R.id.textView_ratingCount_scd);
        AppLauncher.idleUntil(() -> "4.0".equals(average.getText().toString()) ? true : null);
        assertTrue(server.requests().contains("v1/rating {anime_id=1, score=4}"));
    }

    @Test
    public void relatedSeriesGenresCommentsAndShare() throws Exception {
        Activity main = AppLauncher.launch(server);
        openDetails(main, 5, "Winter Garden: Spring");

        main.findViewById(R.id.iv_comment).performClick();
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertEquals(FbCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("a5", comments.getStringExtra("comment"));

        // The recents reply carried the flag f, so the share item is there.
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        // The started intent is a chooser; the send intent itself is wrapped in EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("El Jardín de Invierno: Primavera"));

        // The prequel link opens series 2 in the same frame.
        main.findViewById(R.id.tv_prequel).performClick();
        waitForText(main, "Winter Garden");
        assertEquals(2, BrowseJobsTest.shown(main).getArguments().getInt("id"));

        RecyclerView genres = main.findViewById(R.id.rv_genres);
        // Only laid-out genre rows are searched, and the Misterio button there opens the directory
        // filtered by that genre.
        for (int i = 0; i < genres.getChildCount(); i++)
            if (((TextView) genres.getChildAt(i).findViewById(R.id.bn_genre)).getText().toString().equals("Misterio"))
                genres.getChildAt(i).findViewById(R.id.bn_genre).performClick();
        assertEquals(DirectoryFragment.class, BrowseJobsTest.shown(main).getClass());
        main.findViewById(R.id.expand_button).performClick();
        // The filtered directory lists three series in this order.
        BrowseJobsTest.lists(main, 3, "El Último Tren", "Secretos de Daegu", "El Jardín de Invierno");
    }
}
