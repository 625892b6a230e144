/*
 * Drives a WebView-based video player that works with many source codes such as F2, FIRE or
 * RANDOM, and that code picks the branch in nearly every method. Intercepted URLs are loaded or
 * classified as playable streams, and JavaScript is injected after each finished load to click
 * play buttons or hide page elements. WebSettings and the user agent are tuned per source, and a
 * found stream is routed to a player, downloader, external app or cast session. State shared
 * across calls is loadAttempts, reloadPending, selectedOption and the cast fields; casting needs
 * initCast first, then setUpCastButton and registerCastListener.
 */
package aplicaciones.paleta.legiondorama.video;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.ExoPlayerActivity;
import aplicaciones.paleta.legiondorama.activities.ui.HelpActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MyAdBlocksWebViewActivity;
import aplicaciones.paleta.legiondorama.casty.CastSessionManager;
import aplicaciones.paleta.legiondorama.casty.CastMediaInfo;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import app.ads.AppPrefs;
import app.net.util.DownloadHelper;
import app.ads.ResponseParser;

import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Helper para gestionar la lógica relacionada con video (exit, downloads, RemoteMedia, WebView configuration, UA, carga de URLs).
 */
public class VideoPlayerHelper {

    /**
     * Every dialog, toast, activity launch and AppPrefs cache read in this class goes through this
     * context.
     */
    private Context context;

    /**
     * Stays null until initCast succeeds; the cast setup methods catch the resulting exception,
     * and dispatch case 5 checks for null before use.
     */
    private CastSessionManager castSession;
    /**
     * Stream URL handed to the cast device. It is set by showCastButton and dispatch case 5, and
     * read by buildCastMediaInfo; onConnected loads media only when it is non-empty.
     */
    private String castUrl = "";
    /**
     * Set only by initCast and used only for cast metadata; parameters of the same name in
     * startPlayback and the download methods shadow it rather than update it.
     */
    private String animeTitle = "";
    private String episodeNumber = "";
    /**
     * Index picked in the single-choice dialog, with -1 meaning nothing picked yet.
     * dispatchPlayerChoice resets it to -1 after each dispatch so a new dialog does not reuse an
     * old pick.
     */
    private int selectedOption = -1;
    /**
     * Null until setUpCastButton or applyRemoteButtonRules looks it up from the activity;
     * showCastButton and dispatch case 5 depend on one of them having run.
     */
    private MediaRouteButton mediaRouteButton;
    /**
     * Stored by applyPlayerSettings and fed back into it by loadInWebView, so the last value given
     * by an outside call keeps ruling later internal loads.
     */
    private boolean deferRender = false;
    /**
     * Set by the challenge branch of loadCandidateUrl and cleared at the end of handlePageLoaded,
     * which then reloads pageUrl once.
     */
    private boolean reloadPending = false;
    /**
     * Incremented on every handlePageLoaded call and never reset in this class, so the FIRE limits
     * (< 2, == 1, <= 3) count loads over the helper's whole lifetime.
     */
    private int loadAttempts = 0;

    /**
     * Only the context is set here; cast and button fields wait for their own setup calls.
     */
    public VideoPlayerHelper(Context context) {
        this.context = context;
    }

    /**
     * Java passes these arguments by value, so the updated flag and resolution come back in a
     * list: index 0 holds changedResolution (Boolean) and index 1 holds currentResolution
     * (String). videoType, source and url must be non-null, because the first condition dereferences
     * all three. A url that matches no branch is not loaded.
     */
    public ArrayList<Object> loadCandidateUrl(int playerId, WebView webView, LinearLayout progressBar, String videoType, String pageUrl, String source, String url, String currentResolution, boolean changedResolution) {
        // Video type "2" with an F2/A2 source, excluding the two hosts named in the condition.
        if (videoType.equals("2") && (source.contains("F2") || source.contains("A2")) && !url.contains("adexchangecloud") && !url.contains("yandex")) {
            // Each quality branch loads the URL, and currentResolution changes only when the URL's
            // marker differs from it. Checks run 1080, 720, 480, 360, so a URL with two markers
            // takes the first in that order. Example: url with "720p" and currentResolution
            // "1080p" loads and returns "720p"; if currentResolution is already "720p", the final
            // branch still loads but keeps "720p".
            if (url.contains("rapidvideo.com/e") && (url.contains("720p") || url.contains("480p") || url.contains("360p") || url.contains("1080p"))) {
                // corregir url con calidad
                if (url.contains("1080p") && !currentResolution.equals("1080p")) {
                    webView.loadUrl(url);
                    currentResolution = "1080p";
                } else if (url.contains("720p") && !currentResolution.equals("720p")) {
                    webView.loadUrl(url);
                    currentResolution = "720p";
                } else if (url.contains("480p") && !currentResolution.equals("480p")) {
                    webView.loadUrl(url);
                    currentResolution = "480p";
                } else if (url.contains("360p") && !currentResolution.equals("360p")) {
                    webView.loadUrl(url);
                    currentResolution = "360p";
                } else {
                    // caso para caso inicial
                    webView.loadUrl(url);
                }
                // JavaScript is turned off for later pages in this view after the quality URL is
                // requested, and the change flag is cleared so the caller knows the switch was
                // handled.
                webView.getSettings().setJavaScriptEnabled(false);
                changedResolution = false;
            } else {
                //caso para el resto proveedores F2
                if (source.contains("F2") || source.contains("A2")) {
                    if (url.contains("playercdn") && url.contains("mp4")) {
                        webView.loadUrl(url);
                    }
                }
            }
        } else if ((source.contains("F2") || source.contains("A2")) && url.contains("playercdn") && url.contains("mp4") && !url.contains("adexchangecloud")) {
            webView.loadUrl(url);
        } else if ((source.contains("F4") || source.contains("A4") || source.contains("X4")) && url.contains("mime") && url.contains("oloadcdn") && url.contains("mp4") && !url.contains("ads.com") && !url.contains("popads")) {
            webView.loadUrl(url);
            WebSettings webSettings = webView.getSettings();
            webSettings.setBlockNetworkImage(true);
            webSettings.setLoadsImagesAutomatically(false);
        } else if ((source.contains("F5") || source.contains("A5") || source.contains("X5") || source.contains("FJK")) && url.contains("nance") && url.contains("mp4")) {
            webView.loadUrl(url);
        } else if ((url.contains("boom") || url.contains("tvani") || url.contains("flv.net") || url.contains("tio")) && (url.contains("chk_jschl") || url.contains("jschl_answer"))) {
            progressBar.setVisibility(View.VISIBLE);
            CookieManager.getInstance().getCookie(url);
            CookieSyncManager.getInstance().sync();
            webView.loadUrl(url);
            reloadPending = true;

        } else if ((url.contains("boom") || url.contains("tvani") || url.contains("flv.net") || url.contains("tio")) && !url.contains("chk_jschl") && !url.contains("jschl_answer") && !url.contains(pageUrl)) {
            webView.loadUrl(pageUrl);
        } else if (source.equals("RANDOM") && url.contains("video") && !url.equals(pageUrl)) {
            webView.loadUrl(url);
            changedResolution = false;
        } else if (source.contains("FIRE") && url.contains("mediafire") && url.contains("download_repair")) {
            webView.loadUrl(url);
            changedResolution = false;
        } else if (source.contains("FIRE") && url.contains("mediafire") && url.contains("download") && url.endsWith(".mp4")) {
            webView.loadUrl(url);
            changedResolution = false;
        } else {
            // FIRE and FIRE-3 skip a file URL equal to pageUrl, FIRE-2 does not; URLs containing
            // download are excluded from both.
            if (source != null) {
                if ((source.equals("FIRE") || source.equals("FIRE-3")) && url.contains("mediafire") && url.contains("file") && !url.equals(pageUrl) && !url.contains("download")) {
                    webView.loadUrl(url);
                } else if (source.equals("FIRE-2") && url.contains("mediafire") && url.contains("file") && !url.contains("download")) {
                    webView.loadUrl(url);
                }
            }

        }

        // Index 0 is the Boolean and index 1 the String, matching what the caller casts back.
        ArrayList<Object> objects = new ArrayList<>();
        objects.add(changedResolution);
        objects.add(currentResolution);
        return objects;
    }

