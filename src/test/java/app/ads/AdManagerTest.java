package app.ads;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The licence check refuses when nothing is stored; no test writes a licence. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void refusesWithNoStoredLicence() {
        assertFalse(new AdManager(context).hasValidLicense());
    }
}
