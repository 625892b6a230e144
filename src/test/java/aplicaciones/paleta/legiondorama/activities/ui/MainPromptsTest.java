/*
 * Drives MainActivity's theme prompt and a synopsis link, without launching the app, by building
 * the activity directly with Robolectric. Before each test the Picasso and Facebook content
 * providers are registered under authorities prefixed with the app's package. Dialog buttons are
 * pressed through ShadowAlertDialog, and the main looper is idled so that the work the answer
 * posts runs before AppPrefs and the fragment in content_frame are read.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import aplicaciones.paleta.legiondorama.R;

import app.ads.AppPrefs;
import app.anime.detail.DetailsFragment;
import app.anime.detail.RecentsFragment;

import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's prompts go through AppDialogs and come back through ActionListener. */
@RunWith(RobolectricTestRunner.class)
public class MainPromptsTest {

    @Before
    public void createProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "aplicaciones.paleta.legiondorama.com.squareup.picasso");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "aplicaciones.paleta.legiondorama.FacebookInitProvider");
    }

    @Test
    public void theThemeIconAsksFirstAndAYesSwitchesTheTheme() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The theme before any answer, to compare against after each prompt.
        boolean dark = new AppPrefs().isThemeDark(main);
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.iv_change_theme).performClick();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer must leave the theme as it was.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the dialog posted, so the pref is read after the answer took effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dark, new AppPrefs().isThemeDark(main));

        // From another section, the switch goes back to Recents under their own title.
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_directory, 0);
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.iv_change_theme).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(dark, new AppPrefs().isThemeDark(main));
        // After the switch the content frame holds Recents and the toolbar shows the app's
        // commercial name.
        assertEquals(RecentsFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        assertEquals(main.getString(R.string.app_comercial_name), main.toolbar.getTitle());
    }

    @Test
    public void aNotificationsSynopsisLinkOpensTheDetailsOnce() {
        // The extras ask MainActivity to open the synopsis of anime 3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("goTo", "synopsis").putExtra("id_anime", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The first idle lets the link open the details fragment.
        shadowOf(Looper.getMainLooper()).idle();
        DetailsFragment details = (DetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A second idle must not replace that fragment; the same instance staying put shows the
        // link is handled once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(details, main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // The anime id from the intent reaches the fragment as its id argument.
        assertEquals(3, details.getArguments().getInt("id"));
    }
}
