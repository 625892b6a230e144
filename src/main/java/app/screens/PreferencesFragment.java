/*
 * Builds the settings screen from XML preference groups chosen by the "section" argument. Section
 * 0, or missing arguments, stacks every group; any other listed section shows its own group
 * followed by the general and navigation groups. Theme and sub-theme changes are intercepted and
 * written to AppPrefs slot 0 or 1, after which the host SettingsActivity applies the theme. On the
 * full screen, two rows open the app's notification settings and a dialog that restarts
 * MainActivity after clearing saved page state.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.activities.ui.SettingsActivity;

import app.ads.AdManager;
import app.ads.AppPrefs;

public class PreferencesFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdManager layoutHelper = new AdManager(getActivity());
        context = getActivity();
        // Without arguments, the full screen (section 0) is built.
        int mainNumberSection = getArguments() != null
                ? getArguments().getInt("section") : 0;

        if (mainNumberSection == 0) {
            try {
                // The extra ad group is added when the cached value is empty or "1"; any failure
                // reading it just skips the group.
                String adsStatus= new AppPrefs().getCacheValue(context, 13);
                if(TextUtils.isEmpty(adsStatus) || adsStatus.equals("1")) {
                    addPreferencesFromResource(R.xml.pref_extra_ad);
                }
            } catch (Exception e) {

            }
            addPreferencesFromResource(R.xml.pref_main);
            // The pro group appears only when AdManager reports a valid license.
            if(layoutHelper.hasValidLicense()){
                addPreferencesFromResource(R.xml.pref_pro);
            }
            addPreferencesFromResource(R.xml.pref_general);
            addPreferencesFromResource(R.xml.pref_navigation);
            addPreferencesFromResource(R.xml.pref_search);
            addPreferencesFromResource(R.xml.pref_recents);
            addPreferencesFromResource(R.xml.pref_directories);
            addPreferencesFromResource(R.xml.pref_emission);
            addPreferencesFromResource(R.xml.pref_videos);
            addPreferencesFromResource(R.xml.pref_my_videos);
            addPreferencesFromResource(R.xml.pref_synopsis);
            addPreferencesFromResource(R.xml.pref_favorites);
            addPreferencesFromResource(R.xml.pref_notifications);
        }else{
            // Sections not listed here, such as 7, get only the general and navigation groups
            // added below.
            if (mainNumberSection == 1) {
                addPreferencesFromResource(R.xml.pref_recents);
            }
            else if (mainNumberSection == 2) {
                addPreferencesFromResource(R.xml.pref_directories);
            }
            else if (mainNumberSection == 3) {
                addPreferencesFromResource(R.xml.pref_emission);
            }
            else if (mainNumberSection == 4) {
                addPreferencesFromResource(R.xml.pref_videos);
            }
            else if (mainNumberSection == 5) {
                addPreferencesFromResource(R.xml.pref_synopsis);
            }
            else if (mainNumberSection == 6) {
                addPreferencesFromResource(R.xml.pref_favorites);
            }
            else if (mainNumberSection == 9) {
                addPreferencesFromResource(R.xml.pref_my_videos);
            }
            else if (mainNumberSection == 13) {
                addPreferencesFromResource(R.xml.pref_notifications);
            }
        }

        // For example section 2 yields directories, general, navigation and search, while section
        // 5 yields synopsis, general and navigation without search.
        if (mainNumberSection > 0) {
            addPreferencesFromResource(R.xml.pref_general);
            addPreferencesFromResource(R.xml.pref_navigation);
            if(mainNumberSection > 0 && mainNumberSection <=3 ){
                addPreferencesFromResource(R.xml.pref_search);
            }
        }

        Preference themePreference = findPreference(getString(R.string.pref_key_theme));
        Preference subThemePreference = findPreference(getString(R.string.pref_key_subtheme));
        themePreference.setOnPreferenceChangeListener(this);
        subThemePreference.setOnPreferenceChangeListener(this);

        // The click rows belong to groups loaded only on the full screen, so they are looked up
        // just there and null-checked.
        if (mainNumberSection == 0) {
            Preference pushAccess = findPreference(getString(R.string.default_android_notif_settings));
            if(pushAccess != null) {
                pushAccess.setOnPreferenceClickListener(this);
            }
            Preference adsProblem = findPreference(getString(R.string.key_ads_problem));
            if(adsProblem != null) {
                adsProblem.setOnPreferenceClickListener(this);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Slot 0 is the theme and slot 1 the sub-theme; any other preference leaves the slot at -1
        // and nothing is stored.
        int themeSlot = -1;

        if (preference == findPreference(getString(R.string.pref_key_theme))) {
            themeSlot = 0;
        }
        else if (preference == findPreference(getString(R.string.pref_key_subtheme))) {
            themeSlot = 1;
        }

        if (themeSlot >= 0) {
            AppPrefs appPrefs = new AppPrefs();
            if (value != null) {
                String colorHex = value.toString();
                appPrefs.setThemeKeyValue(getActivity(), colorHex, themeSlot);
                preference.setDefaultValue(colorHex);
                preference.setIcon(R.color.colorWhite);
                // Called directly so the screen refreshes right after the value is stored.
                onResume();
                if (this.getActivity() != null) {
                    ((SettingsActivity) getActivity()).applyThemeChange();
                }
            } else {
                // A cleared value is stored as "-999999", the same number that
                // DetailsFragment.applyColors treats as no custom color.
                appPrefs.setThemeKeyValue(getActivity(), "-999999", themeSlot);
                onResume();
                if (getActivity() != null) {
                    ((SettingsActivity) getActivity()).applyThemeChange();
                }
            }
        }
        // Returning false keeps the framework from persisting the new value, so the AppPrefs write
        // above is the only storage.
        return false;
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {

        try {
            // Rows are identified by reference against the preferences found by key.
            boolean notifRequest = preference != null
                    & preference == findPreference(getString(R.string.default_android_notif_settings));

            boolean adsProblem = preference != null
                    & preference == findPreference(getString(R.string.key_ads_problem));

            if(notifRequest){

                Intent intent = new Intent();

                // Android 8.0 and later take the package in EXTRA_APP_PACKAGE; 5.0 to 7.1 use the
                // "app_package" and "app_uid" extras; older versions open the app details page
                // instead.
                if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", getActivity().getPackageName());
                    intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                } else {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                }

                getActivity().startActivity(intent);

            }else if(adsProblem){

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Closes every activity in the task, clears saved page state and starts
                // MainActivity fresh, which is why the message warns that a restart may be needed.
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    getActivity().finishAffinity();
                    new AppPrefs().clearPageState(context);
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                    dialog.cancel();
                });

                // Not cancelable, so the OK button is the only way out of the dialog.
                builder.setCancelable(false);
                builder.setTitle("Atención");
                builder.setMessage("Es posible se tenga que cerrar - abrir la aplicación para que se apliquen los cambios");

                AlertDialog alert = builder.create();
                alert.show();

            }
        }catch (Exception e){

        }

        return false;
    }
}
