/*
 * Decides whether ads appear and drives two ad networks: Google Mobile Ads when no ad problem is
 * flagged, and InMobi otherwise. checkAdsState runs at the start of loadBanner, showInterstitial
 * and applyMargin. It reads the stored session info and subscription window, and turns adsEnabled
 * off while a valid pro license holds. loadBanner must run first, because setAdsVisible and
 * showInterstitial only act on the banner and interstitial objects it creates; each interstitial
 * reloads after it closes and sets a close-jump flag in AppPrefs. handleResponse saves the
 * subscription window that the license check later reads, and most public methods swallow their
 * exceptions.
 */
package app.ads;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import aplicaciones.paleta.legiondorama.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para manejar los anuncios
 *
 */
public class AdManager {
	private Context context;
	private AdView adView;
	/**
	 * Starts true and is recomputed only by checkAdsState; setAdsVisible reads it without
	 * rechecking, so it reflects the last check.
	 */
	private boolean adsEnabled = true;
	private AppPrefs settings;
	private InterstitialAd interstitialAd;
	private InMobiBanner inMobiBanner;
	private InMobiInterstitial inMobiInterstitial;
	
	public AdManager(Context context) {
		this.context = context;
		this.settings = new AppPrefs();
	}
	
	 /**
	  * Sizes the InMobi banner to 320x50 dp in pixels, pinned top and centered in a RelativeLayout
	  * parent; at density 2.0 that is 640x100 px. inMobiBanner must already exist.
	  */
	 private void applyBannerLayout() {
        int width = dpToPx(320);
        int height = dpToPx(50);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        inMobiBanner.setLayoutParams(layoutParams);
    }
	
