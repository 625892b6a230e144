/*
 * Shows FaqFragment in the shared fragment-host layout, under a toolbar painted in the stored
 * theme colour and titled "Ayuda", whose up arrow closes the screen.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import android.os.Bundle;

import aplicaciones.paleta.legiondorama.R;

import app.ads.AppPrefs;
import app.screens.FaqFragment;

/**
 * The help screen: the frequently asked questions of FaqFragment under a toolbar.
 */
public class HelpActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setUpToolbar(new AppPrefs(this).getThemeColor(0), "Ayuda", true);

        // The fragment is added only on first creation; after a configuration change the fragment
        // manager's restored one is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FaqFragment()).commit();
        }
    }
}
