package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Every layout, menu and settings screen of the app inflates through the app's own resources, in
 * an activity with the app's theme, and the menu items meet what the code that handles them needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    /** A settings fragment the screens are loaded into, as the app's settings fragment does. */
    public static class ScreensFragment extends PreferenceFragment {
    }

    private AppCompatActivity activity;
    private final List<String> failures = new ArrayList<>();

    @Before
    public void startActivity() {
        // The host creates the manifest's providers before the first activity: Facebook's one
        // initialises the SDK that its LoginButton (activity_login) needs.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "aplicaciones.paleta.legiondorama.FacebookInitProvider");
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    @Test
    public void everyLayoutMenuAndSettingsScreenInflates() throws Exception {
        for (Field field : own(R.layout.class, "layout")) {
            try {
                LayoutInflater.from(activity).inflate(field.getInt(null), new FrameLayout(activity), false);
            } catch (Throwable e) {
                failures.add("layout " + field.getName() + ": " + e);
            }
        }
        for (Field field : own(R.menu.class, "menu")) {
            try {
                checkMenu(field.getName(), field.getInt(null));
            } catch (Throwable e) {
                failures.add("menu " + field.getName() + ": " + e);
            }
        }
        ScreensFragment screens = new ScreensFragment();
        activity.getFragmentManager().beginTransaction().add(screens, "screens").commitNow();
        for (Field field : own(R.xml.class, "xml")) {
            // The file provider's paths are no settings screen (DownloadJobsTest hands a video
            // through them).
            if (field.getName().equals("video_paths"))
                continue;
            try {
                screens.addPreferencesFromResource(field.getInt(null));
            } catch (Throwable e) {
                failures.add("xml " + field.getName() + ": " + e);
            }
        }
        // Every section finds both theme keys: they sit in the screen that every section loads.
        ScreensFragment general = new ScreensFragment();
        activity.getFragmentManager().beginTransaction().add(general, "general").commitNow();
        general.addPreferencesFromResource(R.xml.pref_general);
        for (int key : new int[] {R.string.pref_key_theme, R.string.pref_key_subtheme}) {
            if (general.findPreference(activity.getString(key)) == null) {
                failures.add("pref_general lacks " + activity.getString(key));
            }
        }
        assertEquals(String.join("\n", failures), 0, failures.size());
    }

    /** The fields of an R class that name the app's own files (R also lists the libraries'). */
    private static List<Field> own(Class<?> type, String directory) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (new File("src/main/res/" + directory + "/" + field.getName() + ".xml").exists()) {
                fields.add(field);
            }
        }
        return fields;
    }

    private void checkMenu(String name, int id) {
        PopupMenu popup = new PopupMenu(activity, new View(activity));
        popup.inflate(id);
        Menu menu = popup.getMenu();
        assertTrue(menu.size() > 0);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The fragments cast the search item's action view to SearchView and collapse it.
            if (item.getItemId() == R.id.search && !(item.getActionView() instanceof SearchView)) {
                failures.add("menu " + name + ": the search item has no SearchView");
            }
        }
    }
}
