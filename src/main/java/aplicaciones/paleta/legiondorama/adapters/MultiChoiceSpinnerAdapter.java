/*
 * Keeps one boolean per entry in selected. setItems rebuilds the array from a comma-separated
 * string of values, and the dialog's checkboxes change it in place. The spinner's adapter holds
 * one text entry, rebuilt by showSelection, and performClick opens the dialog in place of the
 * usual dropdown. Closing the dialog, by OK or by cancelling, goes through onCancel, which
 * refreshes that text and passes the flags, the source view and the joined values to the listener.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Filter spinner that picks several entries in a dialog. It shows the picked names joined, or the
 * "all" text when none is picked, and reports the choice when the dialog closes. In mode 1 the
 * entries are "name-code" pairs (the genres): the dialog shows the names and the result joins the
 * codes; in mode 0 the result joins the names. The result is what setItems reads back.
 */
public class MultiChoiceSpinnerAdapter extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {
    private List<String> items = new ArrayList<>();
    private boolean[] selected = new boolean[0];
    private String allText;
    private View source;
    private OnMultiChoiceSelectedListener listener;
    private int mode;

    public MultiChoiceSpinnerAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Preselection matches whole values, not labels: in mode 1, with entries "Acción-3" and
     * "Drama-7" and selectedText "7", only Drama is checked and the spinner shows "Drama".
     */
    public void setItems(List<String> items, String allText, MultiChoiceSpinnerAdapter source, OnMultiChoiceSelectedListener listener, int mode, String selectedText) {
        this.items = items;
        this.allText = allText;
        this.source = source;
        this.listener = listener;
        this.mode = mode;
        selected = new boolean[items.size()];
        List<String> picked = Arrays.asList(TextUtils.isEmpty(selectedText) ? new String[0] : selectedText.split(","));
        for (int i = 0; i < items.size(); i++)
            selected[i] = picked.contains(value(i));
        showSelection();
    }

    private String label(int i) {
        String item = items.get(i);
        // Splitting at the last hyphen keeps hyphens inside the name: "Sci-Fi-12" shows "Sci-Fi"
        // and gives "12". An entry with no hyphen is both its own label and its own value.
        return mode == 1 && item.contains("-") ? item.substring(0, item.lastIndexOf('-')) : item;
    }

    private String value(int i) {
        String item = items.get(i);
        return mode == 1 && item.contains("-") ? item.substring(item.lastIndexOf('-') + 1) : item;
    }

    private String join(boolean labels) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (selected[i])
                parts.add(labels ? label(i) : value(i));
        // Labels are joined with ", " for display, and values with "," so setItems can split the
        // result back.
        return TextUtils.join(labels ? ", " : ",", parts);
    }

    private void showSelection() {
        String text = join(true);
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,
                new String[]{TextUtils.isEmpty(text) ? allText : text}));
    }

    @Override
    public boolean performClick() {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = label(i);
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(labels, selected, this)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(this)
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The next opening passes this same array to the dialog, so it shows these marks.
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        showSelection();
        if (listener != null)
            listener.onMultiChoiceSelected(selected, source, join(false));
    }

    public interface OnMultiChoiceSelectedListener {
        void onMultiChoiceSelected(boolean[] selected, View view, String result);
    }
}
