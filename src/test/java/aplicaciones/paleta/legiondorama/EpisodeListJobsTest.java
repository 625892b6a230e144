package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;

import app.ads.AppPrefs;
import app.anime.detail.DetailsFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The episodes tab of a series' details, against the stub server, on a screen tall enough for every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EpisodeListJobsTest extends WithStubServer {
    /** Opens the series' details on its episodes tab and returns the episode list. */
    private static RecyclerView episodes(Activity main, int animeId, String name) throws InterruptedException {
        DetailsJobsTest.openDetails(main, animeId, name);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView list = main.findViewById(R.id.rv_episodes);
        AppLauncher.idleUntil(() -> list.getChildCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount() ? true : null);
        return list;
    }

    /** Each row's name, views and date, and whether it shows as seen. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.tv_name) + " " + text(row, R.id.tv_seens) + " " + text(row, R.id.tv_date));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static boolean seen(Activity main, int episodeId) {
        return new LibraryManager(main).findEpisodeById(episodeId).isSeen();
    }

    @Test
    public void theEpisodeListOrdersMarksSeenGroupsLongSeriesAndGuardsProContent() throws Exception {
        Activity main = AppLauncher.launch(server);
        RecyclerView list = episodes(main, 1, "Seoul Moon");
        assertEquals(Arrays.asList("3 28 2026-11-23", "2 35 2026-10-12", "1 40 2026-10-05"), rows(list));
        main.findViewById(R.id.bn_order_by).performClick();
        AppLauncher.idleUntil(() -> rows(list).equals(Arrays.asList("1 40 2026-10-05", "2 35 2026-10-12", "3 28 2026-11-23")) ? true : null);

        // Episode 2 seen, then the offer to mark the earlier ones: episode 1 too, not 3.
        list.getChildAt(1).findViewById(R.id.iv_seen).performClick();
        assertTrue(seen(main, 102));
        answerYes();
        AppLauncher.idleUntil(() -> seen(main, 101) ? true : null);
        assertFalse(seen(main, 103));

        // Logged out, "mark all" marks them here and asks the server nothing.
        main.findViewById(R.id.sw_all_as_seen).performClick();
        answerYes();
        AppLauncher.idleUntil(() -> seen(main, 103) ? true : null);
        assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("v1/my_")));

        // Over 50 episodes: groups of 50, the rest apart.
        RecyclerView groups = episodes(main, 7, "Kingdom of a Thousand Moons");
        assertEquals(Arrays.asList("Del 51 al 60", "Del 1 al 50"), Arrays.asList(text(groups.getChildAt(0), R.id.tv_title),
                text(groups.getChildAt(1), R.id.tv_title)));
        groups.getChildAt(1).performClick();
        assertEquals(52, groups.getAdapter().getItemCount());

        // A kind_content 2 series: no licence, so the prompt and no player.
        episodes(main, 9, "Estrella de Gangnam").getChildAt(0).performClick();
        assertEquals("Contenido PRO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(DetailsFragment.class, BrowseJobsTest.shown(main).getClass());
    }

    @Test
    public void afterMarkingAllTheListAndAnUncheckedSwitchShowAgainAlsoWhenTheServerRefuses() throws Exception {
        Activity main = AppLauncher.launch(server);
        episodes(main, 1, "Seoul Moon");
        Switch all = main.findViewById(R.id.sw_all_as_seen);
        all.performClick();
        answerYes();
        AppLauncher.idleUntil(() -> seen(main, 103) && main.findViewById(R.id.ll_mark_as_seen).getVisibility() == View.GONE ? true : null);
        assertTrue(all.isShown() && !all.isChecked());

        // A session the server no longer knows: mark-all gets an error status, nothing is marked.
        new AppPrefs().saveSession(main, "expired", "ana@example.com", 1);
        RecyclerView list = episodes(main, 6, "Nine Days in Busan");
        Switch again = main.findViewById(R.id.sw_all_as_seen);
        again.performClick();
        answerYes();
        AppLauncher.idleUntil(() -> list.isShown() && again.isShown() && !again.isChecked()
                && main.findViewById(R.id.iv_update).isShown() ? true : null);
        assertTrue(server.requests().contains("v1/my_full_episode {anime_id=6}"));
    }

    @Test
    public void colorsChangedOrAllMarkedWhileTheEpisodesFailedToLoad() throws Exception {
        // A link to a series the server no longer has: the details fail and no episode list is made.
        Activity main = AppLauncher.launch(server);
        main.setIntent(new Intent(main, MainActivity.class).putExtra("goTo", "synopsis").putExtra("id_anime", 99));
        ((MainActivity) main).handleIntentExtras(null);
        AppLauncher.idleUntil(() -> server.requests().contains("v1/episodes/99 {}") ? true : null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // A colour changed in the settings that the paint item opens, then back on this screen.
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.paint, 0);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt(main.getString(R.string.key_background_color_synopsis), 0xff000000).commit();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        Switch all = main.findViewById(R.id.sw_all_as_seen);
        all.performClick();
        answerYes();
        AppLauncher.idleUntil(() -> !all.isChecked() ? true : null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loggedInMarkAllIsSentAndTheServersSeenListShown() throws Exception {
        AppLauncher.logIn(server, "ana@example.com");
        Activity main = AppLauncher.launch(server);
        episodes(main, 6, "Nine Days in Busan");
        assertEquals("0/2", ((TextView) main.findViewById(R.id.tv_current_seens)).getText().toString());
        main.findViewById(R.id.sw_all_as_seen).performClick();
        answerYes();
        AppLauncher.idleUntil(() -> server.requests().contains("v1/my_full_episode {anime_id=6}") ? true : null);
        // The details are fetched again, with both episodes seen on the server.
        AppLauncher.idleUntil(() -> server.requests().stream().filter("v1/episodes/6 {}"::equals).count() == 2 ? true : null);
        AppLauncher.idleUntil(() -> "2/2".equals(((TextView) main.findViewById(R.id.tv_current_seens)).getText().toString()) ? true : null);
    }
}
