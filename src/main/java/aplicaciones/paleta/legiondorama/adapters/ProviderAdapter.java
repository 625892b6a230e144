/*
 * Shows a list of OptionItem rows, each with the item's name and option text, tinted by theme
 * colours read from AppPrefs. Colours are fetched once in the constructor through refreshColors
 * and applied on every bind only when set, so a row with no configured colour keeps the layout's
 * own. Each holder registers itself as its row's click listener and forwards the tapped item to
 * the ProviderListener given at construction.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.models.OptionItem;

import app.ads.AppPrefs;

import java.util.List;

/**
 * Lists OptionItem rows. Every tap reports action 3 through onProviderSelected.
 */
public class ProviderAdapter extends RecyclerView.Adapter<ProviderAdapter.ProviderHolder> {

    private ProviderListener listener;
    private Context context;
    /**
     * Held by reference, so changes to this list appear only after the caller notifies the
     * adapter.
     */
    List<OptionItem> items;

    /**
     * -999999 marks a colour as not configured; every use is checked against it.
     */
    private int backgroundColor = -999999;
    private int textColor = -999999;
    private int accentColor = -999999;
    /**
     * Built only when an accent colour is set; the bind step reads it behind the same check, so a
     * null filter is never applied.
     */
    private PorterDuffColorFilter colorFilter;

    private AppPrefs settings;

    public interface ProviderListener {
        void onProviderSelected(ProviderHolder holder, OptionItem data, int action);
    }

    public ProviderAdapter(ProviderListener lis, Context con, List<OptionItem> items) {
        listener = lis;
        context  = con;
        this.items = items;
        settings = new AppPrefs();

        refreshColors();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Reads the theme colours again; rows already on screen keep their old colours until they are
     * rebound.
     */
    public void refreshColors() {
        settings.getThemeColorByGroup(context, 1, 4);
        accentColor = settings.getThemeColorByGroup(context, 5, 4);
        backgroundColor = settings.getThemeColorByGroup(context, 3, 4);
        textColor = settings.getThemeColorByGroup(context, 4, 4);

        if(accentColor != -999999) {
            colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    @NonNull
    public ProviderAdapter.ProviderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_provider, parent, false);
        return new ProviderHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProviderAdapter.ProviderHolder holder, @SuppressLint("RecyclerView") final int position) {
        // The name goes to the brief line and the option to the title line.
        holder.briefText.setText(items.get(position).getName());
        holder.titleText.setText(items.get(position).getOption());

        // Each colour is set only when configured, so an unset colour leaves whatever the layout
        // gave the view.
        if(accentColor != -999999) {
            holder.moreIcon.setColorFilter(colorFilter);
        }

        if(backgroundColor != -999999){
            holder.parentLayout.setBackgroundColor(backgroundColor);
        }

        if(textColor != -999999) {
            holder.titleText.setTextColor(textColor);
            holder.briefText.setTextColor(textColor);
        }
    }

    public class ProviderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleText;
        TextView briefText;
        public LinearLayout parentLayout;
        ImageView moreIcon;

        ProviderHolder(View v) {
            super(v);

            titleText = v.findViewById(R.id.title);
            briefText = v.findViewById(R.id.brief);
            parentLayout = v.findViewById(R.id.lyt_parent);
            moreIcon = v.findViewById(R.id.more);

            // The whole row is the click target.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is negative while the row has no position, such as during
            // removal, so such taps are dropped instead of indexing the list.
            if(getAdapterPosition() >= 0) {
                listener.onProviderSelected(this, items.get(getAdapterPosition()), 3);
            }
        }
    }
}
