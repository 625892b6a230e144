/*
 * Shows a chat page in a WebView by loading a small HTML document whose only element is an iframe,
 * alongside a banner from AdManager and a styled toolbar with an up button. The iframe height is
 * 450 or 100 percent. It is picked from the stored chat zoom flag at start and flipped by the zoom
 * menu item, which saves the new state and reloads the HTML.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import aplicaciones.paleta.legiondorama.R;

import app.ads.ResponseParser;
import app.ads.AppPrefs;
import app.ads.AdManager;

public class ChatActivity extends AppCompatActivity {
    /**
     * Height inserted into the iframe markup, kept in step with zoomed: true means "100%" and
     * false means "450".
     */
    String frameHeight = "450";
    boolean zoomed = false;
    private ResponseParser themeHelper;
    private AdManager adManager;

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        themeHelper.styleToolbar(toolbar, 7);
        // Exceptions while setting or configuring the action bar are ignored, and the screen goes
        // on loading.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
        }
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        themeHelper = new ResponseParser(this);
        setupToolbar();

        adManager = new AdManager(this);
        adManager.loadBanner(findViewById(R.id.adView), findViewById(R.id.inmobi_container));

        // preferences must be assigned here before any menu press, since onOptionsItemSelected
        // writes the zoom flag through it.
        preferences = new AppPrefs();
        zoomed = preferences.isChatZoom(this);
        frameHeight = zoomed ? "100%" : "450";

        webView = findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        String html = "<html><body><iframe class=\"pk_video\" src=\"https://www4.cbox.ws/box/?boxid=YOUR_BOX_ID&boxtag=YOUR_BOX_TAG\" width=\"100%\" height=\"" + frameHeight + "\" allowtransparency=\"yes\" allow=\"autoplay\" frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\" scrolling=\"auto\"></iframe>\t</body></html>";
        webView.setBackgroundColor(Color.BLACK);

        // The height is fixed in the markup at load time, so changing it needs a full reload, as
        // the zoom item does.
        webView.loadData(html, "text/html", null);
        adManager.applyMargin(webView, 5, false);

    }
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.zoom) {
            // The new height is picked from the old flag before it flips. For example, zoomed
            // false gives "100%" and then zoomed becomes true, matching the mapping used in
            // onCreate.
            frameHeight = zoomed ? "450" : "100%";
            zoomed = !zoomed;
            preferences.setChatZoom(this, zoomed);

            String html = "<html><body><iframe class=\"pk_video\" src=\"https://www4.cbox.ws/box/?boxid=YOUR_BOX_ID&boxtag=YOUR_BOX_TAG\" width=\"100%\" height=\"" + frameHeight + "\" allowtransparency=\"yes\" allow=\"autoplay\" frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\" scrolling=\"auto\"></iframe>\t</body></html>";
            webView.setBackgroundColor(Color.BLACK);

            webView.loadData(html, "text/html", null);
        }
        // Home and zoom presses both still reach the superclass call; for home, this happens after
        // finish.
        return super.onOptionsItemSelected(item);
    }

    private WebView webView;
    private AppPrefs preferences;

}
