/*
 * Stores the app's settings and saved screen state in two SharedPreferences stores: the private
 * file "MyPreference" and the app's default preferences, whose keys come from string resources.
 * Almost every method opens the store from the Context it is given, reads one value with a fixed
 * default or writes one with apply(). setThemeDark rewrites the whole color key list, either
 * removing it or filling it with a dark palette chosen by array position. A second group keeps
 * values encrypted through CryptoHelper under fixed key strings; resolveStreamUrl combines the "f"
 * flag, numbered cache slots and a rolling counter to choose the text placed before a raw URL.
 * Only getThemeColor depends on the fields set by the Context constructor.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import aplicaciones.paleta.legiondorama.R;

import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Apart from the two fields that only the Context constructor fills, instances hold no state of
 * their own, so any instance can serve the Context-taking methods.
 */
public class AppPrefs {

    /**
     * The order of this array is part of the dark theme. applyDarkThemeColors picks each key's
     * color by its position: 0–10 black, 11–27 white, 28–33 mine shaft, 34–37 onion, 38–44
     * sanguine brown. Inserting a key, for example at position 5, moves every later key one place
     * and can push it into the next color band. resetThemeColors removes all 45 keys.
     */
    int[] themeColorKeyIds = {
            R.string.pref_key_theme,
            R.string.key_background_color_recents,
            R.string.key_seen_color_directories,
            R.string.key_background_color_emission,
            R.string.key_background_color_videos,
            R.string.key_background_color_favorites,
            R.string.key_background_color_navigation,
            R.string.key_background_color_synopsis,
            R.string.key_background_color_directories,
            R.string.key_background_color_my_videos,
            R.string.key_background_color_notifications,
            R.string.key_text_color_recents,
            R.string.key_icon_color_recents,
            R.string.pref_key_subtheme,
            R.string.key_text_color_directories,
            R.string.key_text_color_emission,
            R.string.key_text_color_videos,
            R.string.key_text_color_synopsis,
            R.string.key_icon_color_synopsis,
            R.string.key_text_color_favorites,
            R.string.key_text_color_navigation,
            R.string.key_icon_color_navigation,
            R.string.key_icon_color_my_videos,
            R.string.key_text_color_my_videos,
            R.string.key_text_color_notifications,
            R.string.key_fab_color_videos,
            R.string.key_icon_color_notifications,
            R.string.key_text_color_autocompletes,
            R.string.key_cardview_color_emission,
            R.string.key_cardview_color_recents,
            R.string.key_cardview_color_directories,
            R.string.key_cardview_color_synopsis,
            R.string.key_cardview_color_favorites,
            R.string.key_cardview_color_notifications,
            R.string.key_background_color_autocompletes,
            R.string.key_cardview_color_videos,
            R.string.key_seen_color_recents,
            R.string.key_seen_color_videos,
            R.string.key_seen_color_synopsis,
            R.string.key_fab_color_recents,
            R.string.key_fab_color_directories,
            R.string.key_fab_color_emission,
            R.string.key_tab_color_synopsis,
            R.string.key_seen_color_favorites,
            R.string.key_fab_color_notifications
    };
    /**
     * Indexed by consumeTimes with types 0–8. A key that was never written reads as 1, so the
     * first consumeTimes call for a type returns 1.
     */
    private static final String[] firstTimeKeys = {
            "is_first_time_news",
            "is_first_time_seen",
            "is_first_beta",
            "is_first_ram",
            "is_first_cloud",
            "is_first_mega",
            "is_first_theme",
            "is_first_moe",
            "is_first_manga"
    };
    /**
     * Four parallel tables indexed by category 0–2. getCounterKey uses this table when isA is true
     * and variant is 0.
     */
    private static final String[] variantKeysA = {
            "b1a",
            "b2a",
            "b3a"
    };
    /**
     * Chosen by getCounterKey when isA is false and variant is 0.
     */
    private static final String[] variantKeysB = {
            "b1e",
            "b2e",
            "b3e"
    };
    /**
     * Chosen by getCounterKey when isA is true and variant is nonzero.
     */
    private static final String[] variantKeysC = {
            "b1ia",
            "b2ia",
            "b3ia"
    };
    /**
     * Chosen by getCounterKey when isA is false and variant is nonzero.
     */
    private static final String[] variantKeysD = {
            "b1ie",
            "b2ie",
            "b3ie"
    };
    /**
     * Indexed by the type argument of setInstructionShown and isInstructionShown, so type must be
     * 0 or 1. Any other value throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] instructionKeys = {
            "show_instructions", "show_music_instructions"
    };
    /**
     * Indexed by the type of getTimesCount and setTimesCount, 0–3. resolveStreamUrl uses type 2,
     * the "times_img" key.
     */
    private static final String[] timesKeys = {
            "times", "times_chat", "times_img", "times_moe"
    };
    /**
     * Twenty cache slots, indices 0–19, written by setEncryptedValue and read raw by
     * getCacheValue. Only slots 0–4 are encrypted when stored. resolveStreamUrl reads slots 2, 3,
     * 4, 5, 10, 15 and 16, and treats slot 5 as the index of another slot.
     */
    private static final String[] cacheKeys = {
            "mip", "sip", "pip", "iip", "cip", "con_to",
            "fro", "tda", "wv_tda", "flv", "ptg",
            "pbl", "moe", "sai", "eio", "eip",
            "cod", "ovh", "ovm", "hop"
    };
    /**
     * Fallback colors for getThemeColor, parallel to themeKeyIds: index 0 pairs with the theme key
     * and index 1 with the subtheme key.
     */
    int[] defaultColorIds = {R.color.colorPurpleHeart, R.color.colorWhite};
    /**
     * Maps index 0 to the theme key and index 1 to the subtheme key, for setThemeKeyValue and
     * readThemeColorPref.
     */
    int[] themeKeyIds = {R.string.pref_key_theme, R.string.pref_key_subtheme};

    /**
     * Set only by the Context constructor. With the no-argument constructor it stays null, and
     * readThemeColorPref then fails.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Kept for the life of the instance. Used to resolve key names and fallback colors in
     * getThemeColor.
     */
    private Context appContext;

    /**
     * Leaves defaultPrefs and appContext null. Every method that takes a Context still works, but
     * getThemeColor does not.
     */
    public AppPrefs() {}

