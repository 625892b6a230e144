/*
 * Exercises AppPrefs storage rules: ad counters keyed by category, flag and index; cached values
 * by index; the stream address chosen from the stored and user codes; and the prefix codes of
 * stream links. setLaCode writes the user's code to the default preferences, where
 * resolveStreamUrl compares it with the code stored at index 16.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import aplicaciones.paleta.legiondorama.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppPrefsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPrefs prefs = new AppPrefs();

    private void setLaCode(String code) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_la_code), code).commit();
    }

    @Test
    public void counterWrapsPast99To21AndCategory3ReadsCategory1() {
        // The last argument is the current count: 98 becomes 99, but 99 wraps to 21 rather than
        // 100.
        prefs.incrementCounter(context, 0, true, 0, 98);
        assertEquals(99, prefs.getCounter(context, 0, true, 0));
        prefs.incrementCounter(context, 0, true, 0, 99);
        assertEquals(21, prefs.getCounter(context, 0, true, 0));

        prefs.incrementCounter(context, 1, false, 1, 40);
        // Category 3 reads through category 1's key, so the 41 written under category 1 reads back
        // under category 3.
        assertEquals(prefs.getCounterKey(1, false, 1), prefs.getCounterKey(3, false, 1));
        assertEquals(41, prefs.getCounter(context, 3, false, 1));
        // Category 3 is never written.
        prefs.incrementCounter(context, 3, false, 1, 60);
        assertEquals(41, prefs.getCounter(context, 1, false, 1));
    }

    @Test
    public void eachCategoryKeepsFourSeparateCounters() {
        // Categories 0 to 2, each with both flag values and indices 0 and 1, must give four
        // distinct keys, so no two counters in a category share storage.
        for (int category = 0; category < 3; category++) {
            HashSet<String> keys = new HashSet<>(Arrays.asList(
                    prefs.getCounterKey(category, true, 0), prefs.getCounterKey(category, true, 1),
                    prefs.getCounterKey(category, false, 0), prefs.getCounterKey(category, false, 1)));
            assertEquals("category " + category, 4, keys.size());
        }
    }

    @Test
    public void lowIndicesAreStoredEncryptedAndHigherOnesPlain() {
        // The cipher refuses here, so an encrypted value comes back empty.
        prefs.setEncryptedValue(context, " secret ", 4);
        // Index 4 goes through the cipher. Index 5 is stored as plain text and comes back trimmed:
        // " plain " reads as plain.
        assertEquals("", prefs.getCacheValue(context, 4));
        prefs.setEncryptedValue(context, " plain ", 5);
        assertEquals("plain", prefs.getCacheValue(context, 5));
    }

    @Test
    public void streamBaseIsTheStoredAddressOnlyWhenTheCodesMatch() {
        prefs.setEncryptedValue(context, "http://127.0.0.1:8080/", 15);
        prefs.setEncryptedValue(context, "abc", 16);
        setLaCode("abc");
        // The code stored at index 16 equals the user's code, so the address stored at index 15 is
        // put in front of the path.
        assertEquals("http://127.0.0.1:8080/api/x", prefs.resolveStreamUrl(context, "api/x", 0));

        // Other code: the hidden default, which decodes to nothing here.
        setLaCode("other");
        assertEquals("api/x", prefs.resolveStreamUrl(context, "api/x", 0));

        // "keshite" clears the stored code and resets the user's code.
        prefs.setEncryptedValue(context, "keshite", 16);
        assertEquals("api/x", prefs.resolveStreamUrl(context, "api/x", 0));
        assertEquals("", prefs.getCacheValue(context, 16));
        assertEquals("nothing", prefs.getLaCode(context));

        // Flag "f" set: the cacheKeys index stored under "con_to" names the prefix.
        context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE).edit().putString("f", "1").commit();
        prefs.setEncryptedValue(context, "not-a-number", 5);
        // A value at index 5 that is not a number gives no prefix, so the path comes back
        // unchanged.
        assertEquals("api/x", prefs.resolveStreamUrl(context, "api/x", 0));
    }

    @Test
    public void urlPrefixesGiveTheirTypes() {
        // The first two characters choose the type and are dropped. "1-", "2-" and "3-" also
        // reverse the rest ("abc" and "cba" swap) and give types 1, 1 and 2. "P-", "F-" and "E-"
        // keep the rest as it is and give types 4, 5 and 6.
        assertEquals(Arrays.asList("abc", "1"), prefs.parseUrlPrefix(context, "2-cba"));
        assertEquals(Arrays.asList("cba", "1"), prefs.parseUrlPrefix(context, "1-abc"));
        assertEquals(Arrays.asList("cba", "2"), prefs.parseUrlPrefix(context, "3-abc"));
        assertEquals(Arrays.asList("x", "4"), prefs.parseUrlPrefix(context, "P-x"));
        assertEquals(Arrays.asList("x", "5"), prefs.parseUrlPrefix(context, "F-x"));
        assertEquals(Arrays.asList("x", "6"), prefs.parseUrlPrefix(context, "E-x"));
        // "S" followed by 1 gives type 1, and followed by 9 gives type 2. An unknown prefix such
        // as "Z-" keeps the whole link and gives type 0.
        assertEquals(Arrays.asList("x", "1"), prefs.parseUrlPrefix(context, "S1x"));
        assertEquals(Arrays.asList("x", "2"), prefs.parseUrlPrefix(context, "S9x"));
        assertEquals(Arrays.asList("Z-x", "0"), prefs.parseUrlPrefix(context, "Z-x"));
    }
}
