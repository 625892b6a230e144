package aplicaciones.paleta.legiondorama.activities.ui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import aplicaciones.paleta.legiondorama.R;

/**
 * A screen under the app's toolbar (view R.id.toolbar of its layout), whose up arrow closes it.
 */
public abstract class ToolbarActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Takes the layout's toolbar as the action bar, in the given colour. A null title keeps the
     * activity's own.
     */
    protected void setUpToolbar(int color, String title, boolean showUp) {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(color);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(showUp);
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