    /**
     * Removes every key in themeColorKeyIds, including the theme and subtheme keys, so readers
     * fall back to their own defaults. For example, getThemeColorByGroup then returns -999999 and
     * getThemeColor returns the resource colors in defaultColorIds.
     */
    private void resetThemeColors(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < themeColorKeyIds.length; i++) {
            // The resource id is resolved to the stored key name on each pass, so the removed keys
            // match the keys that the getters read.
            editor.remove(context.getString(themeColorKeyIds[i]));
        }
        // One apply covers all removals, so the in-memory store loses the whole set at once.
        editor.apply();
    }

    /**
     * Returns true only when the installed package carries FLAG_DEBUGGABLE. If the package lookup
     * fails, the result is false.
     */
    private boolean isDebugBuild(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean debuggable = false;
        try {
            // The flags field is a bit set, so the test masks out the single debuggable bit.
            if ((pm.getApplicationInfo(context.getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debuggable = true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return debuggable;
    }

    /**
     * Writes one fixed color into each key of themeColorKeyIds, choosing the color by the key's
     * position. For example, i = 0 (the theme key) gets black, and i = 13 (the subtheme key) falls
     * in the 11–27 band and gets white.
     */
    private void applyDarkThemeColors(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < themeColorKeyIds.length; i++) {
            // The band limits 11, 28, 34 and 38 only hold as long as themeColorKeyIds keeps its
            // current order.
            if (i < 11) {
                editor.putInt(context.getString(themeColorKeyIds[i]),
                        context.getResources().getColor(R.color.colorBlack));
            } else if (i < 28) {
                editor.putInt(context.getString(themeColorKeyIds[i]),
                        context.getResources().getColor(R.color.colorWhite));
            } else if (i < 34) {
                editor.putInt(context.getString(themeColorKeyIds[i]),
                        context.getResources().getColor(R.color.colorMineShaft));
            } else if (i < 38) {
                editor.putInt(context.getString(themeColorKeyIds[i]),
                        context.getResources().getColor(R.color.colorOnion));
            } else {
                editor.putInt(context.getString(themeColorKeyIds[i]),
                        context.getResources().getColor(R.color.colorSanguineBrown));
            }
        }
        editor.apply();
    }

    /**
     * Reverses encryptStored: CryptoHelper.decode turns the stored text back into its encrypted
     * form, then decrypt uses the same fixed key string. On GeneralSecurityException the trace is
     * printed and "" is returned, so callers cannot tell a failure from an empty value.
     */
    private String decryptStored(Context context, String encrypted) {
        String key = "e4d624b33999896ca67a2c9ba3b672d7";
        CryptoHelper data = new CryptoHelper();
        String decryptedMessage = "";
        try {
            decryptedMessage = data.decrypt(key, CryptoHelper.decode(encrypted));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return decryptedMessage;
    }

    /**
     * Encrypts with the fixed key shared with decryptStored, then encodes the result as text for
     * storage. This is the reverse of the decryptStored order. On GeneralSecurityException it
     * returns "".
     */
    private String encryptStored(Context context, String plainText) {
        String key = "e4d624b33999896ca67a2c9ba3b672d7";
        CryptoHelper data = new CryptoHelper();
        String encryptedMessage = "";
        try {
            encryptedMessage = CryptoHelper.encode(data.encrypt(key, plainText));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return encryptedMessage;
    }

    /**
     * Default 0 until setPrevPositionEmission writes a value.
     */
    public int getPrevPositionEmission(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getInt("prev_position_emission", 0);
    }

    /**
     * Default 0 until setLastPositionFavorite writes a value.
     */
    public int getLastPositionFavorite(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getInt("last_position_favorite", 0);
    }

    public int getPrevPositionRecent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getInt("prev_position_recent", 0);
    }

    /**
     * Returns "" until setLastRecent has stored a value.
     */
    public String getLastRecent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getString("last_recent", "");
    }

    public String getPrevSearchEmission(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getString("prev_search_emission", "");
    }

    /**
     * Returns a four-element list in this order: message, episode, anime, seen flag. saveLastVideo
     * writes these fields. With nothing saved the list is ["", "0", "0", "0"].
     */
    public ArrayList<String> getLastVideoInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        ArrayList<String> result = new ArrayList<>();
        result.add(prefs.getString("last_video_msg", ""));
        result.add(String.valueOf(prefs.getInt("last_video_ep", 0)));
        result.add(String.valueOf(prefs.getInt("last_video_anime", 0)));
        // The boolean is flattened to "1" or "0" so the list can hold only strings.
        if (prefs.getBoolean("last_video_seen", false)) {
            result.add("1");
        } else {
            result.add("0");
        }
        return result;
    }

    /**
     * Read from the default preferences under a resource key. The default is true.
     */
    public boolean isRemoveFavoritesAndMore(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_remove_favorites_and_more), true);
    }

    /**
     * Default 0. setLastVideoTime writes the time, and saveLastVideo resets it to 0 when called
     * with setPosition false.
     */
    public float getLastVideoTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getFloat("last_video_time", 0);
    }

    /**
     * Returns "" when unset. resolveStreamUrl acts only when this value is exactly "1".
     */
    public String getFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getString("f", "");
    }

    /** The recents reply's "f" flag, which getFlag reads. */
    public void setFlag(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        prefs.edit().putString("f", value).apply();
    }

    public boolean isOrderEpisodes(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_order_episodes), false);
    }

    /**
     * The setting is stored as a string and parsed here. A missing value gives 0, and a
     * non-numeric stored value throws NumberFormatException to the caller.
     */
    public int getOrientationScreen(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(context.getString(R.string.key_orientation_screen), "0"));
    }

    /**
     * The default -1 is the same value setPage writes when it resets the origin.
     */
    public int getPrevOrigin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getInt("prev_origin", -1);
    }

    /**
     * -99 means unset. The key is absent on first run and again after clearPageState or
     * clearSession.
     */
    public int getPage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getInt("page", -99);
    }

    public String getPlainDirectory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getString("plain_directory", "");
    }

    public String getPlayerId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getString("playerId", "");
    }

    public String getPrevPlayer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getString("prev_player", "");
    }

    /**
     * Uses the same -99 unset value as getPage.
     */
    public int getPrevPage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getInt("prev_page", -99);
    }

    /**
     * Returns a twelve-element list in this order: order, genre, year, type, status, search,
     * offset, position, directory, letter, season, not-genre. Integer fields are turned into
     * strings. This order differs from the parameter order of saveFilters, so callers index the
     * list by this order. With no saved filters the list is "0", five "", "0", "0", "", "0", "",
     * "".
     */
    public ArrayList<String> getPrevFilters(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        ArrayList<String> result = new ArrayList<>();
        result.add(String.valueOf(prefs.getInt("prev_order", 0)));
        result.add(prefs.getString("prev_genre", ""));
        result.add(prefs.getString("prev_year", ""));
        result.add(prefs.getString("prev_type", ""));
        result.add(prefs.getString("prev_status", ""));
        result.add(prefs.getString("prev_search", ""));
        result.add(String.valueOf(prefs.getInt("prev_offset", 0)));
        result.add(String.valueOf(prefs.getInt("prev_position", 0)));
        result.add(prefs.getString("last_directory", ""));
        result.add(String.valueOf(prefs.getInt("prev_letter", 0)));
        result.add(prefs.getString("prev_season", ""));
        result.add(prefs.getString("prev_not_genre", ""));
        return result;
    }

    /**
     * Default true.
     */
    public boolean isPurpleIcons(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_purple_icons), true);
    }

    public String getRecommendedText(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        // The key contains a space and must match setRecommendedText character for character.
        return prefs.getString("recomendt br", "");
    }

    /**
     * Default 0 until setReturnState writes a value.
     */
    public int getReturnState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getInt("is_return", 0);
    }

    /**
     * Stored as a string and parsed, the same as getOrientationScreen. A missing value gives 0.
     */
    public int getSeparationScreen(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(context.getString(R.string.key_separation_screen), "0"));
    }

    /**
     * Returns [kind, token, email]. kind is turned into a string. With no session the list is
     * ["0", "", ""], as it is after clearSession.
     */
    public ArrayList<String> getSessionInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        ArrayList<String> result = new ArrayList<>();
        result.add(String.valueOf(prefs.getInt("kind_s", 0)));
        result.add(prefs.getString("token_s", ""));
        result.add(prefs.getString("email_s", ""));
        return result;
    }

    /**
     * Default false. saveLastVideo clears it when setPosition is false.
     */
    public boolean isLastVideoSetTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getBoolean("last_video_set_time", false);
    }

    /**
     * Stored as a string, which setTabSynopsis writes with String.valueOf, so the parse here gets
     * back the int that was written.
     */
    public int getTabSynopsis(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(context.getString(R.string.key_tab_synopsis), "0"));
    }

    /**
     * The dark flag lives in "MyPreference", not in the default preferences where the color keys
     * are kept.
     */
    public boolean isThemeDark(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getBoolean("is_theme_dark", false);
    }

    public void setInstructionShown(Context context, boolean value, int type) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(instructionKeys[type], value);
        editor.apply();
    }

    /**
     * -1 means no mode has been stored.
     */
    public int getUpdateMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getInt("update_mode", -1);
    }

    /**
     * Removes both page keys, so getPage and getPrevPage return -99 afterwards.
     */
    public void clearPageState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("page");
        editor.remove("prev_page");
        editor.apply();
    }

    /**
     * 1 after saveFilters, 0 after clearSearchFilters or when never written.
     */
    public int getHasSearch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getInt("has_search", 0);
    }

    public void setChatZoom(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("chat_zoom", value);
        editor.apply();
    }

    /**
     * Writes the string "nothing" instead of removing the key. getLaCode then returns "nothing"
     * rather than "", and isOptionEnabled returns false for every id because "nothing" matches
     * none of its codes.
     */
    public void resetLaCode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.key_la_code), "nothing");
        editor.apply();
    }

    public void setCloseJump(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("close_jump", value);
        editor.apply();
    }

    /**
     * A one-shot flag. A fresh store reads 1, and the method writes 0 before returning it, so the
     * first call returns 1 and later calls return 0.
     */
    public int consumeUpdateDetailsShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        int result = prefs.getInt("update_details_showed_dwn_dos", 1);
        if (result == 1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("update_details_showed_dwn_dos", 0);
            editor.apply();
        }
        return result;
    }

    public void setDoJump(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("do_jump", value);
        editor.apply();
    }

    public void setCanFanImg(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("can_fan_img", value);
        editor.apply();
    }

    /**
     * The flag is written first, then every color key is rewritten. false removes all of them;
     * true fills them with the dark palette. Both steps call separate methods, each with its own
     * apply.
     */
    public void setThemeDark(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_theme_dark", value);
        editor.apply();
        if (!value) {
            resetThemeColors(context);
        } else {
            applyDarkThemeColors(context);
        }
    }

    public void setPrevPlayer(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prev_player", value);
        editor.apply();
    }

    /**
     * Default 1. type selects one of the four timesKeys.
     */
    public int getTimesCount(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getInt(timesKeys[type], 1);
    }

    /**
     * Default false.
     */
    public boolean isAutomaticTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_automatic_theme), false);
    }

    /**
     * Default false.
     */
    public boolean isAvoidDoubleSound(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_avoid_double_sound), false);
    }

    public boolean isChatZoom(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getBoolean("chat_zoom", false);
    }

    public boolean isCloseJump(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getBoolean("close_jump", false);
    }

    /**
     * Default false.
     */
    public boolean isCloud(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_cloud), false);
    }

    /**
     * Returns a fixed five-element array in this order: manufacturer, market name, model,
     * codename, device name. This is the parameter order of saveDeviceInfo. Fields never saved
     * come back as "".
     */
    public String[] getDeviceInfo(Context context) {
        String[] result = {"", "", "", "", ""};
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        result[0] = prefs.getString("manufacturer", "");
        result[1] = prefs.getString("marketname", "");
        result[2] = prefs.getString("model", "");
        result[3] = prefs.getString("codename", "");
        result[4] = prefs.getString("devicename", "");
        return result;
    }

    public boolean isDoJump(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getBoolean("do_jump", false);
    }

    public boolean isCanFanImg(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getBoolean("can_fan_img", false);
    }

    public void setPrevPage(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("prev_page", value);
        editor.apply();
    }

    public void setReturnState(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("is_return", value);
        editor.apply();
    }

    /**
     * Stored as a string because getTabSynopsis reads it with getString. Writing it with putInt
     * would make that read throw ClassCastException.
     */
    public void setTabSynopsis(Context context, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.key_tab_synopsis), String.valueOf(value));
        editor.apply();
    }

    /**
     * Types 1–6 select six timestamp keys, spelled the same as in getTimeUpdate. The two methods
     * must keep the same mapping, or a stamp is written under a key the reader never checks.
     */
    public void setTimeUpdate(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String key = type == 1 ? "time_update_mode"
                : type == 2 ? "time_update_favorite"
                : type == 3 ? "time_update_notif"
                : type == 4 ? "time_update_recents"
                : type == 5 ? "time_upddate_uac"
                : type == 6 ? "time_update_account" : "";
        // Wall-clock milliseconds since the epoch. getTimeUpdate returns this value as it is.
        editor.putLong(key, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Stores the value that getUpdateMode reads. With no value stored, that getter returns -1.
     */
    public void setUpdateMode(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("update_mode", value);
        editor.apply();
    }

    public String getLastEmission(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getString("last_emission", "");
    }

    public int getLastId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getInt("last_id", 0);
    }

    /**
     * Stored as a string with default "-1", so an unset option reads as -1.
     */
    public int getAlwaysVideoOption(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(context.getString(R.string.key_always_video_option_show), "-1"));
    }

    /**
     * Written as a string to match the getString read in getAlwaysVideoOption.
     */
    public void setAlwaysVideoOption(Context context, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.key_always_video_option_show), String.valueOf(value));
        editor.apply();
    }

    /**
     * Only values of 1 or more are stored. A call with 0 or a negative value leaves the earlier
     * setting in place, so getOptimizationShowValue keeps returning it, or 0 if none was ever
     * stored.
     */
    public void setOptimizationShow(Context context, int value) {
        if (value >= 1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(context.getString(R.string.key_optimization_show), String.valueOf(value));
            editor.apply();
        }
    }

    public void setLastId(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_id", value);
        editor.apply();
    }

    public void setPrevPositionEmission(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("prev_position_emission", value);
        editor.apply();
    }

    public void setLastPositionFavorite(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_position_favorite", value);
        editor.apply();
    }

    public void setPrevOrigin(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("prev_origin", value);
        editor.apply();
    }

    /**
     * After storing the page, the previous origin is reset to -1 unless the value is 3 or at least
     * 95. For example, setPage(2) clears the origin, while setPage(3) and setPage(97) keep it. The
     * two writes go through separate apply calls.
     */
    public void setPage(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("page", value);
        editor.apply();
        if (value != 3 && value < 95) {
            setPrevOrigin(context, -1);
        }
    }

    public AppPrefs(Context context) {
        // Kept only for getThemeColor and readThemeColorPref. Other methods use the Context passed
        // to each call.
        appContext = context;
        context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Writes the four fields that getLastVideoInfo returns. When setPosition is false, it also
     * clears the set-time flag and resets the stored time to 0, so the position saved for the
     * previous video is dropped. When it is true, both are left for setLastVideoTime and
     * setLastVideoSetTime.
     */
    public void saveLastVideo(Context context, String msg, int ep, int anime, boolean seen, boolean setPosition) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_video_msg", msg);
        editor.putInt("last_video_ep", ep);
        editor.putInt("last_video_anime", anime);
        editor.putBoolean("last_video_seen", seen);
        if (!setPosition) {
            editor.putBoolean("last_video_set_time", false);
            editor.putFloat("last_video_time", 0f);
        }
        editor.apply();
    }

    /**
     * Trims the value, so a null value throws NullPointerException. Slots 0–4 are encrypted with
     * encryptStored unless the trimmed value is empty; every other slot, and any empty value, is
     * stored as plain trimmed text. For example, type 2 with "abc " stores the encryption of
     * "abc", while type 16 with "" stores "", which resolveStreamUrl relies on to clear that slot.
     */
    public void setEncryptedValue(Context context, String value, int type) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String trimmed = value.trim();
        String finalValue = (type <= 4 && !TextUtils.isEmpty(trimmed)) ? encryptStored(context, trimmed) : trimmed;
        editor.putString(cacheKeys[type].trim(), finalValue);
        editor.apply();
    }

    /**
     * Default true, so an instruction counts as pending until setInstructionShown stores false.
     */
    public boolean isInstructionShown(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getBoolean(instructionKeys[type], true);
    }

    /**
     * Default false.
     */
    public boolean isHardwareAcceleration(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_aceeleration_hardware), false);
    }

    /**
     * Returns the stored text with no decryption. Callers pass values from slots 0–4 through
     * decryptStored themselves. A type outside 0–19 throws ArrayIndexOutOfBoundsException.
     */
    public String getCacheValue(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getString(cacheKeys[type], "");
    }

    /**
     * Returns 1 for a timestamp that was never written. Type 5 is special: if it is unset, the
     * current time is stamped first. Because apply updates the in-memory store at once, the
     * following read already sees that stamp, so the first call returns the current time rather
     * than 1.
     */
    public long getTimeUpdate(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        String key = type == 1 ? "time_update_mode"
                : type == 2 ? "time_update_favorite"
                : type == 3 ? "time_update_notif"
                : type == 4 ? "time_update_recents"
                : type == 5 ? "time_upddate_uac"
                : type == 6 ? "time_update_account" : "";
        if (type == 5) {
            if (prefs.getLong("time_upddate_uac", 1) == 1) {
                setTimeUpdate(context, 5);
            }
        }
        return prefs.getLong(key, 1);
    }

    public void setRecommendedText(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Same spaced key as getRecommendedText.
        editor.putString("recomendt br", value);
        editor.apply();
    }

    /**
     * The plain titles of the search autocomplete, comma-separated, as SeriesPicker.loadSavedTitles
     * reads them back.
     */
    public void setSavedTitles(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("saved_titles", value);
        editor.apply();
    }

    /**
     * A one-shot flag per type, using firstTimeKeys 0–8. The first call for a type returns 1 and
     * stores 0, and every later call returns 0.
     */
    public int consumeTimes(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        int result = prefs.getInt(firstTimeKeys[type], 1);
        if (result == 1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(firstTimeKeys[type], 0);
            editor.apply();
        }
        return result;
    }

    /**
     * Default false.
     */
    public boolean isAutomaticSeen(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_automatic_seen), false);
    }

    /**
     * Turns the stored option into a title from a string-array resource. Option 0, the default,
     * and negative options return "". A positive option is used directly as an array index; for
     * example, "2" returns titles[2]. An option past the end of the array throws, and a
     * non-numeric value throws NumberFormatException.
     */
    public String getFavoriteVideoOption(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int option = Integer.valueOf(prefs.getString(context.getString(R.string.key_favorite_video_option_show), "0"));
        String[] titles = context.getResources().getStringArray(R.array.pref_favorite_video_option_entries);
        String result = "";
        if (option > 0) {
            result = titles[option];
        }
        return result;
    }

    /**
     * Default true.
     */
    public boolean isGoToLastVideo(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_go_to_last_video), true);
    }

    /**
     * Default true.
     */
    public boolean isImageShow(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_image_show), true);
    }

    /**
     * Stored as a string. A missing value gives 0.
     */
    public int getOptimizationShowValue(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(prefs.getString(context.getString(R.string.key_optimization_show), "0"));
    }

    /**
     * Returns "" when unset, which differs from the "nothing" that resetLaCode writes.
     * isOptionEnabled treats both as no option.
     */
    public String getLaCode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(context.getString(R.string.key_la_code), "");
    }

    /**
     * A value of exactly 101 wraps to 1 and any other value is stored as it is. resolveStreamUrl
     * passes the previous count plus one, so its stored count runs 1, 2, …, 100, 1.
     */
    public void setTimesCount(Context context, int value, int type) {
        if (value == 101) {
            value = 1;
        }
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(timesKeys[type], value);
        editor.apply();
    }

    /**
     * A negative index does nothing. Otherwise index must be 0 (theme) or 1 (subtheme), and value
     * must parse as an int or NumberFormatException is thrown. The color is stored as an int, the
     * form that readThemeColorPref expects.
     */
    public void setThemeKeyValue(Context context, String value, int index) {
        if (index >= 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(context.getString(themeKeyIds[index]), Integer.parseInt(value));
            editor.apply();
        }
    }

    /**
     * Type 1 reads "last_favorite" and type 5 reads "last_seens". Every other type reads the key
     * "-". setLastFavoriteOrSeen and isLastFavoriteOrSeenEmpty use the same mapping.
     */
    public String getLastFavoriteOrSeen(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getString(type == 1 ? "last_favorite" : type == 5 ? "last_seens" : "-", "");
    }

    public void setPlainDirectory(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("plain_directory", value);
        editor.apply();
    }

    public void setPlayerId(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("playerId", value);
        editor.apply();
    }

    /**
     * True both when the key was never written and when it holds "". Same type-to-key mapping as
     * getLastFavoriteOrSeen.
     */
    public boolean isLastFavoriteOrSeenEmpty(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        String key = type == 1 ? "last_favorite" : type == 5 ? "last_seens" : "-";
        return TextUtils.isEmpty(prefs.getString(key, ""));
    }

    public void setPrevPositionRecent(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("prev_position_recent", value);
        editor.apply();
    }

    public void setPrevSearchEmission(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prev_search_emission", value);
        editor.apply();
    }

    /**
     * Default false.
     */
    public boolean isAlternativePlayer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_alternative_player), false);
    }

    /**
     * Uses the fields cached by the Context constructor. -999999 marks a key that is missing, and
     * getThemeColor tests for it.
     */
    private int readThemeColorPref(int index) {
        return defaultPrefs.getInt(appContext.getString(themeKeyIds[index]), -999999);
    }

    public String getUac(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getString("uac", "");
    }

    /**
     * Reverses encryptUrlPart using a fixed key string separate from the one decryptStored uses.
     * On GeneralSecurityException it prints the trace and returns "".
     */
    private String decryptUrlPart(String input) {
        String key = "b30594c7";
        String result = "";
        try {
            CryptoHelper coder = new CryptoHelper();
            result = coder.decrypt(key, CryptoHelper.decode(input));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setLastRecent(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_recent", value);
        editor.apply();
    }

    /**
     * Returns [start, end, kapi] as saveStartEndKapi stored them. Each is "" when missing, for
     * example after clearStartEnd.
     */
    public ArrayList<String> getStartEndKapi(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        ArrayList<String> result = new ArrayList<>();
        result.add(prefs.getString("start_a", ""));
        result.add(prefs.getString("end_a", ""));
        result.add(prefs.getString("kapi", ""));
        return result;
    }

    /**
     * Type 0 reads the general notification switch. Any other type reads the favorites switch.
     * Both default to true.
     */
    public boolean isEnableNotif(Context context, int type) {
        int keyId = type == 0 ? R.string.key_enable_notif_general : R.string.key_enable_notif_favorites;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(keyId), true);
    }

    /**
     * type is 1-based, 1–6, and selects a key and its default at the same position. For example,
     * type 2 reads the directories format and gives 4 when unset. Any exception returns -1,
     * including type 0 or 7 (index out of range) and a stored value that does not parse.
     */
    public int getFormatValue(Context context, int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String[] keys = {
                context.getString(R.string.key_recents_format),
                context.getString(R.string.key_directories_format),
                context.getString(R.string.key_emission_format),
                context.getString(R.string.key_favorites_format),
                context.getString(R.string.key_videos_format),
                context.getString(R.string.key_my_videos_folder)
        };
        // Parallel to keys: same length and same order.
        String[] defaults = {"0", "4", "4", "4", "2", "0"};
        try {
            return Integer.parseInt(prefs.getString(keys[type - 1], defaults[type - 1]));
        } catch (Exception ignored) {
            return -1;
        }
    }

    public boolean isAdsProblem(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_ads_problem), false);
    }

    public void setLastVideoSetTime(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("last_video_set_time", value);
        editor.apply();
    }

    public void setAutomaticSeen(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.key_automatic_seen), value);
        editor.apply();
    }

    /**
     * Removes the session triple, both page keys and the account timestamp, so getSessionInfo
     * returns ["0", "", ""], getPage returns -99 and getTimeUpdate(6) returns 1. clearStartEnd
     * then clears the date range in its own apply.
     */
    public void clearSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("kind_s");
        editor.remove("token_s");
        editor.remove("email_s");
        editor.remove("page");
        editor.remove("prev_page");
        editor.remove("time_update_account");
        editor.apply();
        clearStartEnd(context);
    }

    public void setLastVideoTime(Context context, float time) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("last_video_time", time);
        editor.apply();
    }

    /**
     * Maps the stored code to option ids. id 0 is true for "jump", "pip" or "oped"; id 1 only for
     * "jump"; id 2 only for "pip"; id 3 only for "oped". For example, with code "pip", ids 0 and 2
     * are true and ids 1 and 3 are false. An empty code or any other id gives false.
     */
    public boolean isOptionEnabled(Context context, int optionId) {
        String value = getLaCode(context);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        if (optionId == 0) {
            return value.equals("jump") || value.equals("pip") || value.equals("oped");
        } else if (optionId == 1) {
            return value.equals("jump");
        } else if (optionId == 2) {
            return value.equals("pip");
        } else if (optionId == 3) {
            return value.equals("oped");
        }
        return false;
    }

    /**
     * Encrypts with the fixed key used by decryptUrlPart and encodes the result as text. On
     * GeneralSecurityException it returns "".
     */
    private String encryptUrlPart(String plainText) {
        String key = "b30594c7";
        String result = "";
        try {
            CryptoHelper coder = new CryptoHelper();
            result = CryptoHelper.encode(coder.encrypt(key, plainText));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * group (1–10) selects, in order: recents, directories, emission, videos, synopsis, favorites,
     * navigation, my videos, notifications, autocompletes. index is 1-based within that group. The
     * groups differ in length (6, 5, 4, 5, 6, 4, 3, 3, 5, 2) and in slot order. For example, index
     * 3 is the seen color for recents but the fab color for emission. A missing key gives -999999.
     */
    public int getThemeColorByGroup(Context context, int index, int group) {
        String[] recents = {
                context.getString(R.string.key_background_color_recents),
                context.getString(R.string.key_cardview_color_recents),
                context.getString(R.string.key_seen_color_recents),
                context.getString(R.string.key_text_color_recents),
                context.getString(R.string.key_icon_color_recents),
                context.getString(R.string.key_fab_color_recents)
        };
        String[] directories = {
                context.getString(R.string.key_background_color_directories),
                context.getString(R.string.key_cardview_color_directories),
                context.getString(R.string.key_seen_color_directories),
                context.getString(R.string.key_text_color_directories),
                context.getString(R.string.key_fab_color_directories)
        };
        String[] emission = {
                context.getString(R.string.key_background_color_emission),
                context.getString(R.string.key_cardview_color_emission),
                context.getString(R.string.key_fab_color_emission),
                context.getString(R.string.key_text_color_emission)
        };
        String[] videos = {
                context.getString(R.string.key_background_color_videos),
                context.getString(R.string.key_cardview_color_videos),
                context.getString(R.string.key_seen_color_videos),
                context.getString(R.string.key_text_color_videos),
                context.getString(R.string.key_fab_color_videos)
        };
        String[] synopsis = {
                context.getString(R.string.key_background_color_synopsis),
                context.getString(R.string.key_cardview_color_synopsis),
                context.getString(R.string.key_seen_color_synopsis),
                context.getString(R.string.key_text_color_synopsis),
                context.getString(R.string.key_icon_color_synopsis),
                context.getString(R.string.key_tab_color_synopsis)
        };
        String[] favorites = {
                context.getString(R.string.key_background_color_favorites),
                context.getString(R.string.key_cardview_color_favorites),
                context.getString(R.string.key_seen_color_favorites),
                context.getString(R.string.key_text_color_favorites)
        };
        String[] navigation = {
                context.getString(R.string.key_background_color_navigation),
                context.getString(R.string.key_text_color_navigation),
                context.getString(R.string.key_icon_color_navigation)
        };
        String[] myVideos = {
                context.getString(R.string.key_background_color_my_videos),
                context.getString(R.string.key_text_color_my_videos),
                context.getString(R.string.key_icon_color_my_videos)
        };
        String[] notifications = {
                context.getString(R.string.key_background_color_notifications),
                context.getString(R.string.key_cardview_color_notifications),
                context.getString(R.string.key_fab_color_notifications),
                context.getString(R.string.key_text_color_notifications),
                context.getString(R.string.key_icon_color_notifications)
        };
        String[] autocompletes = {
                context.getString(R.string.key_background_color_autocompletes),
                context.getString(R.string.key_text_color_autocompletes)
        };
        // An out-of-range group or index, or a stored value that is not an int, is caught and
        // reported as -1.
        try {
            ArrayList<String[]> allGroups = new ArrayList<>();
            allGroups.add(recents);
            allGroups.add(directories);
            allGroups.add(emission);
            allGroups.add(videos);
            allGroups.add(synopsis);
            allGroups.add(favorites);
            allGroups.add(navigation);
            allGroups.add(myVideos);
            allGroups.add(notifications);
            allGroups.add(autocompletes);
            String[] groupKeys = allGroups.get(group - 1);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getInt(groupKeys[index - 1], -999999);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Most filter keys are removed. has_search, offset, position and directory are instead written
     * as 0 or "". getPrevFilters returns the same defaults either way, and getHasSearch returns 0.
     */
    public void clearSearchFilters(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("prev_order");
        editor.remove("prev_letter");
        editor.remove("prev_genre");
        editor.remove("prev_not_genre");
        editor.remove("prev_year");
        editor.remove("prev_type");
        editor.remove("prev_status");
        editor.remove("prev_search");
        editor.remove("prev_season");
        editor.putInt("has_search", 0);
        editor.putInt("prev_offset", 0);
        editor.putInt("prev_position", 0);
        editor.putString("last_directory", "");
        editor.apply();
    }

    /**
     * Uses the same type-to-key mapping as getLastFavoriteOrSeen, so types other than 1 and 5 all
     * share the "-" key.
     */
    public void setLastFavoriteOrSeen(Context context, String value, int type) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String key = type == 1 ? "last_favorite" : type == 5 ? "last_seens" : "-";
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Whether the library lists were refreshed from the server since the last request.
     */
    public void setUpdated(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("updated", value);
        editor.apply();
    }

    /**
     * Comma-separated series titles kept for the search suggestions; "" when none were saved.
     */
    public String getSavedTitles(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        return prefs.getString("saved_titles", "");
    }

    /**
     * Stores the value that getUac reads.
     */
    public void setUac(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uac", value);
        editor.apply();
    }

    public void setLastEmission(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_emission", value);
        editor.apply();
    }

    /**
     * type 0 is the theme color and type 1 the subtheme color. When the stored value is the
     * -999999 unset marker, the matching resource color from defaultColorIds is returned.
     * Otherwise the stored value is read a second time and returned. Requires an instance built
     * with the Context constructor.
     */
    public int getThemeColor(int type) {
        if (readThemeColorPref(type) == -999999) {
            return appContext.getResources().getColor(defaultColorIds[type]);
        }
        return readThemeColorPref(type);
    }

    /**
     * Parameter order matches the array order returned by getDeviceInfo.
     */
    public void saveDeviceInfo(Context context, String manufacturer, String marketname, String model, String codename, String devicename) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("manufacturer", manufacturer);
        editor.putString("marketname", marketname);
        editor.putString("model", model);
        editor.putString("codename", codename);
        editor.putString("devicename", devicename);
        editor.apply();
    }

    /**
     * Builds keyParam + encrypted moeValue + "&k=" + keyParamType + "&t=" + transform. Only when
     * keyParamType is "e" is "&v2=" plus the encrypted key2Value appended. transform and keyParam
     * are inserted as given, with no encoding. For example, type "a" gives
     * "<keyParam><enc>&k=a&t=<transform>".
     */
    public String buildUrl(int moeValue, int key2Value, String transform, String keyParam, String keyParamType) {
        String encryptedMoe = encryptUrlPart(String.valueOf(moeValue));
        String url = keyParam + encryptedMoe + "&k=" + keyParamType + "&t=" + transform;
        if (keyParamType.equals("e")) {
            url += "&v2=" + encryptUrlPart(String.valueOf(key2Value));
        }
        return url;
    }

    /**
     * Category 3 is ignored here, even though getCounterKey treats 3 as 1 on reads. The method
     * does not read the stored count: it stores current + 1, where current is normally taken from
     * getCounter. Any result above 99 wraps to 21; for example, current 50 stores 51, and current
     * 99 stores 21.
     */
    public void incrementCounter(Context context, int category, boolean isA, int variant, int current) {
        if (category == 3) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String key = getCounterKey(category, isA, variant);
        int newVal = current + 1;
        if (newVal > 99) {
            newVal = 21;
        }
        editor.putInt(key, newVal);
        editor.apply();
    }

    /**
     * Default 0 for a counter never written.
     */
    public int getCounter(Context context, int category, boolean isA, int variant) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        String key = getCounterKey(category, isA, variant);
        return prefs.getInt(key, 0);
    }

    // Helper: select the correct variant key for counters
    public String getCounterKey(int category, boolean isA, int variant) {
        if (category == 3) {
            category = 1;
        }
        if (isA) {
            return variant == 0 ? variantKeysA[category] : variantKeysC[category];
        } else {
            return variant == 0 ? variantKeysB[category] : variantKeysD[category];
        }
    }

    /**
     * index 0–4 selects one of five fixed encrypted strings and returns it decrypted by
     * decryptStored. Any other index throws ArrayIndexOutOfBoundsException.
     */
    public String getEncryptedConstant(Context context, int index) {
        String[] encryptedValues = {
                "7726ba1e2b35d0df216dac573a51c0f45e391f3182e50f3319b019e2999bfdd3a0c7707dbb11c2f7",      // index 0
                "7726ba1e2b35d0df216dac573a51c0f45e391f3182e50f33cb7193edac0d0d7b",            // index 1
                "629b8bd5cd7788f59e95bc9b42fe9179abce64be8c9772fd1a8fd60bb44d3991252cd2aadec17fc9679fc40d3ada3fb0",      // index 2
                "7726ba1e2b35d0df216dac573a51c0f45e391f3182e50f336ca00ab45afed6e1",                    // index 3
                "0b04f01c809f43f1182a9565e2fa3b203b1bbaed2498750b16508bafe44b3c1c46829829e0a9ade4"                     // index 4
        };
        return decryptStored(context, encryptedValues[index]);
    }

    /**
     * Returns a chosen prefix followed by rawUrl. Types 0 and 5 first try values from the cache
     * slots. If that fails, the type decides a fallback prefix. A type with no branch, such as 6,
     * adds "" and returns rawUrl unchanged.
     */
    public String resolveStreamUrl(Context context, String rawUrl, int streamType) {
        String result = "";
        int resolved = 0;
        String lastVideoFlag;
        // Type 0 uses cache slot 5 as an index. When the flag is "1" and slot 5 holds a
        // non-negative number naming a non-empty slot, that slot is decrypted. For example, slot 5
        // = "2" decrypts slot 2.
        if (streamType == 0) {
            try {
                lastVideoFlag = getFlag(context);
                if (!TextUtils.isEmpty(lastVideoFlag) && lastVideoFlag.equals("1") &&
                        !TextUtils.isEmpty(getCacheValue(context, 5)) &&
                        Integer.parseInt(getCacheValue(context, 5)) >= 0 &&
                        !TextUtils.isEmpty(getCacheValue(context, Integer.parseInt(getCacheValue(context, 5))))) {
                    result = decryptStored(context, getCacheValue(context, Integer.parseInt(getCacheValue(context, 5))));
                    resolved = 1;
                }
            } catch (Exception ignored) {
                result = "";
                resolved = 0;
            }
        } else if (streamType == 5) {
            String cachePip = getCacheValue(context, 4);
            String cacheP = getCacheValue(context, 3);
            lastVideoFlag = getFlag(context);
            if (!TextUtils.isEmpty(lastVideoFlag) && lastVideoFlag.equals("1") && !rawUrl.contains(".web")) {
                int paidDivisor = 0;
                int currentCount = 1;
                // A positive slot 10 is a divisor. Each call then advances the "times_img" count,
                // and every divisor-th call skips slot 4. For example, with divisor 3 and stored
                // count 2, the current count is 3, 3 % 3 == 0, so slot 3 is used; with stored
                // count 3 the current count is 4, so slot 4 is used.
                if (!TextUtils.isEmpty(getCacheValue(context, 10)) &&
                        Integer.parseInt(getCacheValue(context, 10)) > 0) {
                    paidDivisor = Integer.parseInt(getCacheValue(context, 10));
                    currentCount = getTimesCount(context, 2) + 1;
                    // The modulus uses currentCount before setTimesCount wraps 101 to 1, so call
                    // 101 is tested as 101 and not as 1.
                    setTimesCount(context, currentCount, 2);
                }
                if (!TextUtils.isEmpty(cachePip) &&
                        (paidDivisor == 0 || (paidDivisor > 0 && currentCount % paidDivisor != 0))) {
                    result = decryptStored(context, cachePip);
                    resolved = 1;
                } else if (!TextUtils.isEmpty(cacheP)) {
                    result = decryptStored(context, cacheP);
                    resolved = 1;
                }
            }
            // When neither slot gave a prefix, the type is rewritten: 4 if the flag is "1" and
            // rawUrl lacks ".web", otherwise 1. The chain below therefore never sees type 5.
            if (resolved == 0) {
                if (!TextUtils.isEmpty(lastVideoFlag) && lastVideoFlag.equals("1") && !rawUrl.contains(".web")) {
                    streamType = 4;
                } else {
                    streamType = 1;
                }
            }
        }
        if (resolved == 0) {
            // Type 0 compares the stored code with slot 16. An empty slot 16 uses a decrypted
            // fixed string instead. The value "keshite" clears slot 16 and resets the code to
            // "nothing", so the comparison below cannot match.
            if (streamType == 0) {
                String code = getLaCode(context);
                String secondary = getCacheValue(context, 16);
                if (TextUtils.isEmpty(secondary)) {
                    secondary = decryptStored(context, "08d4c74f559b89d4bf2412967df5f75cd09ac615a10691e1");
                } else if (secondary.equals("keshite")) {
                    secondary = "";
                    setEncryptedValue(context, "", 16);
                    resetLaCode(context);
                }
                // Only when the code equals slot 16 and slot 15 is non-empty is slot 15 used. It
                // is used as stored, since slots above 4 are kept as plain text. Both other
                // branches decrypt the same fixed string.
                if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(secondary) &&
                        !TextUtils.isEmpty(getCacheValue(context, 15)) &&
                        secondary.equals(code)) {
                    result = getCacheValue(context, 15);
                } else if (!TextUtils.isEmpty(code) && secondary.equals(code)) {
                    result = decryptStored(context, "7726ba1e2b35d0df216dac573a51c0f45e391f3182e50f3386c28e8169888c04");
                } else {
                    result = decryptStored(context, "7726ba1e2b35d0df216dac573a51c0f45e391f3182e50f3386c28e8169888c04");
                }
            } else if (streamType == 1) {
                result = decryptStored(context, "7726ba1e2b35d0df216dac573a51c0f45e391f3182e50f3386c28e8169888c04");
            } else if (streamType == 2) {
                result = decryptStored(context, getCacheValue(context, 2));
            } else if (streamType == 3) {
                result = decryptStored(context, "7726ba1e2b35d0df216dac573a51c0f45e391f3182e50f3386c28e8169888c04");
            } else if (streamType == 4) {
                result = decryptStored(context, "7726ba1e2b35d0df216dac573a51c0f45e391f3182e50f3386c28e8169888c04");
            }
            isDebugBuild(context);
        }
        return result + rawUrl;
    }

    /**
     * The first two characters are a prefix and the rest is the payload. An input shorter than two
     * characters throws StringIndexOutOfBoundsException. Returns [payload, type as a string]. For
     * example, "2-cba" gives ["abc", "1"], "F-xyz" gives ["xyz", "5"], and an unknown prefix gives
     * [input, "0"].
     */
    public ArrayList<String> parseUrlPrefix(Context context, String input) {
        int urlType = 0;
        String prefix = input.substring(0, 2);
        String payload = input.substring(2);
        // "1-" and "3-" reverse the payload and then put a decrypted fixed string in front of it.
        // "2-" only reverses it.
        if (prefix.equals("1-")) {
            payload = new StringBuffer(payload).reverse().toString();
            payload = decryptStored(context, "a75a110ce744ccd9ef9b8cfca363140317a2133a653f2c650f12234afa5c35a9039b2cbae09dc207") + payload;
            urlType = 1;
        } else if (prefix.equals("2-")) {
            payload = new StringBuffer(payload).reverse().toString();
            urlType = 1;
        } else if (prefix.equals("3-")) {
            payload = new StringBuffer(payload).reverse().toString();
            payload = decryptStored(context, "0b04f01c809f43f16da24e2eb060cacb3e3a2cefaf4888a6fc912912984092ac") + payload;
            urlType = 2;
        } else if (prefix.equals("P-")) {
            urlType = 4;
        } else if (prefix.equals("F-")) {
            urlType = 5;
        } else if (prefix.equals("E-")) {
            urlType = 6;
        } else if (prefix.contains("S")) {
            urlType = (prefix.contains("1") || prefix.contains("2")) ? 1 : 2;
        } else {
            // Unknown prefix: the input is returned unchanged
            payload = input;
        }
        ArrayList<String> result = new ArrayList<>();
        result.add(payload);
        result.add(String.valueOf(urlType));
        return result;
    }

    /**
     * Public entry to the second fixed key, reversing the encryptUrlPart values that buildUrl
     * places in URLs.
     */
    public String decryptUrl(String input) {
        return decryptUrlPart(input);
    }

    /**
     * Writes all the fields that getPrevFilters returns and sets has_search to 1.
     * clearSearchFilters undoes this.
     */
    public void saveFilters(Context context, int order, String genre, String notGenre, String season,
            String year, String type, String status, String search, int offset, int position,
            int letter, String directory) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("prev_letter", letter);
        editor.putInt("prev_order", order);
        editor.putString("prev_genre", genre);
        editor.putString("prev_not_genre", notGenre);
        editor.putString("prev_season", season);
        editor.putString("prev_year", year);
        editor.putString("prev_type", type);
        editor.putString("prev_status", status);
        editor.putString("prev_search", search);
        editor.putInt("has_search", 1);
        editor.putInt("prev_offset", offset);
        editor.putInt("prev_position", position);
        editor.putString("last_directory", directory);
        editor.apply();
    }

    /**
     * Writes the triple that getSessionInfo returns. clearSession removes it.
     */
    public void saveSession(Context context, String token, String email, int kind) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("email_s", email);
        editor.putString("token_s", token);
        editor.putInt("kind_s", kind);
        editor.apply();
    }

    /**
     * start and end are always stored as given. Only when reset is true is kapi rebuilt, as the
     * start and end joined by a fixed separator string, each converted through
     * DateUtils.parseIsoDate when parsing succeeds. When reset is false the old kapi is left as it
     * was.
     */
    public void saveStartEndKapi(Context context, String start, String end, boolean reset) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("start_a", start);
        editor.putString("end_a", end);
        if (reset) {
            DateUtils util = new DateUtils(context);
            String startStamp = start;
            String endStamp = end;
            try {
                startStamp = String.valueOf(util.parseIsoDate(start));
                endStamp = String.valueOf(util.parseIsoDate(end));
            } catch (ParseException ignored) {
                startStamp = start;
            }
            editor.putString("kapi", startStamp + "8de21bdb23501e13d094a3eb3b4098746973c13b91cf5efb" + endStamp);
        }
        editor.apply();
    }

    /**
     * Removes the three keys, so getStartEndKapi returns ["", "", ""]. clearSession calls this
     * after its own removals.
     */
    public void clearStartEnd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("start_a");
        editor.remove("end_a");
        editor.remove("kapi");
        editor.apply();
    }
}
