/*
 * Checks two things about AdManager: it reports no valid licence when nothing is stored, and
 * hiding ads reaches the fallback banner it puts in the container.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import aplicaciones.paleta.legiondorama.R;

import com.google.android.gms.ads.AdView;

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

    @Test
    public void theFallbackBannerIsHiddenWhenAsked() {
        // The "ads problem" setting puts InMobi's banner in the container instead of AdMob's.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_ads_problem), true).commit();
        AdManager ads = new AdManager(context);
        RelativeLayout container = new RelativeLayout(context);
        // With the setting on, loadBanner makes the fallback banner the container's first child,
        // which is the view the assertion reads.
        ads.loadBanner(new AdView(context), container);
        ads.setAdsVisible(false);
        // Hidden means INVISIBLE, not GONE, so the banner keeps its space in the layout.
        assertEquals(View.INVISIBLE, container.getChildAt(0).getVisibility());
    }
}
