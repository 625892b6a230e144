/*
 * Starts its own stub server, launches the app through AppLauncher and checks the first row of the
 * recent-episodes list. It then records a view of that episode on the server, taps the FAB and
 * waits until the row's count goes from 39 to 40. The server is stopped in a finally block, so a
 * failed assertion does not leave it running.
 */
package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theSplashOpensTheMainWindowWithTheServersRecentEpisodes() throws Exception {
        StubServer server = new StubServer().start(0);
        try {
            Activity main = AppLauncher.launch(server);
            assertEquals(MainActivity.class, main.getClass());
            RecyclerView list = main.findViewById(R.id.reciclador);
            // The holder exists only because the launch has already laid out the list; position 0
            // is the newest entry.
            RecyclerView.ViewHolder newest = list.findViewHolderForAdapterPosition(0);
            // The catalogue's newest episode: episode 2 of series 5, released 2026-11-27.
            assertTrue(AppLauncher.listedItems(list) > 1);
            Set<String> texts = new HashSet<>();
            AppLauncher.collectTexts(newest.itemView, texts);
            assertTrue(texts.contains("El Jardín de Invierno: Primavera"));
            assertTrue(texts.contains("2026-11-27"));
            // 39 is the server's view count for this episode before the request below.
            assertEquals("39", ((TextView) newest.itemView.findViewById(R.id.tv_seens)).getText().toString());

            // A view of that episode counted on the server; the FAB reloads the list and shows it.
            assertEquals(1, AppLauncher.ask(server, "v1/episode_links/502/7/0", null).getInt("success"));
            main.findViewById(R.id.fab).performClick();
            // The lambda returns true only once row 0 exists and shows 40, and null otherwise; the
            // null check covers the moment while the reload has no row bound at position 0.
            AppLauncher.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null && "40".equals(((TextView)
                    list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_seens)).getText().toString()) ? true : null);
        } finally {
            // Runs even when an assertion fails, so the server started above is always stopped.
            server.stop();
        }
    }
}
