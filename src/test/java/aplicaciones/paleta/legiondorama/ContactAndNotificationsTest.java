/*
 * Exercises the contact form, the list of stored notifications and the opening of a received push,
 * under Robolectric against the stub server. Notifications are put straight into the app's SQLite
 * database through Cupboard. The list page is then opened from the drawer and its rows are tapped.
 * A tap that leads elsewhere starts an activity; the test takes that intent from the shadow and
 * builds a new MainActivity from it to follow the link. shownTexts and shownPage drain the main
 * looper before reading.
 */
package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.activities.ui.NotificationReceivedActivity;
import aplicaciones.paleta.legiondorama.models.Notification;

import app.anime.database.SqliteHelper;
import app.anime.detail.DetailsFragment;
import app.anime.detail.EpisodePlayerFragment;

import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** The contact form, the notifications list and a received push. */
@RunWith(RobolectricTestRunner.class)
public class ContactAndNotificationsTest extends WithStubServer {

    /**
     * The application context, used for the database and for the push call, independent of any
     * launched activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Unordered set of every text collected from the activity's window.
     */
    private static Set<String> shownTexts(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> texts = new HashSet<>();
        AppLauncher.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static Fragment shownPage(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the action (button 1) or the delete icon (button 2) of a listed notification. */
    private static void tapRow(Activity activity, int position, int button) {
        RecyclerView list = activity.findViewById(R.id.rv_notifications_list);
        // The row must already be laid out: findViewHolderForAdapterPosition gives null otherwise.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(button == 1 ? R.id.bn_goto : R.id.iv_remove).performClick();
    }

    private DatabaseCompartment notifications() {
        // Each call opens a writable database through SqliteHelper and wraps it for Cupboard puts
        // and queries.
        return CupboardFactory.cupboard().withDatabase(new SqliteHelper(app).getWritableDatabase());
    }

    @Test
    public void theContactFormComesWithTheSessionsMailAndSendsOnlyWithAComment() throws Exception {
        // Logged in beforehand, so the form can show the session's mail.
        AppLauncher.logIn(server, "ana@example.com");
        Activity main = AppLauncher.launch(server);
        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_send, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ana@example.com", ((EditText) main.findViewById(R.id.etMail)).getText().toString());

        // The support library keeps one snackbar queue per process: start from an empty one.
        Field queue = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("snackbarManager");
        queue.setAccessible(true);
        queue.set(null, null);
        ((EditText) main.findViewById(R.id.etCountry)).setText("México");
        // Submitted with a country but no comment.
        main.findViewById(R.id.btn_enviar).performClick();
        // idleFor advances the looper clock by one second, so delayed UI work has run before the
        // texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The missing-comment message shows, no toast is raised and nothing was sent.
        assertTrue(shownTexts(main).contains("Favor de proporcionar un comentario."));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(shownTexts(main).contains("Escribe un comentario"));

        ((EditText) main.findViewById(R.id.etComentario)).setText("Más series de Corea, por favor");
        main.findViewById(R.id.btn_enviar).performClick();
        AccountJobsTest.waitForToast("Gracias, recibimos tu sugerencia");
        String sent = server.requests().stream().filter(r -> r.startsWith("v1/suggestions")).findFirst().get();
        // The whole request is the failure message, so a mismatch shows what was actually sent.
        assertTrue(sent, sent.contains("comment=Más series de Corea, por favor, country=México, email=ana@example.com"));
    }

    @Test
    public void aRowShownAfterOneWithoutRemovalCanStillBeRemoved() throws Exception {
        Activity main = AppLauncher.launch(server);
        // Two rows in storage: the first is the notice whose row lacks removal, the second an
        // episode notice.
        notifications().put(new Notification(0, "Aviso", "Sin acciones", 99, 0));
        notifications().put(new Notification(303, "Nuevo episodio", "Código Hanok 3 ya disponible", 1, 3));
        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_notification, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Scrolling reuses the notice's row for the episode's.
        RecyclerView list = main.findViewById(R.id.rv_notifications_list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.iv_remove).getVisibility());
    }

    @Test
    public void theNotificationsListWelcomesThenOpensEachStoredPushOrDeletesIt() throws Exception {
        Activity main = AppLauncher.launch(server);
        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_notification, 0);
        // With nothing stored, the page shows only its welcome text.
        assertTrue(shownTexts(main).contains("Bienvenido"));

        notifications().put(new Notification(303, "Nuevo episodio", "Código Hanok 3 ya disponible", 1, 3));
        notifications().put(new Notification(0, "Nueva serie", "Luna de Seúl se estrena", 2, 1));
        // The notifications are stored after the page was shown, so the test leaves and reopens it
        // to list them.
        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_home, 0);
        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_notification, 0);
        Set<String> listed = shownTexts(main);
        assertTrue(listed.contains("Nuevo episodio") && listed.contains("Nueva serie"));
        assertFalse(listed.contains("Bienvenido"));

        // The second row's action starts MainActivity with a link. Building a new activity from
        // that intent follows it to the details of series 1.
        tapRow(main, 1, 1);
        Intent details = shadowOf(main).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, details).setup().get();
        assertEquals(1, ((DetailsFragment) shownPage(main)).getArguments().getInt("id"));

        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_notification, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The first row's action leads to the player, with the episode and its series as
        // arguments.
        tapRow(main, 0, 1);
        Intent player = shadowOf(main).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, player).setup().get();
        EpisodePlayerFragment page = (EpisodePlayerFragment) shownPage(main);
        assertEquals(303, page.getArguments().getInt("id"));
        assertEquals(3, page.getArguments().getInt("anime_id"));

        AccountJobsTest.drawer(main).performIdentifierAction(R.id.nav_notification, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The delete icon removes the first row from the screen and from storage, leaving one
        // stored notification.
        tapRow(main, 0, 2);
        listed = shownTexts(main);
        assertFalse(listed.contains("Nuevo episodio"));
        assertTrue(listed.contains("Nueva serie"));
        assertEquals(1, notifications().query(Notification.class).list().size());
    }

    @Test
    public void anOpenedPushShowsItselfAndItsTapOpensItsEpisode() throws Exception {
        AppLauncher.launch(server);
        JSONObject data = new JSONObject().put("kind", "1").put("id_ep", "303").put("id_anime", "3");
        // custom carries a JSON string holding the id and the extra data; its id matches the one
        // passed to handleNotificationOpen.
        JSONObject push = new JSONObject().put("title", "Nuevo episodio").put("alert", "Código Hanok 3 ya disponible")
                .put("custom", new JSONObject().put("i", "push-1").put("a", data).toString());
        OneSignal.handleNotificationOpen(app, new JSONArray().put(push), false, "push-1");

        // The started activity is read from the application's shadow, because the push was opened
        // from the context rather than from an activity.
        Intent opened = AppLauncher.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(NotificationReceivedActivity.class.getName(), opened.getComponent().getClassName());
        Activity received = Robolectric.buildActivity(NotificationReceivedActivity.class, opened).setup().get();
        Set<String> shown = shownTexts(received);
        assertTrue(shown.contains("Nuevo episodio") && shown.contains("Código Hanok 3 ya disponible"));

        // The row's action forwards to MainActivity with a "video" link, and the received screen
        // then finishes.
        tapRow(received, 0, 1);
        Intent link = shadowOf(received).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("video", link.getStringExtra("goTo"));
        assertEquals(303, link.getIntExtra("id_ep", 0));
        assertEquals(3, link.getIntExtra("id_anime", 0));
        assertTrue(received.isFinishing());
    }
}
