/*
 * A spinner subclass that fills itself from a list of strings and reports user-driven index
 * changes, together with a caller-given source view, to one listener. setItems must run before any
 * selection arrives, because it stores the listener and the starting index that onItemSelected
 * compares against.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Filter spinner that picks one entry. It starts at the given index, and only a change from the
 * shown entry is reported, so restoring a saved choice asks for nothing.
 */
public class SingleSpinnerAdapter extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {
    /**
     * Handed back unchanged with every report, so one listener shared by several spinners can tell
     * which one fired.
     */
    private View source;
    private OnSingleItemSelectedListener listener;
    /**
     * Index currently shown. A callback for this same index is dropped, so picking the entry that
     * is already shown reports nothing.
     */
    private int current;

    public SingleSpinnerAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<String> items, String defaultText, SingleSpinnerAdapter source, OnSingleItemSelectedListener listener, int selectedIndex) {
        this.source = source;
        this.listener = listener;
        // Stored before the listener is attached. The spinner's own first callback for the
        // restored index then finds position equal to current and is ignored. For example, with
        // selectedIndex 2 that callback carries position 2, and nothing is reported.
        current = selectedIndex;
        setPrompt(defaultText);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        setSelection(selectedIndex, false);
        setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position != current) {
            // Updated before notifying, so a listener that reacts by selecting this same index
            // again does not cause a second report.
            current = position;
            listener.onSingleItemSelected(position, source);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public interface OnSingleItemSelectedListener {
        void onSingleItemSelected(int pos, View view);
    }
}
