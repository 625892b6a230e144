/*
 * Robolectric tests that drive the account flows against the stub server held by WithStubServer.
 * Each test opens the main window through AppLauncher.launch, and openLogin goes from its drawer
 * to LoginActivity. Forms are filled and their buttons clicked, and the app's prompts are answered
 * through the latest AlertDialog. The test then waits on toasts or started intents with
 * AppLauncher.idleUntil. Results are checked in the stored session (kind at index 0, token at 1,
 * mail at 2) and by asking the server directly with that session.
 */
package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import aplicaciones.paleta.legiondorama.activities.ui.LoginActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.activities.ui.RecoverActivity;

import app.ads.AppPrefs;
import app.anime.detail.RecentsFragment;

import com.facebook.FacebookActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Logging in and out from the drawer, and the account screens: sign-up, log-in, recovery, Facebook. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends WithStubServer {

    /**
     * The application context, where AppPrefs reads and writes the session the assertions check.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * performIdentifierAction on this menu runs an item's handler without opening the drawer.
     */
    static Menu drawer(Activity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    static void waitForToast(String text) throws InterruptedException {
        // The supplier gives null until the latest toast matches, so idleUntil keeps idling, or
        // fails after its 60 s limit.
        AppLauncher.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null);
    }

    private String loginKind() {
        // The login kind is "0" when logged out and "1" after a form log-in or sign-up, as the
        // tests below expect.
        return new AppPrefs().getSessionInfo(app).get(0);
    }

    /** From the main window's drawer, logged out, as the user opens the account screen. */
    private static LoginActivity openLogin(Activity main) {
        drawer(main).performIdentifierAction(R.id.nav_session, 0);
        // The LoginActivity is built from the intent the main window actually started, so it gets
        // that intent's extras.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void fill(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static AlertDialog latestDialog() {
        // This is the dialog shown last; the tests answer the app's prompts through its buttons.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theSessionItemOpensTheLoginFormOrConfirmsTheLogOut() throws Exception {
        // Logged out, the session item must start LoginActivity and finish the main window.
        Activity main = AppLauncher.launch(server);
        drawer(main).performIdentifierAction(R.id.nav_session, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // logIn signs up on the server and stores a kind-1 session, so the next launch starts
        // logged in.
        AppLauncher.logIn(server, "ana@example.com");
        AppCompatActivity loggedIn = (AppCompatActivity) AppLauncher.launch(server);
        // Going to the notifications page first lets the check below see the log-out bring the
        // recent episodes back.
        drawer(loggedIn).performIdentifierAction(R.id.nav_notification, 0);
        drawer(loggedIn).performIdentifierAction(R.id.nav_session, 0);
        // The positive button confirms the log-out, and idling runs the work it posts.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", loginKind());
        SharedPreferences stored = app.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        // Tests hold no licence, so only the session keys are seen going.
        for (String key : new String[]{"token_s", "email_s"})
            assertFalse(key, stored.contains(key));
        // The content frame is back on RecentsFragment, and its list must refill from the server.
        assertEquals(RecentsFragment.class, loggedIn.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        AppLauncher.idleUntil(() -> AppLauncher.listedItems(loggedIn.findViewById(R.id.content_frame)) > 0 ? true : null);
    }

    @Test
    public void backOnTheSignUpConfirmationGivesTheFormBack() throws Exception {
        LoginActivity login = openLogin(AppLauncher.launch(server));
        login.findViewById(R.id.tv_sign_up).performClick();
        fill(login, R.id.acet_mail, "ana@example.com");
        fill(login, R.id.password, "secreto12");
        fill(login, R.id.password_conf, "secreto12");
        // In sign-up mode the button asks for confirmation before sending anything.
        login.findViewById(R.id.bn_login).performClick();
        // Backing out of the confirmation must hide the progress bar and show the form again.
        latestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, login.findViewById(R.id.pb_progress).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.nsv_login_form).getVisibility());
    }

    @Test
    public void signingUpSavesTheSessionAndItsYesUploadsTheDevicesLibrary() throws Exception {
        Activity main = AppLauncher.launch(server);
        // Logged out, the newest episode's series is starred on this device.
        RecyclerView recents = main.findViewById(R.id.reciclador);
        // The newest episode's series is starred while logged out, so it is held only on the
        // device.
        recents.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_favorite).performClick();
        LoginActivity login = openLogin(main);
        login.findViewById(R.id.tv_sign_up).performClick();
        fill(login, R.id.acet_mail, "ana@example.com");
        fill(login, R.id.password, "secreto12");
        fill(login, R.id.password_conf, "secreto12");
        login.findViewById(R.id.bn_login).performClick();
        // The positive button confirms the sign-up.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForToast("Cuenta creada: ana@example.com");
        assertEquals("1", loginKind());
        // Index 2 of the session info holds the mail.
        assertEquals("ana@example.com", new AppPrefs().getSessionInfo(app).get(2));
        // The next dialog offers to upload the device's library, and this answers yes.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = AppLauncher.idleUntil(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // A null form makes a GET with the stored token. The starred series coming back as the
        // first favourite shows the upload reached the server.
        JSONObject library = AppLauncher.ask(server, "v1/my_anime_data", null).getJSONObject("response");
        assertEquals("El Jardín de Invierno: Primavera", library.getJSONArray("favorites").getJSONObject(0).getString("name"));
    }

    @Test
    public void logInShowsTheServersRefusalOfAWrongPasswordThenSavesTheSession() throws Exception {
        AppLauncher.logIn(server, "ana@example.com");
        // The account exists on the server with logIn's password, but the local session is cleared
        // so that the form opens logged out.
        new AppPrefs().clearSession(app);
        LoginActivity login = openLogin(AppLauncher.launch(server));
        fill(login, R.id.acet_mail, "ana@example.com");
        // This is not logIn's password, so the server refuses it and the kind stays "0".
        fill(login, R.id.password, "secreto9");
        login.findViewById(R.id.bn_login).performClick();
        waitForToast("Contraseña incorrecta");
        assertEquals("0", loginKind());

        // This is the password logIn signed up with.
        fill(login, R.id.password, "secreto1");
        login.findViewById(R.id.bn_login).performClick();
        waitForToast("Bienvenido ana@example.com");
        assertEquals("1", loginKind());
        // No upload: straight to the main window.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the negative button's handler before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFormRefusesABadMailAndAShortPasswordWithoutSending() throws Exception {
        LoginActivity login = openLogin(AppLauncher.launch(server));
        TextInputLayout mail = login.findViewById(R.id.til_mail), password = login.findViewById(R.id.til_password);
        // This mail must be rejected on the form, and the password error must stay null, so only
        // the mail is flagged.
        fill(login, R.id.acet_mail, "ana@example");
        fill(login, R.id.password, "secreto1");
        login.findViewById(R.id.bn_login).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), String.valueOf(mail.getError()));
        assertNull(password.getError());

        fill(login, R.id.acet_mail, "ana@example.com");
        // A five-character password is refused, while the eight-character one above passed.
        fill(login, R.id.password, "corta");
        login.findViewById(R.id.bn_login).performClick();
        assertNull(mail.getError());
        assertEquals(login.getString(R.string.error_invalid_password), String.valueOf(password.getError()));

        // A sent request would end in the server's message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No toast and a visible form show that neither bad entry reached the server.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.nsv_login_form).getVisibility());
    }

    @Test
    public void recoveryRefusesAnUnknownMailThenItsCodeSetsANewPassword() throws Exception {
        AppLauncher.logIn(server, "ana@example.com");
        new AppPrefs().clearSession(app);
        LoginActivity login = openLogin(AppLauncher.launch(server));
        // This mail has no account, so the server's refusal shows and no screen starts.
        fill(login, R.id.acet_mail, "luis@example.com");
        login.findViewById(R.id.tv_recover_password).performClick();
        waitForToast("No existe una cuenta con ese correo");
        assertNull(shadowOf(login).getNextStartedActivity());

        fill(login, R.id.acet_mail, "ana@example.com");
        login.findViewById(R.id.tv_recover_password).performClick();
        // A known mail starts the recovery screen, and the toast confirms that the request was
        // registered.
        Intent next = AppLauncher.idleUntil(() -> shadowOf(login).getNextStartedActivity());
        assertEquals("Solicitud de recuperación registrada para ana@example.com", ShadowToast.getTextOfLatestToast());

        // The code the server mailed.
        String code = server.mailedCode("ana@example.com");
        // RecoverActivity is built from the intent LoginActivity started.
        RecoverActivity recover = Robolectric.buildActivity(RecoverActivity.class, next).setup().get();
        fill(recover, R.id.et_recover_token, code);
        fill(recover, R.id.et_recover_password, "nuevaClave1");
        recover.findViewById(R.id.bn_recover_send).performClick();
        waitForToast("Contraseña actualizada");
        // Once the password changes, the recovery screen returns to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(recover).getNextStartedActivity().getComponent().getClassName());
        // Logging in straight on the server with the new password must report success 1.
        assertEquals(1, AppLauncher.ask(server, "v2/login", "email=ana%40example.com&password=nuevaClave1&provider_id=normal").getInt("success"));
    }

    @Test
    public void theFacebookCardStartsTheSdksActivity() throws Exception {
        LoginActivity login = openLogin(AppLauncher.launch(server));
        // The card starts the Facebook SDK's activity for a result; only the started component is
        // checked.
        login.findViewById(R.id.cv_fb).performClick();
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
