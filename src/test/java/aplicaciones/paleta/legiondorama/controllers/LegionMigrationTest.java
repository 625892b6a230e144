/*
 * Writes one series and one episode with only a schema version number and no migration. It then
 * reopens the same file the app's way, so LegionMigration runs from the written version up to 5,
 * and each test checks which fields keep their values.
 */
package aplicaciones.paleta.legiondorama.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import aplicaciones.paleta.legiondorama.models.CachedImage;
import aplicaciones.paleta.legiondorama.models.Episode;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A library file written at an older schema version is opened the way AppController opens it
 * (legion.realm, version 5, LegionMigration). A field a step adds did not exist in the older
 * file, so it reads back empty; fields of the older version keep their values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LegionMigrationTest {

    @Before
    public void setUp() {
        // Realm needs its init call before any configuration is built or opened, so it runs ahead
        // of every test.
        Realm.init(RuntimeEnvironment.getApplication());
    }

    private void writeAtVersion(long version) {
        // No migration is given here. The file is only stamped with the chosen version, so the
        // later open has a version to migrate from.
        Realm old = Realm.getInstance(new RealmConfiguration.Builder().name("legion.realm").schemaVersion(version).build());
        old.executeTransaction(realm -> {
            CachedImage anime = realm.createObject(CachedImage.class);
            anime.setAnimeId(7);
            anime.setName("Kept");
            anime.setSynopsis("Old synopsis");
            anime.setRating(4.5f);
            anime.setKindContent(2);
            Episode episode = realm.createObject(Episode.class);
            episode.setId(70);
            episode.setSeenDate(1234L);
        });
    }

    private Realm openAsTheApp() {
        RealmConfiguration.Builder configBuilder = new RealmConfiguration.Builder();
        configBuilder.name("legion.realm");
        configBuilder.schemaVersion(5);
        configBuilder.migration(new LegionMigration());
        return Realm.getInstance(configBuilder.build());
    }

    @Test
    public void fromVersion1EveryStepRuns() {
        writeAtVersion(1);
        Realm realm = openAsTheApp();

        // From version 1 the name survives. Synopsis, rating and kind, written as Old synopsis,
        // 4.5 and 2, read back as null or zero, and so does the episode's seen time, written as
        // 1234.
        CachedImage anime = realm.where(CachedImage.class).equalTo("id", 7).findFirst();
        assertEquals("Kept", anime.getName());
        assertNull(anime.getSynopsis());
        assertEquals(0f, anime.getRating(), 0f);
        assertEquals(0, anime.getKind());
        assertEquals(0L, realm.where(Episode.class).equalTo("id", 70).findFirst().getSeenTime());
    }

    @Test
    public void fromVersion4OnlyKindContentIsAdded() {
        writeAtVersion(4);
        Realm realm = openAsTheApp();

        // From version 4 the synopsis, the rating of 4.5 and the seen time of 1234 keep their
        // written values. Only kind, written as 2, reads back as 0.
        CachedImage anime = realm.where(CachedImage.class).equalTo("id", 7).findFirst();
        assertEquals("Old synopsis", anime.getSynopsis());
        assertEquals(4.5f, anime.getRating(), 0f);
        assertEquals(0, anime.getKind());
        assertEquals(1234L, realm.where(Episode.class).equalTo("id", 70).findFirst().getSeenTime());
    }
}
