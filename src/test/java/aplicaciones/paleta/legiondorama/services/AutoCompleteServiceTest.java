/*
 * Starts AutoCompleteService against a local stub server and waits until the titles it fetches are
 * saved. It then checks that both the picker's title list and the recommended text hold them.
 */
package aplicaciones.paleta.legiondorama.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import aplicaciones.paleta.legiondorama.R;

import app.ads.AppPrefs;
import app.ads.SeriesPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AutoCompleteServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theRefreshStoresTheServersTitlesForSearch() throws Exception {
        server = new StubServer().start(0);
        // Both preference files point at the stub: MyPreference holds the request address and
        // code, and the default preferences hold a matching user code under key_la_code.
        app.getSharedPreferences("MyPreference", Context.MODE_PRIVATE).edit()
                .putString("eip", server.url()).putString("cod", "stub").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_la_code), "stub").commit();

        // The reply arrives asynchronously, so the loop below waits for it instead of asserting at
        // once.
        Robolectric.buildService(AutoCompleteService.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 15000;
        // Polls for up to 15 s, idling the main looper each round so that anything posted to it
        // can run.
        while (new AppPrefs().getSavedTitles(app).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        List<String> titles = Arrays.asList(SeriesPicker.loadSavedTitles(app));
        assertTrue(titles.toString(), titles.contains("Luna de Seúl") && titles.contains("9 Días en Busan"));
        // The recommended text holds entries as a number, two dashes and a title, for example
        // 1--Luna de Seúl.
        assertTrue(new AppPrefs().getRecommendedText(app).contains("1--Luna de Seúl"));
    }
}
