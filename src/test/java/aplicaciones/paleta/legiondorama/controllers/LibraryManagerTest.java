/*
 * Saves series from a details reply through LibraryManager, marks episodes seen and unseen, and
 * exports the library, reading results back from the default Realm. setUp sets the default
 * configuration before it creates the manager. detailsReply and seenEpisode build the shared
 * fixtures, and the tests save a series before marking its episodes.
 */
package aplicaciones.paleta.legiondorama.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import aplicaciones.paleta.legiondorama.models.AnimeEpisode;
import aplicaciones.paleta.legiondorama.models.CachedImage;
import aplicaciones.paleta.legiondorama.models.Episode;
import aplicaciones.paleta.legiondorama.models.EpisodeDetail;

import app.ads.AppPrefs;

import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The library as the details, episodes and library screens use it, on the Realm configuration
 * AppController sets as default.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LibraryManager library;

    @Before
    public void setUp() {
        Realm.init(context);
        // Same name, version 5 and migration as the app's default. It is set before the manager is
        // created and before the assertions read Realm.getDefaultInstance.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("legion.realm")
                .schemaVersion(5).migration(new LegionMigration()).build());
        library = new LibraryManager(context);
    }

    /** The "anime" object of a details reply (request 9), with every key saveAnimeFromJson reads. */
    private JSONObject detailsReply() throws Exception {
        // The ids arrive as strings ("12" and "0") and rating is JSON null, which the tests expect
        // to read back as 12, 0 and 0f.
        return new JSONObject("{\"name\":\"Series\",\"synopsis\":\"About\",\"alternative_name\":\"Alt\","
                + "\"japanese_name\":\"Jp\",\"type\":\"Dorama\",\"start_date\":\"2020-01-01\",\"end_date\":\"\","
                + "\"duration\":\"45 min\",\"genres\":\"Drama\",\"season\":\"Invierno\",\"seens\":\"1200\","
                + "\"sequel\":\"\",\"sequel_id\":\"0\",\"prequel\":\"Before\",\"prequel_id\":\"12\",\"rating\":null,"
                + "\"kind_content\":2,\"next_episode_date\":1700000000,\"last_episode_date\":1690000000,"
                + "\"status\":\"Próximamente\",\"ext\":\"png\",\"extCover\":\"jpg\"}");
    }

    private Episode seenEpisode(int episodeId, int animeId) {
        // The detail is read through Gson, saved under the given series id and then marked seen,
        // so every caller gets an episode that is already seen.
        EpisodeDetail detail = new Gson().fromJson("{\"id\":" + episodeId + ",\"name\":\"3\",\"seen\":false}", EpisodeDetail.class);
        Episode episode = library.saveEpisodeFromDetail(detail, animeId);
        library.setEpisodeSeen(episode, true);
        return episode;
    }

    @Test
    public void savesSeriesFromDetailsReplyOnce() throws Exception {
        library.saveAnimeFromJson(45, detailsReply(), "[{\"id\":301}]", 24);
        // Saving the same id twice must update a single object: the count at the end is 1, not 2.
        library.saveAnimeFromJson(45, detailsReply(), "[{\"id\":301}]", 24);

        CachedImage anime = library.findAnimeById(45);
        assertTrue(anime.isStored());
        assertEquals("Series", anime.getName());
        assertEquals(12, anime.getPrequelId());
        assertEquals(0, anime.getSequelId());
        // The null rating reads as 0. The episode count of 24 comes from the last argument, not
        // from a key of the reply.
        assertEquals(0f, anime.getRating(), 0f);
        assertEquals(2, anime.getKind());
        assertEquals(24, anime.getEpisodes());
        // The episodes list argument is stored as text and parses back to the same id, 301.
        assertEquals(301, new JSONArray(anime.getEpisodesJson()).getJSONObject(0).getInt("id"));
        assertEquals("jpg", anime.getExtCover());
        assertEquals(1, Realm.getDefaultInstance().where(CachedImage.class).findAll().size());
    }

    @Test
    public void replyMissingAKeyIsKeptButNotMarkedStored() throws Exception {
        JSONObject reply = detailsReply();
        // Without "status" the name is still saved, but isStored stays false.
        reply.remove("status");
        library.saveAnimeFromJson(46, reply, "[]", 0);

        CachedImage anime = library.findAnimeById(46);
        assertEquals("Series", anime.getName());
        assertFalse(anime.isStored());
    }

    @Test
    public void togglingAnEpisodeSeenUpdatesHistoryAndClearsItsCache() throws Exception {
        AppPrefs prefs = new AppPrefs();
        // A non-empty cached list under index 5, which marking an episode seen must empty.
        prefs.setLastFavoriteOrSeen(context, "[{\"episode_id\":1}]", 5);
        library.saveAnimeFromJson(45, detailsReply(), "[]", 24);

        Episode episode = seenEpisode(301, 45);

        assertTrue(library.findEpisodeById(301).isSeen());
        assertTrue(episode.getSeenTime() > 0);
        assertTrue(prefs.isLastFavoriteOrSeenEmpty(context, 5));
        List<AnimeEpisode> history = library.getLastSeenEpisodes();
        assertEquals(1, history.size());
        assertEquals(301, history.get(0).getEid());
        assertEquals("Series", history.get(0).getAnimeName());

        // Saving episode 301 again from a new detail and then unmarking it leaves no seen
        // episodes, so the count drops to 0.
        library.setEpisodeSeen(library.saveEpisodeFromDetail(new EpisodeDetail(301, "3", "", 0), 45), false);
        assertFalse(library.findEpisodeById(301).isSeen());
        assertEquals(0, library.findSeenEpisodes().size());
    }

    @Test
    public void exportsFlaggedSeriesAndSeenEpisodes() throws Exception {
        JSONObject empty = new JSONObject(library.exportLibraryJson());
        // With nothing flagged or seen, the export reports success 0 and an empty response array.
        assertEquals(0, empty.getInt("success"));
        assertEquals(0, empty.getJSONArray("response").length());

        library.saveAnimeFromJson(45, detailsReply(), "[]", 24);
        library.saveAnimeFromJson(46, detailsReply(), "[]", 24);
        // Flag 3 on series 45 comes out as watch_after. Series 46 has no flag and is left out, so
        // the two entries are series 45 and then episode 301.
        library.updateAnimeFlag(3, 45, true);
        seenEpisode(301, 45);

        JSONObject export = new JSONObject(library.exportLibraryJson());
        assertEquals(1, export.getInt("success"));
        JSONArray entries = export.getJSONArray("response");
        assertEquals(2, entries.length());
        JSONObject anime = entries.getJSONObject(0);
        assertEquals(45, anime.getInt("id"));
        assertTrue(anime.getBoolean("watch_after"));
        assertFalse(anime.getBoolean("favorite"));
        // Series entries carry kind 1 and seen episodes carry kind 2, which tells the two apart in
        // one array.
        assertEquals(1, anime.getInt("kind"));
        JSONObject episode = entries.getJSONObject(1);
        assertEquals(301, episode.getInt("id"));
        assertTrue(episode.getBoolean("episode_seen"));
        assertEquals(2, episode.getInt("kind"));
    }
}
