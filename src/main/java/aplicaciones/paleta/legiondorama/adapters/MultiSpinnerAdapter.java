package aplicaciones.paleta.legiondorama.adapters;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

/**
 * The year filter: a multi-choice spinner over plain values that reports the picked years joined.
 */
public class MultiSpinnerAdapter extends MultiChoiceSpinnerAdapter {

    public MultiSpinnerAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<String> items, String allText, OnYearSelectedListener listener, String selectedText) {
        setItems(items, allText, this, (selected, view, result) -> listener.onYearSelected(selected, result), 0, selectedText);
    }

    public interface OnYearSelectedListener {
        void onYearSelected(boolean[] selected, String strSelected);
    }
}
