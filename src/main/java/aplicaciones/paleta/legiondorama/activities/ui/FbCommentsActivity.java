package aplicaciones.paleta.legiondorama.activities.ui;

import android.os.Bundle;

/**
 * The comment thread of a series ("a" + id) or an episode ("e" + id): Facebook's comments plugin
 * for the app's share address of that thread key.
 */
public class FbCommentsActivity extends MyAdBlocksWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Comentarios");
    }

    @Override
    protected void loadPage() {
        String threadUrl = "http://anime-share.example?msg=" + getIntent().getStringExtra("comment");
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>"
                + "<div id=\"fb-root\"></div>"
                + "<script async defer src=\"https://connect.facebook.net/es_LA/sdk.js#xfbml=1&version=v3.2\"></script>"
                + "<div class=\"fb-comments\" data-href=\"" + threadUrl + "\" data-width=\"100%\" data-numposts=\"10\"></div>"
                + "</body></html>";
        webView.loadDataWithBaseURL("https://www.facebook.com", html, "text/html", "utf-8", null);
    }
}
