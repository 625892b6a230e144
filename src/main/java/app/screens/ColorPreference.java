package app.screens;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import aplicaciones.paleta.legiondorama.R;

/**
 * A settings entry that keeps an int colour under its key, as the app reads every colour key with
 * getInt(key, -999999). A tap offers the app's colours; the first choice, "default", is -999999,
 * which the readers take as "not customised". The change listener gets the colour as an Integer.
 */
public class ColorPreference extends Preference {

    private static final int NOT_CUSTOMISED = -999999;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        TypedArray colors = getContext().getResources().obtainTypedArray(R.array.pref_color_values);
        final int[] values = new int[colors.length() + 1];
        values[0] = NOT_CUSTOMISED;
        for (int i = 0; i < colors.length(); i++) {
            values[i + 1] = colors.getColor(i, NOT_CUSTOMISED);
        }
        colors.recycle();
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(R.array.pref_color_entries, (dialog, which) -> {
                    if (callChangeListener(values[which])) {
                        persistInt(values[which]);
                    }
                })
                .show();
    }
}
