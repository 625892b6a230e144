/*
 * Robolectric tests of the app's start, run against the stub server that WithStubServer starts
 * before each test and stops after it. One test rebuilds AppController by hand over a Realm file
 * written at an older schema, to check what the start does with the stored rows. One test calls
 * the push SDK's registered open handler through reflection. The other tests launch through
 * AppLauncher and read back what the start wrote to AppPrefs, AdManager and the views. Some tests
 * move the default time zone, so the zone is saved when the instance is built and restored after
 * each test.
 */
package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.activities.ui.NotificationReceivedActivity;
import aplicaciones.paleta.legiondorama.controllers.AppController;
import aplicaciones.paleta.legiondorama.models.CachedImage;
import aplicaciones.paleta.legiondorama.services.AutoCompleteService;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.DateUtils;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The process start, the splash and the checks of the first window, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends WithStubServer {

    /**
     * Robolectric's application for the test; every file, pref and shadow checked below goes
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is constructed, which is before any test body can call
     * atMidday.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // The default time zone is JVM-wide, so without this a shifted zone would leak into later
        // tests.
        TimeZone.setDefault(zone);
    }

    /** The device's clock shows midday: the splash refreshes only outside the night hours. */
    private static void atMidday() {
        // Hours to add to UTC so the local clock reads 12. Example: at 09 UTC the offset is 3 and
        // the zone becomes GMT+3; at 20 UTC it is -8 and the zone becomes GMT-8. The %+d format
        // always writes the sign, which the GMT custom zone id needs.
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    @Test
    public void theProcessStartMigratesAnOlderLibrary() {
        // A library written by an older version: schema 1, before the synopsis field existed.
        new File(app.getFilesDir(), "legion.realm").delete();
        // The row is stored under the name legion.realm at schema 1, so the restarted process has
        // to open this older file.
        Realm.getInstance(new RealmConfiguration.Builder().name("legion.realm").schemaVersion(1).build())
                .executeTransaction(realm -> {
                    CachedImage anime = realm.createObject(CachedImage.class);
                    anime.setAnimeId(7);
                    anime.setName("Kept");
                    anime.setSynopsis("Old synopsis");
                });

        // The process starts again as Android starts it: the application attached, then created.
        AppController process = new AppController();
        // attachBaseContext is protected in ContextWrapper, so it is called reflectively, and it
        // must run before onCreate because an Application has no base context until it is
        // attached.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, process, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        process.onCreate();

        // The row written with setAnimeId(7) is looked up here through the field name id.
        CachedImage anime = Realm.getDefaultInstance().where(CachedImage.class).equalTo("id", 7).findFirst();
        assertEquals("Kept", anime.getName());
        // The name survives the restart but the synopsis reads null, so the start keeps the row
        // without carrying over its synopsis value.
        assertNull(anime.getSynopsis());
    }

    @Test
    public void anOpenedPushShowsItsNotification() throws Exception {
        // The push SDK hands an opened notification to the handler the app registered at start.
        Field builder = OneSignal.class.getDeclaredField("mInitBuilder");
        // mInitBuilder is a private static field of OneSignal, which is why builder.get(null)
        // below reads it without an instance.
        builder.setAccessible(true);
        // The handler field is looked up on the builder field's declared type, so this test does
        // not depend on that type's name.
        Field handler = builder.getType().getDeclaredField("mNotificationOpenedHandler");
        handler.setAccessible(true);
        OSNotificationOpenResult opened = new OSNotificationOpenResult();
        opened.notification = new OSNotification();
        opened.notification.payload = new OSNotificationPayload();
        opened.notification.payload.title = "Nuevo episodio";
        opened.notification.payload.body = "Luna de Seúl: episodio 3";
        // The payload's additional data carries the ids and kind; the test expects id_ep to reach
        // the started intent as push_idEp.
        opened.notification.payload.additionalData = new JSONObject().put("kind", "2").put("id_ep", "103").put("id_anime", "1");
        ((OneSignal.NotificationOpenedHandler) handler.get(builder.get(null))).notificationOpened(opened);

        // The handler starts the activity through the application, so Robolectric records the
        // intent here instead of running it.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationReceivedActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("103", shown.getStringExtra("push_idEp"));
        // The recorded intent is replayed to build the activity, so its extras reach the screen
        // exactly as the handler set them.
        Activity received = Robolectric.buildActivity(NotificationReceivedActivity.class, shown).setup().get();
        // A LinkedHashSet keeps the texts in view order, so the failure message below lists them
        // as they appear.
        Set<String> texts = new LinkedHashSet<>();
        AppLauncher.collectTexts(received.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Nuevo episodio"));
    }

    @Test
    public void theSplashAsksForUpdatesWhenDueAndStartsTheTitleRefresh() throws Exception {
        // Must run before the launch, because the splash reads the device clock while it starts.
        atMidday();
        AppPrefs prefs = new AppPrefs();
        // An earlier reply of request 8 left update mode 0; a day has passed since.
        prefs.setUpdateMode(app, 0);
        prefs.getTimeUpdate(app, 5);
        // Before the launch the stored time reads 1; the check after the launch shows that the
        // splash rewrote it.
        assertEquals(1, prefs.getTimeUpdate(app, 1));

        Activity main = AppLauncher.launch(server);
        assertEquals(MainActivity.class, main.getClass());
        // The stored time now lies within one minute of the current time, so it was written during
        // this launch.
        assertTrue(new DateUtils(app).isWithin(prefs.getTimeUpdate(app, 1), 1, "mins"));
        assertEquals(0, prefs.getUpdateMode(app));
        // The first service the launch started must be AutoCompleteService.
        assertEquals(AutoCompleteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theFirstStartRatesTheDevicesCapacity() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1300 MiB of total memory, reported through the shadowed ActivityManager.
        memory.totalMem = 1300L * 1048576;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // External storage reports 100000 blocks, 50000 of them free and 50000 available; with
        // these figures and the memory above, the first launch stores 1.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);

        AppLauncher.launch(server);
        assertEquals(1, new AppPrefs().getOptimizationShowValue(app));
    }

    @Test
    public void theLicenceRefreshOfALoggedInUserGrantsNothing() throws Exception {
        // The login must come before the launch so that the header is filled from a logged-in
        // account.
        AppLauncher.logIn(server, "ana@example.com");
        Activity main = AppLauncher.launch(server);
        View header = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("ana@example.com", ((android.widget.TextView) header.findViewById(R.id.tvUserMail)).getText().toString());
        // A logged-in user without a licence gets no account-mode label, and AdManager reports no
        // valid licence.
        assertEquals(View.GONE, header.findViewById(R.id.tvAccountMode).getVisibility());
        assertFalse(new AdManager(app).hasValidLicense());
        assertEquals("", new AppPrefs().getStartEndKapi(app).get(0));
    }
}