	/**
	 * Resetting to true first means a lapsed license turns ads back on. Ads go off only when the
	 * first session entry parses to 1 or 2 and the license passes; 0 or 3 and above keep ads on. A
	 * non-numeric entry throws NumberFormatException, which each caller absorbs.
	 */
	private void checkAdsState() {
		adsEnabled = true;
		ArrayList<String> sessionInfo = settings.getSessionInfo(context);
                int timesKapi = Integer.parseInt(sessionInfo.get(0));
		if(timesKapi > 0 && timesKapi <= 2) {
                  boolean isValidKapi = isLicenseValid();
                  if(isValidKapi) {
                    adsEnabled = false;
                  }
		}
	}
    /**
     * All three stored values (start, end, token) must be non-empty. If now is before the start,
     * or past the end on a day other than the end date, the stored window is cleared and false
     * returned. The end date parses to its own midnight, so on that day the current-date string
     * still equals the stored end and the check continues. The token must equal start millis, a
     * fixed string and end millis joined; if parsing fails, the raw stored strings are joined the
     * same way instead.
     */
    private boolean isLicenseValid() {
        ArrayList<String> resultKapi = settings.getStartEndKapi(context);
        boolean isProSub = false;
        if(!TextUtils.isEmpty(resultKapi.get(0)) && !TextUtils.isEmpty(resultKapi.get(1)) && !TextUtils.isEmpty(resultKapi.get(2))) {
            DateUtils util = new DateUtils(context);
            try {
                long fechaInicialMillis = util.parseIsoDate(resultKapi.get(0));
                long fechaFinalMillis = util.parseIsoDate(resultKapi.get(1));
                long timeStamp = System.currentTimeMillis();
                if(timeStamp < fechaInicialMillis) {
                    settings.clearStartEnd(context);
                    return false;
                } else {
                    if(timeStamp > fechaFinalMillis) {
                        if(!util.getCurrentDate().equals(resultKapi.get(1))) {
                            settings.clearStartEnd(context);
                            return false;
                        }
                    }
                }
                String cadena = String.valueOf(fechaInicialMillis) + "8de21bdb23501e13d094a3eb3b4098746973c13b91cf5efb" + String.valueOf(fechaFinalMillis);
                if(cadena.equals(resultKapi.get(2))) {
                    isProSub = true;
                }
            } catch (ParseException e) {
                String cadena = resultKapi.get(0) + "8de21bdb23501e13d094a3eb3b4098746973c13b91cf5efb" + resultKapi.get(1);
                if(cadena.equals(resultKapi.get(2))) {
                    isProSub = true;
                }
            }
        }
        return isProSub;
    }
    /**
     * Uses a fixed placement id; on dismissal it sets the close-jump flag and loads the next ad so
     * showInterstitial can find one ready.
     */
    private void initInterstitial() {
		inMobiInterstitial = new InMobiInterstitial(context, 1555831464295L, new InterstitialAdEventListener() {
			@Override
			public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
				super.onAdDismissed(inMobiInterstitial);
				settings.setCloseJump(context, true);
				inMobiInterstitial.load();
			}
		});
		inMobiInterstitial.load();
	}
    /**
     * Only status 1 with isPro true saves starts_at and ends_at from details, which is re-parsed
     * from its string form; any other status or isPro false clears the window. This local settings
     * shadows the field. A malformed reply throws before setTimeUpdate, so that call is skipped
     * silently.
     */
    public void handleResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            int status = Integer.parseInt(json.get("status").toString());
            boolean isPro;
            AppPrefs settings = new AppPrefs(context);
            if(status == 1) {
                isPro = Boolean.parseBoolean(json.get("isPro").toString());
                if(isPro) {
                    String details = json.get("details").toString();
                    JSONObject jsonDetails = new JSONObject(details);
                    String starts = jsonDetails.get("starts_at").toString();
                    String ends = jsonDetails.get("ends_at").toString();
                    settings.saveStartEndKapi(context, starts, ends, isPro);
                } else {
                    settings.clearStartEnd(context);
                }
            } else {
                settings.clearStartEnd(context);
            }
            settings.setTimeUpdate(context, 6);
        } catch(Exception ignored) {}
    }
	
	/**
	 * Rounds dp times the context's density; 50 dp at density 1.5 gives 75 px.
	 */
	private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

     /**
      * Has the same side effect as the private check: an out-of-range window is cleared from
      * storage.
      */
     public boolean hasValidLicense() {
         return isLicenseValid();
     }
	
	/**
	 * Carga el banner
	 */
	public void loadBanner(AdView adView, final RelativeLayout bannerMain) {
		try{
			final AppPrefs prefs = new AppPrefs();
			boolean adsProblem = prefs.isAdsProblem(context);
			String val = prefs.getCacheValue(context, 13);
			// Cache value 13 equal to "0", or option 0 enabled, forces the Google path whatever
			// the stored ad-problem flag says.
			if((!TextUtils.isEmpty(val) && val.equals("0")) || prefs.isOptionEnabled(context, 0)) {
				adsProblem = false;
			}
			// Only the first AdView passed on the Google path is kept; later calls don't replace
			// it.
			if(!adsProblem) {
				if(this.adView == null) {
					this.adView = adView;
				}
			}

			checkAdsState();
			if(adsEnabled) {
				if(!adsProblem) {
					MobileAds.initialize(context, context.getString(R.string.admob_app_id));
					AdRequest adRequest = new AdRequest.Builder().build();
					this.adView.loadAd(adRequest);
					// Created once per manager; its listener reloads after every close so a loaded
					// ad is usually waiting.
					if(interstitialAd == null) {
						interstitialAd = new InterstitialAd(context);
						interstitialAd.setAdUnitId(context.getString(R.string.admob_interstitial_unit_id));
						interstitialAd.loadAd(new AdRequest.Builder().build());
						interstitialAd.setAdListener(new AdListener() {
							@Override
							public void onAdClosed() {
								prefs.setCloseJump(context, true);
								interstitialAd.loadAd(new AdRequest.Builder().build());
							}
						});
					}
				} else {
					// The InMobi path sends consent as available in the init payload.
					JSONObject gdpr = new JSONObject();
					try {
						gdpr.put("gdpr_consent_available", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					InMobiSdk.init(context, context.getString(R.string.inmobi_id), gdpr);
					//Banner
					inMobiBanner = new InMobiBanner(context, 1554673300253L);
					inMobiBanner.setAnimationType(InMobiBanner.AnimationType.ROTATE_HORIZONTAL_AXIS);
					applyBannerLayout();
					bannerMain.addView(inMobiBanner);
					inMobiBanner.load();
					//Interstitial
					initInterstitial();
				}
			} else {
				// With ads disabled the banners are hidden, not removed, so setAdsVisible can't
				// bring them back until a later check re-enables ads.
				if(this.adView != null){
					this.adView.setVisibility(View.INVISIBLE);
				}
				if(inMobiBanner != null){
					inMobiBanner.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception ignored) {}
	}
	
	/**
	 * Uses system resources and truncates rather than rounds; 56 dp at density 2.625 gives 147 px.
	 */
	public int dpToPxSystem(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	
	/**
	 * Establece la visibilidad del banner según sea el caso
	 */
	public void setAdsVisible(boolean adsVisible) {
		try{
			// INVISIBLE keeps the banner's layout space, so content offset by applyMargin doesn't
			// jump.
			if(adsEnabled) {
				if(adsVisible) {
					if(adView != null){
						adView.setVisibility(View.VISIBLE);
					}
					if(inMobiBanner != null){
						inMobiBanner.setVisibility(View.VISIBLE);
					}
				} else {
					if(adView != null){
						adView.setVisibility(View.INVISIBLE);
					}
					if(inMobiBanner != null){
						inMobiBanner.setVisibility(View.INVISIBLE);
					}
				}
			}
		}catch (Exception ignored) {}
	}
	
	/**
	 * Muestra intersticial
	 */
	public boolean showInterstitial(int jumpType) {
		// Becomes true only on the Google path when its interstitial exists but isn't loaded yet;
		// InMobi readiness never sets it.
		boolean isConnectionError = false;
		try {
			checkAdsState();
			if(adsEnabled) {
				AppPrefs prefs = new AppPrefs();
				// The per-type counter advances on every call while ads are enabled, whether or
				// not an ad is shown.
				int timesJump = prefs.getTimesCount(context, jumpType);
				timesJump = timesJump + 1;
				prefs.setTimesCount(context, timesJump, jumpType);
				String interValJump;
				interValJump = prefs.getCacheValue(context, 11);
				int interVal1 = 10, interVal2 = 13, interVal3 = 1;
				// Cache value 11 sets the base interval; the other two are derived as base+3 and
				// base+2. With no cached value the defaults are 10, 13 and 1.
				if(!TextUtils.isEmpty(interValJump)) {
					interVal1 = Integer.parseInt(interValJump);
					interVal2 = interVal1 + 3; interVal3 = interVal1 + 2;
				}
				// Clamping example: base 5 stays 5, 8, 7; base 12 becomes 9, 9 (15 ≥ 13) and 10
				// (14 ≥ 12); the defaults become 9, 9, 1.
				if(interVal1 >= 10) {
					interVal1 = 9;
				} if(interVal2 >= 13) {
					interVal2 = 9;
				} if(interVal3 >= 12) {
					interVal3 = 10;
				}
				boolean showBanner = false;
				boolean isAdsProblem = prefs.isAdsProblem(context);
				// Option 0 forces the Google path and an interval of 1, so every type-0 jump tries
				// to show an ad.
				if(prefs.isOptionEnabled(context, 0)) {
					isAdsProblem = false;
					interVal1 = 1;
				}
				// Only types 0, 1 and 3 can show; && binds tighter than ||, so each type pairs
				// with its own interval. With interval 8, type 1 shows on counts 8, 16 and so on.
				// A zero interval throws ArithmeticException, which the catch absorbs.
				if(jumpType == 0 && timesJump % interVal1 == 0
						|| jumpType == 1 && timesJump % interVal2 == 0
						|| jumpType == 3 && timesJump % interVal3 == 0) {
					showBanner = true;
				}
				if(!isAdsProblem && interstitialAd != null && !interstitialAd.isLoaded()) {
					isConnectionError = true;
				}
				if(!isAdsProblem && interstitialAd != null && interstitialAd.isLoaded() && showBanner) {
					interstitialAd.show();
				} else if(isAdsProblem && inMobiInterstitial != null && inMobiInterstitial.isReady() && showBanner){
					inMobiInterstitial.show();
				}
			}
		} catch (Exception ignored) {}
		return isConnectionError;
	}
	
	/**
	 * Ads disabled gives top margin 0. Otherwise the margin is set only when separation is at
	 * least 1 or withoutApplyTab is true; separation 1 gives 56 dp, 2 gives 96 dp, and any other
	 * value uses the banner_separation dimension. Separation 0 without that flag leaves the margin
	 * untouched.
	 */
	public void applyMargin(Object view, int type, boolean withoutApplyTab) {
		try{
			checkAdsState();
			if(!adsEnabled) {
				setMarginTop(view, type, 0);
			} else {
				AppPrefs prefs = new AppPrefs();
				int separation = prefs.getSeparationScreen(context);
				int marginSize = (int)context.getResources().getDimension(R.dimen.banner_separation);
				if(prefs.getSeparationScreen(context) >= 1 || withoutApplyTab) {
					if(separation == 1) {
						marginSize = dpToPxSystem(56);
					} else if(separation == 2) {
						marginSize = dpToPxSystem(56+40);
					}
					setMarginTop(view, type, marginSize);
				}
			}
		} catch (Exception ignored) {}
	}
	
	/**
	 * Types 1 to 5 map to RecyclerView, NestedScrollView, LinearLayout, RelativeLayout and
	 * WebView; other types do nothing. A wrong type throws ClassCastException, caught by
	 * applyMargin. Left, right and bottom margins are reset to 0.
	 */
	private void setMarginTop(Object view, int type, int marginSize) {
		if(type == 1) {
			RecyclerView section = (RecyclerView) view;
			ViewGroup.MarginLayoutParams sectionParams = (ViewGroup.MarginLayoutParams)section.getLayoutParams();
			sectionParams.setMargins(0, marginSize, 0, 0);
			section.setLayoutParams(sectionParams);
		} else if(type == 2) {
			NestedScrollView section = (NestedScrollView) view;
			ViewGroup.MarginLayoutParams sectionParams = (ViewGroup.MarginLayoutParams)section.getLayoutParams();
			sectionParams.setMargins(0, marginSize, 0, 0);
			section.setLayoutParams(sectionParams);
		} else if(type == 3) {
			LinearLayout section = (LinearLayout) view;
			ViewGroup.MarginLayoutParams sectionParams = (ViewGroup.MarginLayoutParams)section.getLayoutParams();
			sectionParams.setMargins(0, marginSize, 0, 0);
			section.setLayoutParams(sectionParams);
		} else if(type == 4) {
			RelativeLayout section = (RelativeLayout) view;
			ViewGroup.MarginLayoutParams sectionParams = (ViewGroup.MarginLayoutParams)section.getLayoutParams();
			sectionParams.setMargins(0, marginSize, 0, 0);
			section.setLayoutParams(sectionParams);
		} else if(type == 5){
			WebView section = (WebView) view;
			ViewGroup.MarginLayoutParams sectionParams = (ViewGroup.MarginLayoutParams)section.getLayoutParams();
			sectionParams.setMargins(0, marginSize, 0, 0);
			section.setLayoutParams(sectionParams);
		}
	}
}