    /**
     * Atiende los eventos de terminación de carga de página.
     *
     * @return booleano indicando si aún debe solicitarse el clic del botón de ok en rapidvideo
     */
    public boolean handlePageLoaded(String source, String pageUrl, boolean gotUrlDownload, boolean gotUrlNoDownload, int playerId, WebView webView, String urlLoaded, LinearLayout progressBar, boolean requestClickedOk, boolean controlsEnabled) {
        // Loads that this method triggers itself are counted as well when they finish.
        loadAttempts++;

        // While on a challenge URL the page is sent back to pageUrl and the method returns early,
        // so no clicks run and any pending reload waits for a later call.
        if ((urlLoaded.contains("boom") || urlLoaded.contains("tvani") || urlLoaded.contains("flv.net") || urlLoaded.contains("tio")) && (urlLoaded.contains("chk_jschl") || urlLoaded.contains("jschl_answer"))) {
            progressBar.setVisibility(View.VISIBLE);
            CookieSyncManager.getInstance().sync();
            webView.loadUrl(pageUrl);
            return requestClickedOk;
        } else if ((urlLoaded.contains("boom") || urlLoaded.contains("tvani") || urlLoaded.contains("flv.net") || urlLoaded.contains("tio")) && !urlLoaded.contains("chk_jschl") && !urlLoaded.contains("jschl_answer") && urlLoaded.equals(pageUrl)) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        try {
            // Only for player 1 before any stream URL is known: the page HTML is passed to
            // window.HTMLOUT.processHTML so the page content can be searched for a stream.
            if (playerId == 1 && !gotUrlDownload && !gotUrlNoDownload && !source.contains("F0")) {
                webView.loadUrl("javascript:window.HTMLOUT.processHTML" +
                        "('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        } catch (Exception ec) {

        }

        // The exact F1C checks come before the F1 contains-check because F1C also contains F1; F1B
        // is sent to the F3 branch instead.
        if (source.equals("F1C") || source.equals("F1C-2") || source.equals("A3")) {
            webView.loadUrl("javascript:(function() { document.getElementById('start').click(); })()");

        } else if (source.contains("F1") && !source.equals("F1B")) {
            webView.loadUrl("javascript:(function() { document.getElementsByTagName('img')[0].click();})()");
        } else if (source.contains("F2") || source.contains("A2")) {
            // The F2/A2 clicks run at most once per request: requestClickedOk goes false and is
            // returned so the caller stops asking again.
            if (requestClickedOk && controlsEnabled) {
                webView.loadUrl("javascript:(function() { document.getElementById('confirm').click(); })()");
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('btn-ddd')[0].click(); })()");
                webView.loadUrl("javascript:(function() { document.getElementById('top350d').style.display='none'; })()");
                try {
                    webView.loadUrl("javascript:(function() { document.getElementsByClassName('vjs-big-play-button')[0].click(); })()");
                } catch (Exception ec) {

                }
                requestClickedOk = false;
            }
        } else if (source.contains("F3") || (source.equals("F1B"))) {
            webView.loadUrl("javascript:(function() { document.getElementsByClassName('vid_play')[0].click(); })()");
        } else if (source.contains("F4") || source.contains("A4") || source.contains("X4")) {
            // The ad box is hidden and images are blocked before the player container is clicked,
            // and image blocking is set again after the click.
            try {
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('mgbox')[0].style.display='none'; })()");
                WebSettings webSettings = webView.getSettings();
                webSettings.setBlockNetworkImage(true);
                webSettings.setLoadsImagesAutomatically(false);
            } catch (Exception ec) {

            }

