/*
 * Shows one site inside a WebView with a toolbar and a banner ad, keeping navigation inside that
 * site. The inner client re-runs scripts that hide page elements after each loaded resource and
 * when a page finishes, answers blocked URLs with an empty body, and syncs cookies at page end.
 * Back and the toolbar home button both step back through WebView history before closing the
 * activity. On platform versions below 21 it asks ProviderInstaller to update the security
 * provider.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.ResponseParser;

import app.core.shared.dialogs.AppDialogs;

import com.google.android.gms.security.ProviderInstaller;

import java.io.ByteArrayInputStream;

public class MangaActivity extends AppCompatActivity{
    WebView webView;
    private ResponseParser uiHelper;
    private AdManager adManager;
    private AppPrefs appHelper;

    private void updateSecurityProvider(){
        // Runs only below API 21; the install is asynchronous and both its success and failure
        // callbacks are ignored.
        if (android.os.Build.VERSION.SDK_INT < 21){
            try {
                ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {}

                    @Override
                    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void goBackOrFinish(){
        // Steps back through page history first and only closes the activity when there is none
        // left.
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        goBackOrFinish();
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The cookie sync manager must be created before onPageFinished calls getInstance, which
        // throws otherwise.
        CookieSyncManager.createInstance(getBaseContext());
        setContentView(R.layout.activity_manga);
        uiHelper = new ResponseParser(this);
        setupToolbar();
        adManager = new AdManager(this);
        appHelper = new AppPrefs();
        adManager.loadBanner(findViewById(R.id.adView), findViewById(R.id.inmobi_container));

        webView = findViewById(R.id.webview);
        webView.loadUrl("https://mangalibre.com/");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // JavaScript must stay enabled for the javascript: URLs that hideAdElements loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new MangaWebViewClient());
        adManager.applyMargin(webView, 5, false);
        updateSecurityProvider();

        // A result of 1 from consumeTimes with key 8 shows the library notice dialog; any other
        // result shows a short toast instead.
        if(appHelper.consumeTimes(this, 8) == 1){
            new AppDialogs(this).showLibraryNotice();
        }else{
            Toast.makeText(this , "Contenido generado y promovido por Manga Libre" , Toast.LENGTH_SHORT).show();
        }
    }

    private class MangaWebViewClient extends WebViewClient {

        /**
         * Each script runs as its own javascript: URL; the first three hide only the first element
         * matching their class, the last hides every element of its class.
         */
        public void hideAdElements(WebView web, String url){
            web.loadUrl("javascript:(function() { document.querySelector('.fb').style.visibility='hidden'; })()");
            web.loadUrl("javascript:(function() { document.querySelector('.twitter').style.visibility='hidden'; })()");
            web.loadUrl("javascript:(function() { document.querySelector('.google').style.visibility='hidden'; })()");
            web.loadUrl("javascript:(function() { document.querySelectorAll('.adsbygoogle').forEach(function(ad) { ad.style.display='none'; }); })()");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never follows a link itself: URLs containing the
            // site name are loaded explicitly and every other link is ignored.
            if(url.contains("mangalibre")){
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onLoadResource (WebView web, String url) {
            // Runs after every resource load, so elements added late by the page are hidden too.
            hideAdElements(web, url);
        }

        @Override
        public void onPageFinished(WebView view, String url){
            CookieSyncManager.getInstance().sync();
            hideAdElements(view, url);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            Toast.makeText(MangaActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (isBlockedUrl(url)) {
                // A blocked URL gets an empty text/plain response, so the request never reaches
                // the network.
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(("").getBytes()));
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }
    }

    /**
     * Plain case-sensitive substring checks on the whole URL, so a match anywhere, including the
     * query string, blocks the request.
     */
    public boolean isBlockedUrl(String url){
        return  (  (url.contains("xtremeserve"))  ||  (url.contains("https://adqy")) || (url.contains("yandex.ru")) || (url.contains("youtube")) || (url.contains("pornperfect")) || (url.contains("popads.net")) || (url.contains("seaodads.com")) || (url.contains("seaofads.com"))  ||  (url.contains("adnxs.com")) || (url.contains("googleadservices.com")) || (url.contains("adservice.google.com")) || (url.contains("ads.exdynsrv.com"))   || (url.contains("adstera"))  || (url.contains("acloudvideos.com"))  || (url.contains("brazzer")) || (url.contains("adstera")) || (url.contains("acloudvideos.com"))  || (url.contains("propvideo.net")) || (url.contains("videojs-contrib-ads"))   || (url.contains("banner.gif")) || (url.contains(".adtng"))   || (url.contains("aliente.mx")) || (url.contains(".ayads.co")) || (url.contains("asdad.xyz"))   || (url.contains("cam4-static")) || (url.contains("trick.bebi")) || (url.contains("trck.bebi"))   || (url.contains("video.laterxxx.com")) || (url.contains("waveaddy.co")) || (url.contains("tharbadir.co")) || (url.contains("myfastcdn.com")) || (url.contains("inabsolor.co")) || (url.contains("rtmark.net")) || (url.contains("adserver")) || (url.contains("ads.js")) || (url.contains("taboola.co")) || (url.contains("spolecznosci.net")) || (url.contains("googleads")) || (url.contains("googlesyndication") )  );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow behaves like back; the event is still passed on to the
        // superclass.
        if (id == android.R.id.home) {
            goBackOrFinish();
        }
        return super.onOptionsItemSelected(item);
    }


    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        uiHelper.styleToolbar(toolbar, 14);
        try {
            // Failures while setting the action bar are swallowed, and the null check keeps the up
            // button call from running without one.
            this.setSupportActionBar(toolbar);
        } catch (Exception swallow) {}
        try {
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }catch(Exception swallow){}


    }

}
