package aplicaciones.paleta.legiondorama.activities.ui;

import android.os.Build;
import android.os.Bundle;

import aplicaciones.paleta.legiondorama.R;

import app.ads.AppPrefs;
import app.screens.FaqFragment;
import app.screens.PreferencesFragment;

/**
 * The settings screen: PreferencesFragment with the groups of the int extra "section" (0 for every
 * group, else the calling screen's own group), or the help's FaqFragment for section 10, under a
 * toolbar in the theme colour.
 */
public class SettingsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        int section = getIntent().getIntExtra("section", 0);
        setUpToolbar(new AppPrefs(this).getThemeColor(0), section == 10 ? "Ayuda" : "Configuración", true);
        applyThemeChange();

        if (savedInstanceState == null && section == 10) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FaqFragment()).commit();
        } else if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putInt("section", section);
            PreferencesFragment preferencesFragment = new PreferencesFragment();
            preferencesFragment.setArguments(arguments);
            getFragmentManager().beginTransaction().replace(R.id.content_frame, preferencesFragment).commit();
        }
    }

    /**
     * Repaints the toolbar and status bar with the stored theme colour, after a theme preference
     * changes.
     */
    public void applyThemeChange() {
        int primaryColor = new AppPrefs(this).getThemeColor(0);
        toolbar.setBackgroundColor(primaryColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(primaryColor);
        }
    }
}
