/*
 * Feeds a Spinner from a list of strings. Both the closed view and each dropdown row inflate
 * spinner_item afresh, ignoring convertView, then set the label and apply the background and text
 * colours read from AppPrefs when they are configured.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;

import app.ads.AppPrefs;
import app.ads.ResponseParser;

import java.util.List;

public class SpinnerTextAdapter extends BaseAdapter implements SpinnerAdapter {

    Context context;
    /**
     * Held by reference; getCount, getItem and both view methods read it directly, so changes
     * appear when the spinner next asks for views.
     */
    List<String> labels;

    /**
     * -999999 means the colour is not configured, and the view keeps its layout colour.
     */
    private int backgroundColor = -999999;
    private int textColor = -999999;
    private AppPrefs settings;

    public SpinnerTextAdapter(Context context, List<String> options) {
        labels = options;
        this.context = context;
        settings = new AppPrefs();
        new ResponseParser(context);
        refreshColors();
    }

    /**
     * Rows built before this call keep their old colours.
     */
    public void refreshColors() {
        backgroundColor = settings.getThemeColorByGroup(context, 1, 4);
        textColor = settings.getThemeColorByGroup(context, 4, 4);
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public View getDropDownView(int position, View convertView,ViewGroup parent) {
        // Inflating without a parent or convertView gives each row fresh state, so no colour from
        // an earlier row carries over.
        View item_view = View.inflate(context, R.layout.spinner_item, null);

        TextView text_item = item_view.findViewById(R.id.tv_element);

        text_item.setText(labels.get(position));

        if(backgroundColor != -999999)
            text_item.setBackgroundColor(backgroundColor);
        if (textColor != -999999)
            text_item.setTextColor(textColor);

        return item_view;
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Built the same way as in getDropDownView, so closed and open rows get the same label and
        // colours.
        View item_view = View.inflate(context, R.layout.spinner_item, null);

        TextView text_item = item_view.findViewById(R.id.tv_element);
        text_item.setText(labels.get(position));

        if(backgroundColor != -999999)
            text_item.setBackgroundColor(backgroundColor);

        if (textColor != -999999)
            text_item.setTextColor(textColor);

        return text_item;

    }

}
