package aplicaciones.paleta.legiondorama.activities.ui;

import android.os.Bundle;

/**
 * The web player for providers with restricted access: the provider's embed page in the ad-blocking
 * web view, titled with the series and episode, filtered by that provider's ad-host rules.
 */
public class WebVideoActivity extends MyAdBlocksWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getIntent().getStringExtra("anime") + " - " + getIntent().getStringExtra("episode"));
    }

    @Override
    protected String getPlayerOption() {
        String player = getIntent().getStringExtra("player");
        return player != null ? player : "";
    }

    @Override
    protected void loadPage() {
        webView.loadUrl(getIntent().getStringExtra("video_url"));
    }
}