            webView.loadUrl("javascript:(function() { document.getElementById('anim-container').click(); })()");
            WebSettings webSettings = webView.getSettings();
            webSettings.setBlockNetworkImage(true);
            webSettings.setLoadsImagesAutomatically(false);
        } else if (source.contains("F5") || source.contains("A5") || source.contains("X5") || source.contains("FJK")) {
            webView.loadUrl("javascript:(function() { document.getElementsByClassName('vjs-big-play-button')[0].click(); })()");
        } else if ((source.contains("F6"))) {
            webView.loadUrl("javascript:(function() { document.getElementsByClassName('jw.icon-playback')[0].click(); })()");
            webView.loadUrl("javascript:(function() { document.getElementsByClassName('close-button')[0].click(); })()");
        } else if (source.contains("FIRE") && urlLoaded.contains("mediafire")) {
            // Hides up to three ad blocks and two page sections before the reload logic below.
            try {
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('m-ad')[0].style.display='none'; })()");
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('m-ad')[1].style.display='none'; })()");
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('m-ad')[2].style.display='none'; })()");
                webView.loadUrl("javascript:(function() { document.getElementById('upsellBox').style.display='none';})()");
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('DLExtraInfo-wrap')[0].style.display='none'; })()");
            } catch (Exception ec) {

            }

            // A file page that differs from pageUrl is reloaded every time. The same page
            // is reloaded only while loadAttempts < 2, which in practice means the first finished
            // load.
            if (!gotUrlDownload && (source.equals("FIRE") || source.equals("FIRE-3")) && urlLoaded.contains("/file/") && !urlLoaded.equals(pageUrl)) {
                webView.loadUrl(urlLoaded);
            } else if (!gotUrlDownload && (source.equals("FIRE") || source.equals("FIRE-3")) && urlLoaded.contains("/file/") && loadAttempts < 2) {
                webView.loadUrl(urlLoaded);
            }

        } else if (source.contains("FIRE") && (urlLoaded.contains("Redirect") && !gotUrlDownload)) {

            // On a Redirect page FIRE-2 goes back to pageUrl only on the first counted load, while
            // FIRE does so while loadAttempts is 1, 2 or 3.
            if (source.equals("FIRE-2") && loadAttempts == 1) {
                webView.loadUrl(pageUrl);
            } else if (source.equals("FIRE") && loadAttempts <= 3) {
                webView.loadUrl(pageUrl);
            }
        }


        // The reload requested by loadCandidateUrl runs here, after the source steps, and only
        // once.
        if (reloadPending) {
            webView.loadUrl(pageUrl);
            reloadPending = false;
        }
        return requestClickedOk;
    }

    /**
     * Returns 0 when nothing playable is found; other values come from the cached rules or the
     * branches below, and resolveAmazonUrl acts on 3. popads and challenge URLs return 0 before
     * the cached rules, so rules can override every other built-in branch.
     */
    public int classifyUrl(String urlLoaded, String source, String pageUrl, WebView webView, LinearLayout progressBar) {
        if ((urlLoaded.contains("boom") || urlLoaded.contains("tvani") || urlLoaded.contains("flv.net") || urlLoaded.contains("tio")) && (urlLoaded.contains("chk_jschl") || urlLoaded.contains("jschl_answer"))) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Source is upper-cased here only, so rule sources and the checks below compare against
        // upper-case codes.
        String sub = source.toUpperCase();

        if (urlLoaded.contains("popads") || urlLoaded.contains("chk_jschl") || urlLoaded.contains("jschl_answer")) {
            return 0;
        }

        int ruleOption = findRuleOption(urlLoaded, sub);
        if (ruleOption > -1) {
            return ruleOption;
        }
        if (sub.contains("STREAM") && (urlLoaded.contains("mime") && urlLoaded.contains("verystream") && urlLoaded.contains("mp4") && !urlLoaded.contains("ads.com"))) {
            return 2;
        }

        if (sub.contains("VID") && urlLoaded.contains("mp4") && urlLoaded.contains("validto") && !urlLoaded.contains("ads.com") && !urlLoaded.contains(pageUrl) && urlLoaded.contains("videos2")) {
            return 2;
        }
        // For FHD the matching redirect URL is also loaded in the view before returning 1.
        if (sub.contains("FHD") && (
                urlLoaded.contains("fvs.io/redirector")
                        || urlLoaded.contains("leasewebcdn.me/token")
        )) {
            webView.loadUrl(urlLoaded);
            return 1;
        }
        if (urlLoaded.contains("m3u8") && urlLoaded.contains("jawcloud.co")) {
            return 2;
        }
        if (urlLoaded.contains("m3u8") && urlLoaded.contains("vidlox")) {
            return 2;
        }
        // Option 3 is returned only for exact F1A on the storage host with download or share,
        // which is the case resolveAmazonUrl rewrites.
        if ((sub.equals("F1A") && urlLoaded.contains("content-na.drive.amazonaws") && (urlLoaded.contains("download") || urlLoaded.contains("share")))) {
            return 3;
        } else if (!urlLoaded.contains(".gif") && sub.contains("F1C-ZON") && urlLoaded.contains("content-na.drive.amazonaws")) {
            return 1;
        } else if ((sub.equals("F1C-DRIVE") || sub.equals("FGOD")) && urlLoaded.contains("googleusercontent") && urlLoaded.contains("download")) {
            return 1;
        } else if (sub.contains("F1S-AD")) {
            // On the file page of F1S-AD the download buttons are clicked, and no value is
            // returned, so the call ends with 0 until a later URL matches the /d/ branch.
            if (urlLoaded.contains("zippyshare.com/v")) {
                try {
                    webView.loadUrl("javascript:(function() { document.getElementsByClassName('download')[0].click(); })()");
                    webView.loadUrl("javascript:(function() { document.getElementById('dlbutton').click(); })()");
                    webView.loadUrl("javascript:(function() { document.getElementById('dlbutton').click(); })()");
                } catch (Exception ec) {

                }

            } else if (urlLoaded.contains("zippyshare.com/d/") && urlLoaded.contains("mp4")) {
                return 2;
            }
        } else if ((sub.equals("F1C") || sub.equals("F1C-2") || sub.equals("A3") || (sub.contains("F1S") && !sub.contains("F1S-MS") || sub.equals("F1NIX") || sub.equals("FMP4"))) && urlLoaded.endsWith("mp4") && !urlLoaded.contains("ads.com") && !urlLoaded.equals(pageUrl)) {
            // Exact F1S with a mediafire URL gets 4; the other sources in that group get 2.
            if (sub.equals("F1S") && urlLoaded.contains("mediafire")) {
                return 4;
            } else {
                return 2;
            }

        } else if ((sub.equals("F1C") || sub.equals("F1C-2") || sub.equals("A3") || (sub.contains("F1S") && !sub.contains("F1S-MS") || sub.equals("F1NIX") || sub.equals("FMP4"))) && urlLoaded.contains("googleapis.com") && urlLoaded.contains(".mp4") && !urlLoaded.equals(pageUrl)) {
            return 2;
        } else if (!urlLoaded.contains(".gif") && (sub.contains("F1") && !sub.contains("F1S-MS") && urlLoaded.contains("mediafire") && !sub.contains("F1B") && !sub.contains("ZON") && !sub.contains("DRIVE"))) {
            if (urlLoaded.contains("download") && urlLoaded.contains("mp4") && !urlLoaded.contains("ads.com")) {
                return 1;
            } else if (urlLoaded.endsWith(".mp4")) {
                return 1;
            } else if (urlLoaded.contains("mediafire.com") && urlLoaded.contains("download") && !urlLoaded.contains("ads.com")) {
                return 1;
            }
        } else if (sub.contains("FJK")) {
            // FJK accepts several host keywords combined with mp4, any URL ending in mp4 other
            // than the page, or a fixed dl path.
            if (urlLoaded.contains("nance") && urlLoaded.contains("mp4")) {
                return 1;
            } else if (urlLoaded.contains("olive-tree") && urlLoaded.contains("mp4")) {
                return 1;
            } else if (urlLoaded.contains("crabapple") && urlLoaded.contains("mp4")) {
                return 1;
            } else if (urlLoaded.contains("fruithosted") && urlLoaded.contains("mp4")) {
                return 1;
            } else if (urlLoaded.endsWith("mp4") && !urlLoaded.equals(pageUrl)) {
                return 1;
            } else if (urlLoaded.contains("fruithosted.net/dl/n")) {
                return 1;
            }

        } else if (sub.contains("F6") && urlLoaded.contains("mp4upload") && urlLoaded.endsWith("video.mp4")) {
            return 2;
        } else if ((sub.contains("FMM") || sub.contains("FRU")) && urlLoaded.contains("xx.fbcdn.net") && urlLoaded.contains(".mp4")) {
            return 1;
        } else if (sub.contains("FY") && urlLoaded.contains("downloader.disk.yandex") && urlLoaded.contains("type=video") && urlLoaded.contains("mp4")) {
            // From API 23 this returns 1, below it 2; RANDOM below follows the same split and also
            // loads the URL.
            if (Build.VERSION.SDK_INT >= 23) {
                return 1;
            } else {
                return 2;
            }
        } else if (sub.equals("RANDOM") && (urlLoaded.contains("mp4") || urlLoaded.contains("webm"))) {
            if (Build.VERSION.SDK_INT >= 23) {
                return 1;
            } else {
                webView.loadUrl(urlLoaded);
                return 2;
            }
        } else if (sub.contains("FIRE") && urlLoaded.contains("mediafire")) {
            // URLs with ads, .css or static. are never classified, but still reach the element
            // hiding below.
            if (!urlLoaded.contains("ads") && !urlLoaded.contains(".css") && !urlLoaded.contains("static.")) {
                if (urlLoaded.contains("download") && urlLoaded.endsWith(".mp4")) {
                    // FIRE-3 rejects repair URLs with 0. Example: FIRE-3 with
                    // ".../download/repair/x.mp4" gives 0, and ".../download/file/x.mp4" gives 2;
                    // other FIRE codes give 2 for both.
                    if (!sub.equals("FIRE-3")) {
                        return 2;
                    } else {
                        if (urlLoaded.contains("repair")) {
                            return 0;
                        } else if (!urlLoaded.contains("repair") && urlLoaded.contains("file")) {
                            return 2;
                        }
                    }
                } else if (urlLoaded.contains("download")) {
                    if (!sub.equals("FIRE-3")) {
                        return 2;
                    } else {
                        if (urlLoaded.contains("repair")) {
                            return 0;
                        } else if (!urlLoaded.contains("repair")) {
                            return 2;
                        }
                    }
                }
            }
            // Unmatched mediafire pages get their ad blocks, upsell box and cookie banner hidden,
            // and the popup button clicked, then 0 is returned.
            try {
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('m-ad')[0].style.display='none'; })()");
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('m-ad')[1].style.display='none'; })()");
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('m-ad')[2].style.display='none'; })()");
                webView.loadUrl("javascript:(function() { document.getElementById('upsellBox').style.display='none';})()");
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('DLExtraInfo-wrap')[0].style.display='none'; })()");
                webView.loadUrl("javascript:(function() { document.getElementsByClassName('popsok')[0].click(); })()");
                webView.loadUrl("javascript:(function() { document.getElementById('cookie-accept-footer').click();})()");
                webView.loadUrl("javascript:(function() { document.getElementById('cookie-accept-footer').style.display='none';})()");
            } catch (Exception ec) {

            }
            return 0;
        }
        return 0;
    }

    private int findRuleOption(String urlLoaded, String currentSource) {
        String rules = new AppPrefs().getCacheValue(context, 18);
        if (!TextUtils.isEmpty(rules)) {
            String[] lines = rules.split(",");
            if (lines.length > 0) {
                for (int index = 0; index < lines.length; index++) {
                    String[] parts = lines[index].split("\\|");
                    if (parts.length > 0) {
                        boolean wildcardMatched = false;
                        // In a star list, the piece after the last star is never compared.
                        // "F7*F8*" splits to [F7, F8] and tests only F7; "F7*F8*X" tests F7 and
                        // F8.
                        if (parts[0].contains("*")) {
                            String[] wildcards = parts[0].split("\\*");
                            for (int j = 0; j < wildcards.length - 1; j++) {
                                if (currentSource.equals(wildcards[j])) {
                                    wildcardMatched = true;
                                    break;
                                }
                            }
                        }
                        if (currentSource.equals(parts[0]) || wildcardMatched) {
                            boolean conditionsMatched = false;
                            // Only the fields between the first and the last are conditions, so an
                            // entry with just source and result never sets conditionsMatched and
                            // yields nothing.
                            for (int part = 1; part < parts.length - 1; part++) {
                                if (parts[part].startsWith("c-")) {
                                    conditionsMatched = urlLoaded.contains(parts[part].substring(2));
                                } else if (parts[part].startsWith("e-")) {
                                    conditionsMatched = urlLoaded.endsWith(parts[part].substring(2));
                                } else if (parts[part].startsWith("n-")) {
                                    if (!urlLoaded.contains(parts[part].substring(2))) {
                                        conditionsMatched = true;
                                    } else {
                                        conditionsMatched = false;
                                    }
                                } else {
                                    conditionsMatched = false;
                                }

                                if (!conditionsMatched) {
                                    // A failed condition ends the whole search with -1; later
                                    // entries for the same source are not tried.
                                    return -1;
                                }
                            }
                            if (conditionsMatched) {
                                if (parts[parts.length - 1].contains("r-")) {
                                    // substring(2) drops the first two characters of the last
                                    // field, and a non-numeric rest throws NumberFormatException
                                    // to the caller.
                                    return Integer.parseInt(parts[parts.length - 1].substring(2));
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    public String resolveAmazonUrl(String url, int option) {
        try {
            if (option == 3 && url.contains("flv.net")) {
                String[] parts = ("https://" + url.substring(url.lastIndexOf("content-na.drive.amazonaws.com"))).split("&pbc");
                if (parts.length > 0) {
                    url = URLDecoder.decode(parts[0], "UTF-8");
                }
            }
        } catch (Exception ex) {

        }
        return url;
    }

    /**
     * Uses the same entry and '*' format as findRuleOption. Each field after the source hides the
     * cast button if it contains C and the download button if it contains D. A field with neither
     * letter stops processing. The result is -1 on every path.
     */
    public int applyRemoteButtonRules(String currentSource, ImageView settingsButton, ImageView browserButton, ImageView reloadButton, ImageView downloadButton, ImageView tvButton, Activity activity) {
        // Button rules come from cache entry 19.
        String rules = new AppPrefs().getCacheValue(context, 19);
        if (!TextUtils.isEmpty(rules)) {
            String[] lines = rules.split(",");
            if (lines.length > 0) {
                for (int index = 0; index < lines.length; index++) {
                    String[] parts = lines[index].split("\\|");
                    if (parts.length > 0) {
                        boolean wildcardMatched = false;
                        if (parts[0].contains("*")) {
                            String[] wildcards = parts[0].split("\\*");
                            for (int j = 0; j < wildcards.length - 1; j++) {
                                if (currentSource.equals(wildcards[j])) {
                                    wildcardMatched = true;
                                    break;
                                }
                            }
                        }
                        if (currentSource.equals(parts[0]) || wildcardMatched) {
                            // Unlike findRuleOption, this loop includes the last field, because
                            // these entries carry no result field.
                            for (int part = 1; part <= parts.length - 1; part++) {
                                boolean castMatched = false;
                                if (parts[part].contains("C")) {
                                    // The cast button is looked up again here, so this also sets
                                    // the field used by casting and showCastButton.
                                    mediaRouteButton = activity.findViewById(R.id.media_route_button);
                                    mediaRouteButton.setVisibility(View.GONE);
                                    castMatched = true;
                                }
                                if (parts[part].contains("D")) {
                                    downloadButton.setVisibility(View.GONE);
                                    castMatched = true;
                                }
                                // Returning -1 here also skips all later entries, not only the
                                // rest of this entry.
                                if (!castMatched) {
                                    return -1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    public void applyPlayerButtonRules(String source, ImageView settingsButton, ImageView browserButton, ImageView reloadButton, int playerId, ImageView downloadButton, ImageView tvButton, Activity activity) {
        // The settings button is shown for F2/A2 regardless of playerId, and for F3 only when playerId is 0.
        if (!source.contains("F2") && !source.contains("A2")) {
            if (source.contains("F3") && playerId == 0) {
                settingsButton.setVisibility(View.VISIBLE);
            } else {
                settingsButton.setVisibility(View.GONE);
            }
        } else {
            settingsButton.setVisibility(View.VISIBLE);
        }
        // Any code containing the digit 4 hides the reload button and leaves the browser button
        // as it was.
        if (source.contains("4")) {
            // The browser button keeps whatever visibility it had; for F3 it is set visible below
            // anyway.
            reloadButton.setVisibility(View.GONE);
        } else if (source.equals("F1C") || source.equals("F1A") || source.equals("F1C-2")) {
            browserButton.setVisibility(View.VISIBLE);
        } else {
            browserButton.setVisibility(View.GONE);
        }

        // Runs after the branch above, so F3 always ends with the browser button visible.
        if (source.contains("F3")) {
            browserButton.setVisibility(View.VISIBLE);
        }
        // Cached rules run last so they can hide the cast and download buttons after the defaults
        // above.
        applyRemoteButtonRules(source, settingsButton, browserButton, reloadButton, downloadButton, tvButton, activity);
    }

    /**
     * The result is 1 when the source runs without JavaScript or with images blocked, and
     * loadInWebView uses 1 to hide the loader after a delay instead of at once.
     */
    public int applyPlayerSettings(int playerId, WebSettings webSettings, LinearLayout progressBar, String source, String urlLoaded, boolean deferRender) {
        webSettings.setPluginState(WebSettings.PluginState.ON);

        boolean plugins = false;
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        if (playerId == 0) {
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(false);
            webSettings.setSupportZoom(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        // Order matters: the F4 family first, then exact F1 codes, then other F1 codes except F1B,
        // so F1C never reaches the broader branch.
        if ((source.contains("F4") || source.contains("A4") || source.contains("X4"))) {
            webSettings.setBlockNetworkImage(true);
            webSettings.setLoadsImagesAutomatically(false);
            plugins = true;
        } else if (source.equals("F1C") || source.equals("F1C-2") || source.equals("F1A") || source.equals("FGOD") || source.equals("A3")) {
            enableWebFeatures(webSettings);
        } else if (source.contains("F1") && !source.equals("F1B")) {
            progressBar.setVisibility(LinearLayout.INVISIBLE);
            enableWebFeatures(webSettings);
        } else if (playerId == 0 && source.contains("A1")) {
            progressBar.setVisibility(LinearLayout.INVISIBLE);
        } else if (source.contains("F2") || source.contains("A2")) {
            webSettings.setJavaScriptEnabled(false);
            plugins = true;
        } else if (source.contains("F6")) {
            progressBar.setVisibility(View.INVISIBLE);
            webSettings.setBlockNetworkImage(true);
            webSettings.setLoadsImagesAutomatically(false);
        } else if (urlLoaded.contains("boom") || urlLoaded.contains("tvani")) {
            progressBar.setVisibility(View.VISIBLE);
            CookieManager.getInstance().setAcceptCookie(true);
        } else if (source.equals("RANDOM")) {
            // Below API 23 RANDOM turns JavaScript off and reports 1; from 23 on it just hides the
            // loader.
            if (Build.VERSION.SDK_INT < 23) {
                webSettings.setJavaScriptEnabled(false);
                plugins = true;
            } else {
                progressBar.setVisibility(LinearLayout.INVISIBLE);
            }
        } else {
            progressBar.setVisibility(LinearLayout.INVISIBLE);
        }

        this.deferRender = deferRender;
        // High render priority and DOM storage are set only when rendering is not deferred; a
        // deferred call leaves both as they were.
        if (!this.deferRender) {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setDomStorageEnabled(true);
        }
        return (plugins ? 1 : 0);
    }

    /**
     * Shared by the F1 branches: cookies, JavaScript, DOM storage and content access on, with
     * images allowed.
     */
    private void enableWebFeatures(WebSettings webSettings) {
        CookieManager.getInstance().setAcceptCookie(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBlockNetworkImage(false);
    }

    /**
     * The returned agent is read before any change, so the caller gets the original string even
     * when the desktop agent is set. F0 never gets the override; it applies on desktop preference,
     * FHD, or API 19 and below with an F1 code other than F1B.
     */
    public String applyUserAgent(WebSettings webSettings, String source, boolean prefersDesktop) {
        String agent = webSettings.getUserAgentString();

        if (!source.contains("F0")) {
            if (
                    prefersDesktop || (source.contains("FHD")) ||
                            (Build.VERSION.SDK_INT <= 19 && (source.contains("F1") && !source.equals("F1B")))) {
                String newUserAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.111" +
                        " Safari/537.36";
                webSettings.setUserAgentString(newUserAgent);
            }
        }

        return agent;
    }


    public void showQualityDialog(int playerId, String urlLoaded, Object wvMain, String source) {
        CharSequence qualities[] = null;
        int type = -1;
        // F2/A2 offer four heights used as &q= values, other sources five labels mapped to &type=
        // codes.
        if (source.contains("F2") || source.contains("A2")) {
            qualities = new CharSequence[]{"720p ?", "480p ?", "1080p ?", "360p ?"};
            type = 0;
        } else {
            qualities = new CharSequence[]{"720p", "480p", "360p", "240p", "144p"};
            type = 1;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Seleccione calidad:");
        int finalType = type;
        builder.setItems(qualities, (dialog, which) -> {
            String quality = "";
            String newUrl = urlLoaded;
            // Example: a non-F2 source picking index 2 ("360p") sends code "1"; F2 picking index 2
            // sends "1080". Index 4 exists only in the five-item list.
            switch (which) {
                case 0:
                    newUrl = replaceQualityParam(urlLoaded, finalType == 0 ? "720" : "3", source);
                    quality = "720";
                    break;
                case 1:
                    newUrl = replaceQualityParam(urlLoaded, finalType == 0 ? "480" : "2", source);
                    quality = "480";
                    break;
                case 2:
                    newUrl = replaceQualityParam(urlLoaded, finalType == 0 ? "1080" : "1", source);
                    quality = finalType == 0 ? "1080" : "360";
                    break;
                case 3:
                    newUrl = replaceQualityParam(urlLoaded, finalType == 0 ? "360" : "0", source);
                    quality = finalType == 0 ? "360" : "240";
                    break;
                case 4:
                    newUrl = replaceQualityParam(urlLoaded, "4", source);
                    quality = "144p";
                    break;
            }
            // wvMain must match playerId: a plain WebView for 0, otherwise VideoEnabledWebView, or
            // the cast throws inside the click handler.
            if (playerId == 0) {
                WebView webView = ((WebView) wvMain);
                webView.loadUrl(newUrl);
                webView.getSettings().setJavaScriptEnabled(false);
            } else {
                VideoEnabledWebView webView = ((VideoEnabledWebView) wvMain);
                webView.loadUrl(newUrl);
                webView.getSettings().setJavaScriptEnabled(false);
            }
            Toast.makeText(context, "Intentando cambio hacia calidad " + quality, Toast.LENGTH_SHORT).show();
        });
        builder.show();

    }

    /**
     * For F2/A2 the first known &q= value among 1080p, 720p, 480p and 360p is replaced, an unknown
     * &q= value leaves the URL as is, and a URL without &q= gets one appended. Example:
     * "...&q=720p" with "480" becomes "...&q=480p". Other sources replace &type=0 to 4, and a URL
     * without &type= is returned unchanged.
     */
    private String replaceQualityParam(String url, String qualityValue, String playerType) {
        String finalUrl = url;
        if (playerType.contains("F2") || playerType.contains("A2")) {
            if (url.contains("&q=")) {
                if (url.contains("&q=1080p")) {
                    finalUrl = url.replace("&q=1080p", "&q=" + qualityValue + "p");
                } else if (url.contains("&q=720p")) {
                    finalUrl = url.replace("&q=720p", "&q=" + qualityValue + "p");
                } else if (url.contains("&q=480p")) {
                    finalUrl = url.replace("&q=480p", "&q=" + qualityValue + "p");
                } else if (url.contains("&q=360p")) {
                    finalUrl = url.replace("&q=360p", "&q=" + qualityValue + "p");
                }
            } else {
                finalUrl = finalUrl + "&q=" + qualityValue + "p";
            }
        } else {
            if (url.contains("&type=")) {
                if (url.contains("&type=0")) {
                    finalUrl = url.replace("&type=0", "&type=" + qualityValue);
                } else if (url.contains("&type=1")) {
                    finalUrl = url.replace("&type=1", "&type=" + qualityValue);
                } else if (url.contains("&type=2")) {
                    finalUrl = url.replace("&type=2", "&type=" + qualityValue);
                } else if (url.contains("&type=3")) {
                    finalUrl = url.replace("&type=3", "&type=" + qualityValue);
                } else if (url.contains("&type=4")) {
                    finalUrl = url.replace("&type=4", "&type=" + qualityValue);
                }
            }
        }
        return finalUrl;
    }

    public void confirmExit(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Confirming finishes the activity; cancelling only closes the dialog.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> activity.finish());

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());

        builder.setTitle("Atención");
        builder.setMessage("¿Está seguro que desea salir del vídeo?");

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * RANDOM reloads pageUrl and resumes timers. resumeTimers is global to all WebViews. Other
     * sources may also open urlLoaded in an external app, but pageUrl is always loaded in the
     * view, whether or not that launch succeeds.
     */
    public void loadVideo(Object wvMain, int playerId, String urlLoaded, String pageUrl, String source, LinearLayout progressBar, WebSettings webSettings, Activity activity) {
        if (source.equals("RANDOM")) {
            if (playerId == 0) {
                WebView webView = ((WebView) wvMain);
                webView.loadUrl(pageUrl);
                webView.resumeTimers();
            } else {
                VideoEnabledWebView webView = ((VideoEnabledWebView) wvMain);
                webView.loadUrl(pageUrl);
                webView.resumeTimers();
            }
        } else {
            // Abrir en una app externa o navegador web.
            if (urlLoaded != null) {
                // F2/A2 try an external app only for playercdn URLs; every other source tries one
                // for any non-null URL.
                if ((urlLoaded.contains("playercdn") && (source.contains("F2") || source.contains("A2")))
                        || (!source.contains("F2") && !source.contains("A2"))
                ) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlLoaded));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        loadInWebView(pageUrl, playerId, wvMain, source, progressBar, webSettings, activity);
                    }
                }
            }
            loadInWebView(pageUrl, playerId, wvMain, source, progressBar, webSettings, activity);
        }
    }

    /**
     * The first parameter receives the pageUrl from loadVideo. The user agent and settings are
     * applied before loadUrl so the first request already uses them.
     */
    private void loadInWebView(String urlLoaded, int playerId, Object wvMain, String source, LinearLayout progressBar, WebSettings webSettings, Activity activity) {
        // deferRender is the field from the last applyPlayerSettings call, so an outside choice to
        // defer rendering carries over here.
        applyUserAgent(webSettings, source, false);
        int jsDisabled = applyPlayerSettings(playerId, webSettings, progressBar, source, urlLoaded, deferRender);

        // si es 1 eso quiere decir que debe ocultarse el loader despues de cierto tiempo
        if (jsDisabled == 1) {
            hideLayoutDelayed(progressBar, activity);
        }
        if (playerId == 0) {
            WebView webView = ((WebView) wvMain);
            webView.loadUrl(urlLoaded);
            // Except for F0, the page HTML is passed to window.HTMLOUT.processHTML right after the
            // load request, as handlePageLoaded does for player 1.
            if (!source.contains("F0")) {
                webView.loadUrl("javascript:window.HTMLOUT.processHTML" +
                        "('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        } else {
            VideoEnabledWebView webView = ((VideoEnabledWebView) wvMain);
            webView.loadUrl(urlLoaded);

            if (!source.contains("F0")) {
                webView.loadUrl("javascript:window.HTMLOUT.processHTML" +
                        "('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        }
        // The F4 family shows the loader again and schedules its hiding, even though the settings
        // step already blocked images.
        if ((source.contains("F4") || source.contains("A4") || source.contains("X4"))) {
            progressBar.setVisibility(LinearLayout.VISIBLE);
            webSettings.setBlockNetworkImage(true);
            webSettings.setLoadsImagesAutomatically(false);
            hideLayoutDelayed(progressBar, activity);
        }
    }

    /**
     * Opens videoURL in another app and also loads it in the view. If the launch throws, for
     * example when no app handles the URL, pageUrl is opened instead. A null videoURL goes
     * straight to pageUrl.
     */
    public void openVideoUrl(String videoURL, String pageUrl, Object wvMain, WebSettings webSettings, int playerMode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (videoURL != null) {
            try {
                intent.setData(Uri.parse(videoURL));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // playerMode picks the view type the same way playerId does elsewhere; the
                // external launch happens first, so a failed launch skips loading videoURL in the
                // view.
                if (playerMode == 0) {
                    WebView webView = ((WebView) wvMain);
                    webView.loadUrl(videoURL);
                } else {
                    VideoEnabledWebView webView = ((VideoEnabledWebView) wvMain);
                    webView.loadUrl(videoURL);
                }
                // Popup windows stay blocked for the page loaded after a launch.
                webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            } catch (Exception ex) {
                intent.setData(Uri.parse(pageUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            intent.setData(Uri.parse(pageUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public String buildVideoHtml(String url, WebSettings webSettings) {
        // La url se escapa para que no pueda salir del atributo src
        String safeUrl = url == null ? null : TextUtils.htmlEncode(url);
        // A null url becomes the text "null" in src through string concatenation. The settings
        // below fit the video page to the view with JavaScript and images on.
        String html = "<html><style>html,\nbody {\n  background=\"black\"; height: 100%;\n  overflow: hidden;\n}\n* {\n  margin: 0;\n  padding: 0;\n}\n.pk_video {\n     background-color: black !important; /* or whatever you want */\n}\nvideo {\n  height: 100%;\n  width: 100%;\n}</style><body><video class=\"pk_video\" controls autoplay ><source type=\"video/mp4\" src=\""
                + safeUrl + "\">\n</video></body></html>";
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        return html;
    }

    /**
     * Fixed page shown when an option cannot play or download, telling the user to try another
     * option.
     */
    public String buildErrorHtml() {
        return "<html><style>html,\nbody {\n  background=\"black\"; height: 100%;\n  overflow: hidden;\n}\n* {\n  margin: 0;\n  padding: 0;\n}\ndiv.container4 {\n    background=\"black\";\n    height: 10em;\n    position: relative }\ndiv.container4 p {\n    margin: 0;\n    background: black;\n    position: absolute;\n    top: 50% !important;\n    left: 50%;\n    margin-right: -50%;\n    transform: translate(-50%, -50%) }\n.texto_fail {\n     color: white !important;\n     text-align: center\n}\nvideo {\n  height: 100%;\n  width: 100%;\n}</style><body><div class=\"container4\"><p class=\"texto_fail\" >No se puede reproducir ni descargar en esta opción para el episodio, Favor de intentar en otra opción como F2,F5,etc</p></div></body></html>";
    }

    public boolean isBlockedRequest(String url, String sub) {
        boolean blocked = false;

        // Both branches block t.co links except googleapis ones; non-FHD sources also exempt
        // trends.revcontent. When the first branch fails, matchesAdHost runs again and rereads the
        // cache.
        if ((sub.contains("FHD") && url.contains("t.co") && !url.contains("googleapis")) || matchesAdHost(url, sub)) {
            blocked = true;
        } else if ((!sub.contains("FHD") && url.contains("t.co") && !url.contains("googleapis") && !url.contains("trends.revcontent")) || matchesAdHost(url, sub)) {
            blocked = true;
        }
        return blocked;
    }

    /**
     * Hosts from cache entry 17 are checked first as comma-separated substrings; if none matches,
     * the built-in list decides. youtube is blocked for every source except F3.
     */
    private boolean matchesAdHost(String url, String sub) {
        String adHosts = new AppPrefs().getCacheValue(context, 17);
        if (!TextUtils.isEmpty(adHosts)) {
            String[] lines = adHosts.split(",");
            if (lines.length > 0) {
                for (int index = 0; index < lines.length; index++) {
                    if (url.contains(lines[index])) {
                        return true;
                    }
                }
            }
        }

        return (url.contains("xtremeserve") ||
                url.contains("https://adqy") || url.contains("yandex.ru")
                || (url.contains("youtube") && !sub.equals("F3")) || url.contains("pornperfect")
                || url.contains("popads.net") || url.contains("seaodads.com") || url.contains("seaofads.com")
                || url.contains("adnxs.com") || url.contains("googleadservices.com")
                || url.contains("adservice.google.com") || url.contains("ads.exdynsrv.com")
                || url.contains("adstera") || url.contains("acloudvideos.com")
                || url.contains("brazzer") || url.contains("adstera") || url.contains("acloudvideos.com") || url.contains("propvideo.net") || url.contains("videojs-contrib-ads") || url.contains("banner.gif")
                || url.contains(".adtng") || url.contains("aliente.mx") || url.contains(".ayads.co") || url.contains("asdad.xyz") || url.contains("cam4-static") || url.contains("trick.bebi") || url.contains("trck.bebi") || url.contains("video.laterxxx.com") || url.contains("waveaddy.co") || url.contains("tharbadir.co") || url.contains("myfastcdn.com") || url.contains("inabsolor.co") || url.contains("rtmark.net") || url.contains("axads.co") || url.contains("otnolatrnup.com"));

    }

    /**
     * Request code 2 asks for both storage permissions. The notice is shown at once without
     * waiting for the answer, and the caller starts the download right after this returns.
     */
    private void requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!hasStoragePermission()) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        2);
                showDownloadPermissionNotice();
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so this returns true; otherwise both
     * permissions must be granted.
     */
    private boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < 23 ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * The stream, anime id, next episode id and source reach ExoPlayerActivity as extras; any
     * launch failure is ignored without a message.
     */
    private void openInNativePlayer(String urlLoaded, String source, String animeId, String nextEpisodeId) {
        try {
            Intent newIntent = new Intent(context, ExoPlayerActivity.class);
            newIntent.putExtra("url", urlLoaded);
            newIntent.putExtra("anime_id", animeId);
            newIntent.putExtra("next_episode_id", nextEpisodeId);
            newIntent.putExtra("provider", source);
            context.startActivity(newIntent);
        } catch (Exception ec) {

        }
    }

    public void openInExternalPlayer(String urlStreaming) {
        try {
            Uri uri = Uri.parse(urlStreaming);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "No se encontró app de reproducción externa, se recomienda instalar una como Reproductor MX", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The intent is limited to one package, so a missing app makes startActivity throw and the
     * install offer is shown instead.
     */
    public void openInOkApp(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setPackage("ru.ok.android");
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                ResponseParser parser = new ResponseParser(context);
                parser.installApp(context, "ru.ok.android");
                dialog.cancel();
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            builder.setTitle("Upps");
            builder.setMessage("Parece ser no tienes instalado OK App,¿ deseas instalarlo ?");
            builder.create().show();
        }
    }

    /**
     * A plain VIEW intent with no type, so any app handling the scheme may open it; failure only
     * shows a toast.
     */
    public void openInBrowser(String urlStreaming) {
        try {
            Uri uri = Uri.parse(urlStreaming);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "No fue posible abrir contenido en navegador web", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The free package is tried first, then the paid one; only if both launches throw is the user
     * offered to install the free one.
     */
    public void openInMxPlayer(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setPackage("com.mxtech.videoplayer.ad");
            intent.setDataAndType(Uri.parse(url), "video/mp4");
            context.startActivity(intent);
        } catch (Exception ex) {
            try {
                intent.setPackage("com.mxtech.videoplayer.pro");
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                context.startActivity(intent);
            } catch (Exception exx) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    ResponseParser parser = new ResponseParser(context);
                    parser.installApp(context, "com.mxtech.videoplayer.ad");
                    dialog.cancel();
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
                builder.setTitle("Upps");
                builder.setMessage("Parece ser no tienes instalado Reproducto MX,¿ deseas instalarlo ?");
                builder.create().show();

            }
        }
    }

    /**
     * The options button of the players: opens the page in an external player, MX Player or the
     * browser.
     */
    public void showOptions(String url) {
        CharSequence[] items = {"Con app externa", "Con Reproductor MX", "En el navegador"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Elija una opción:");
        builder.setItems(items, (dialog, which) -> {
            if (which == 0)
                openInExternalPlayer(url);
            else if (which == 1)
                openInMxPlayer(url);
            else
                openInBrowser(url);
        });
        builder.show();
    }

    public void startPlayback(String url,
                              String source,
                              String userAgent,
                              String animeTitle,
                              String episodeNumber,
                              Activity activity,
                              LinearLayout optionsLayout,
                              String animeId,
                              String nextEpisodeId,
                              int operation,
                              String pageUrl) {
        try {
            AppPrefs preferences = new AppPrefs();
            // A saved option other than -1 skips the dialog and dispatches at once.
            int option = preferences.getAlwaysVideoOption(context);
            // operation 3 forces option 0 and ignores the saved preference.
            if (operation == 3) {
                option = 0;
            }
            // The dialog lists indexes 0 to 6, which match dispatch cases 0 to 6; cases 7 and 8
            // come only from a saved option.
            if (option == -1) {
                // Definir opciones en el diálogo a mostrar
                CharSequence choices[] = new CharSequence[]{
                        "Reproductor Nativo",
                        "Reproductor del proveedor" + " (" + source + ")",
                        "Descargar",
                        "Con app externa",
                        "Transmitir a T.V",
                        "Chromecast",
                        "Con Reproductor MX",
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Choosing only records the index; nothing runs until one of the buttons is
                // pressed.
                builder.setSingleChoiceItems(choices, 0, (dialog, which) -> {
                    selectedOption = which;
                });
                builder.setTitle("Elija una opción de las 9 :");
                builder.setNegativeButton("Solo esta vez",
                        new PlayOnceClickListener(this, url, userAgent, animeTitle, episodeNumber, activity, optionsLayout, source, animeId, nextEpisodeId, pageUrl));
                builder.setPositiveButton("Usar siempre",
                        (dialog, which) -> {
                            // Usar siempre opción seleccionada
                            selectedOption = selectedOption == -1 ? 0 : selectedOption;
                            preferences.setAlwaysVideoOption(context, selectedOption);
                            dispatchPlayerChoice(selectedOption, url, userAgent, animeTitle, episodeNumber, activity, optionsLayout, source, animeId, nextEpisodeId, pageUrl);
                            dialog.cancel();
                        });
                builder.show();
            } else {
                dispatchPlayerChoice(option, url, userAgent, animeTitle, episodeNumber, activity, optionsLayout, source, animeId, nextEpisodeId, pageUrl);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Ejecutar la opción seleccionada por el diálogo
     */
    public void playWithChosenOption(String urlStreaming, String userAgent, String animeTitle,
                                     String episodeNumber, Activity activity,
                                     LinearLayout optionsLayout, String source,
                                     String animeId, String nextEpisodeId, String pageUrl, DialogInterface dialog, int which) {
        // The option comes from the field set by the dialog, not from which; an untouched dialog
        // passes -1, which dispatch treats like 0.
        dispatchPlayerChoice(selectedOption, urlStreaming, userAgent, animeTitle, episodeNumber, activity, optionsLayout, source, animeId, nextEpisodeId, pageUrl);
        dialog.cancel();
    }

    private void dispatchPlayerChoice(int option,
                                      String urlStreaming,
                                      String userAgent,
                                      String animeTitle,
                                      String episodeNumber,
                                      Activity activity,
                                      LinearLayout optionsLayout,
                                      String source,
                                      String animeId,
                                      String nextEpisodeId,
                                      String pageUrl) {
        // Option -1 shares case 0, so a missing choice opens the native player.
        switch (option) {
            case -1:
            case 0: {
                openInNativePlayer(urlStreaming, source, animeId, nextEpisodeId);
                break;
            }
            case 1: {
                // The provider page is already in the view, so only the options bar is hidden.
                optionsLayout.setVisibility(View.INVISIBLE);
                break;
            }
            case 2: {
                showDownloadOptions(urlStreaming, userAgent, animeTitle, episodeNumber, activity, pageUrl);
                break;
            }
            case 3: {
                openInExternalPlayer(urlStreaming);
                break;
            }
            case 4: {
                // Case 4 hands the stream to ResponseParser.cast with mode 0.
                ResponseParser parser = new ResponseParser(context);
                parser.cast(0, urlStreaming);
                break;
            }
            case 5: {
                try {
                    if (castSession != null) {
                        castUrl = urlStreaming;
                        // Needs mediaRouteButton to be set. Media is loaded before clicking when a
                        // session is connected; otherwise the click picks a device, and
                        // onConnected then loads castUrl.
                        if (!castSession.isConnected()) {
                            mediaRouteButton.performClick();
                        } else {
                            castSession.getPlayer().loadMedia(buildCastMediaInfo());
                            mediaRouteButton.performClick();
                        }
                    }
                } catch (Exception ex) {

                }
                break;
            }
            case 6: {
                openInMxPlayer(urlStreaming);
                break;
            }
            case 7: {
                openInBrowser(urlStreaming);
                break;
            }
            case 8: {
                // The in-app browser activity opens the stream with the app's primary color.
                MyAdBlocksWebViewActivity.open(activity, urlStreaming, activity.getResources().getColor(R.color.colorPrimary));
                break;
            }
            default: {
                break;
            }
        }
        // Reset after every option, including unknown ones that hit default.
        selectedOption = -1;
    }

    public void showPlayerMenu(String urlStreaming,
                               String source,
                               String userAgent,
                               String animeId,
                               String nextEpisodeId,
                               Activity activity,
                               LinearLayout optionsLayout,
                               String pageUrl) {

        CharSequence[] items;
        // The fourth item is offered only for F3 and opens pageUrl with "embed" removed.
        if (source.contains("F3")) {
            items = new CharSequence[]{"Reproductor Nativo", "Con app externa", "Con Reproductor MX", "Con OK"};
        } else {
            items = new CharSequence[]{"Reproductor Nativo", "Con app externa", "Con Reproductor MX"};
        }

        // Listener para el diálogo
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Elija una opción:");
        builder.setItems(items, (dialog, which) -> {
            switch (which) {
                case 0:
                    openInNativePlayer(urlStreaming, source, animeId, nextEpisodeId);
                    break;
                case 1:
                    openInExternalPlayer(urlStreaming);
                    break;
                case 2:
                    openInMxPlayer(urlStreaming);
                    break;
                case 3:
                    // replace removes every "embed" in the page URL. Example: ".../videoembed/123"
                    // becomes ".../video/123".
                    this.openInOkApp(pageUrl.replace("embed", ""));
                    break;
            }
        });
        builder.show();
    }

    /**
     * A null stream URL only shows a toast. Otherwise the file name defaults to the title and
     * episode number with an mp4 extension.
     */
    public void showDownloadOptions(String urlStreaming, String userAgent, String animeTitle, String episodeNumber, Activity activity, String pageUrl) {
        if (urlStreaming != null) {
            String title = animeTitle;
            String name = episodeNumber;
            String extension = "mp4";

            if (urlStreaming.contains(".moe/video")) {
                String[] nameFile = urlStreaming.split("video");
                if (nameFile.length > 1) {
                    title = nameFile[1].replace(".mp4", "").replace(".webm", "").replace("/", "");
                    name = "";
                }
                if (urlStreaming.contains(".webm")) {
                    extension = "webm";
                }
            }

            final CharSequence[] items = {"Con Advanced Download Manager",
                    "En memoria interna",
                    "En SD",
                    "Desde el proveedor"
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Forma de descarga:");
            String finalExtension = extension;
            String finalName = name;
            String finalTitle = title;
            builder.setItems(items, (dialog, item) -> {
                DownloadHelper downHelper = new DownloadHelper();
                // Items 1 and 2 request permission and start the download in the same tap; item 0
                // hands off to a download manager app and item 3 opens the URL in any viewer.
                switch (item) {
                    case 1:
                        requestStoragePermission(activity);
                        downHelper.downloadToInternalMemory(activity, context, userAgent, urlStreaming, finalTitle, finalName, finalExtension);
                        break;
                    case 2:
                        requestStoragePermission(activity);
                        downHelper.downloadToSdCard(activity, context, userAgent, urlStreaming, finalTitle, finalName, finalExtension);
                        break;
                    case 0:
                        openInDownloadManager(urlStreaming);
                        break;
                    case 3:
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlStreaming)));
                        } catch (Exception ez) {
                            Toast.makeText(context, "No se encontró aplicación comptaible de tipo navegador por favor instalar uno", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            });

            builder.show();
        } else {
            Toast.makeText(context, "No se encontró url del proveedor", Toast.LENGTH_LONG).show();
        }

    }

    private void showDownloadPermissionNotice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.cancel();
        });

        builder.setTitle("");
        // Tells the user to tap the download option again once the permission is granted.
        builder.setMessage("Cuando haya autorizado el permiso de descarga vuelva a oprimir la opción por favor y gracias :)");

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openInDownloadManager(String
                                               urlStreaming) {
        // Tries the free package, then the paid one, then offers to install the free one, like
        // openInMxPlayer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setPackage("com.dv.adm");
            intent.setDataAndType(Uri.parse(urlStreaming), "video/mp4");
            context.startActivity(intent);
        } catch (Exception ex) {
            try {
                intent.setPackage("com.dv.adm.pay");
                intent.setDataAndType(Uri.parse(urlStreaming), "video/mp4");
                context.startActivity(intent);
            } catch (Exception exx) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    ResponseParser parser = new ResponseParser(context);
                    parser.installApp(context, "com.dv.adm");
                    dialog.cancel();
                });
                builder.setNegativeButton(R.string.cancel,
                        (dialog, which) -> dialog.cancel());
                builder.setTitle("Atención");
                builder.setMessage("Opción recomendada por algunos usuarios al instalar la app solamente vuelve a darle click a este botón,¿ deseas instalarla para ejecutar las descargas ?");
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Each call starts its own thread that waits 3 seconds and then hides the loader on the UI
     * thread. An interrupted sleep hides it early, and if the thread cannot start, it is hidden at
     * once.
     */
    public void hideLayoutDelayed(LinearLayout progressBar, Activity activity) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // 3 segundos antes de ocultar el loader
                        Thread.sleep(3000);
                    } catch (Exception ex) {

                    }


                    activity.runOnUiThread(() -> {
                        progressBar.setVisibility(LinearLayout.INVISIBLE);
                    });
                }
            };
            thread.start();
        } catch (Exception ex2) {
            progressBar.setVisibility(LinearLayout.INVISIBLE);
        }
    }

    /**
     * castUrl is stored before the button is touched, so it is kept even when the button is null
     * and the exception is swallowed.
     */
    public void showCastButton(String url) {
        try {
            castUrl = url;
            mediaRouteButton.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

        }
    }

    /**
     * Title and episode are stored before the session is created, so the metadata is ready even if
     * initialization throws and castSession stays null.
     */
    public void initCast(Activity activity, String animeTitle, String episodeNumber) {
        this.animeTitle = animeTitle;
        this.episodeNumber = episodeNumber;
        try {
            castSession = CastSessionManager.create(activity).initialize();
        } catch (Exception ex) {

        }
    }

    /**
     * After a connection, media loads only if a cast URL was already stored; a disconnect does
     * nothing.
     */
    public void registerCastListener() {
        try {
            castSession.setConnectionListener(new CastSessionManager.ConnectionListener() {
                @Override
                public void onConnected() {
                    if (!TextUtils.isEmpty(castUrl)) {
                        castSession.getPlayer().loadMedia(buildCastMediaInfo());
                    }
                }

                @Override
                public void onDisconnected() {

                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Needs castSession from initCast; without it the call throws after the button lookup, which
     * still sets mediaRouteButton.
     */
    public void setUpCastButton(Activity activity) {
        try {
            mediaRouteButton = activity.findViewById(R.id.media_route_button);
            castSession.setUpMediaRouteButton(mediaRouteButton);
        } catch (Exception ex) {

        }
    }

    /**
     * Builds buffered mp4 movie metadata from castUrl, the stored title and "Episodio" plus the
     * episode number, with a fixed thumbnail.
     */
    private CastMediaInfo buildCastMediaInfo() {
        CastMediaInfo.Builder builder = new CastMediaInfo.Builder(castUrl);
        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
        builder.setContentType("video/mp4");
        builder.setMediaType(MediaMetadata.MEDIA_TYPE_MOVIE);
        builder.setTitle(animeTitle);
        builder.setSubtitle("Episodio " + episodeNumber);
        builder.addPhotoUrl("https://lh3.googleusercontent.com/ZAD6hRxBmnJQR_M7tkRHL-JJ5ozzUXFdoq4XEyoJtneyiIR4zIR9XthA74VFfEW0pc4=w80");
        return builder.build();
    }

    /**
     * The intent is built with the activity but started through the context.
     */
    public void openHelp(Activity activity) {
        Intent intent = new Intent(activity, HelpActivity.class);
        context.startActivity(intent);
    }

}
