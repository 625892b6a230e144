package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The licence check refuses every stored licence these tests can write: none is valid, and no
 * test builds a key that would pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdManagerTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPrefs prefs = new AppPrefs();

    private String daysFromNow(int days) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * DAY));
    }

    /** Stores start, end and a key that is not the one the check expects. */
    private void storeLicence(String start, String end) {
        prefs.saveStartEndKapi(context, start, end, false);
        context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE).edit()
                .putString("kapi", "not-the-key").commit();
    }

    @Test
    public void refusesWithNoStoredLicence() {
        assertFalse(new AdManager(context).hasValidLicense());
    }

    @Test
    public void refusesAndForgetsALicenceOutsideItsWindow() {
        storeLicence(daysFromNow(2), daysFromNow(30));
        assertFalse(new AdManager(context).hasValidLicense());
        assertEquals("", prefs.getStartEndKapi(context).get(0));

        storeLicence(daysFromNow(-30), daysFromNow(-2));
        assertFalse(new AdManager(context).hasValidLicense());
        assertEquals("", prefs.getStartEndKapi(context).get(2));
    }

    @Test
    public void refusesAKeyThatDoesNotMatchItsDates() {
        storeLicence(daysFromNow(-2), daysFromNow(30));
        assertFalse(new AdManager(context).hasValidLicense());
        assertEquals(daysFromNow(30), prefs.getStartEndKapi(context).get(1));
    }
}
