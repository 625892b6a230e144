/*
 * Keeps the caller's list and saves every item to LibraryManager's store in the constructor, so
 * each bind can look the series up by id there and decode its cached cover bytes. The layout mode
 * and the two card colours are read from AppPrefs. The layout is fixed for the adapter's life,
 * while updateColors can be called again to reread the colours, which apply from the next bind on.
 * Taps reach the OnProgramClickListener with the holder, the item and its position.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.models.AnimeSuggestion;
import aplicaciones.paleta.legiondorama.models.CachedImage;

import app.ads.AppPrefs;

import java.util.ArrayList;

/**
 * Airing-schedule cards. Each item is stored through LibraryManager, as the directory stores its
 * results, and shows the cover the local cache holds. The emission format 1 picks the list card,
 * any other value the grid card; -999999 marks a colour the settings leave unset.
 */
public class EmissionAdapter extends RecyclerView.Adapter<EmissionAdapter.ProgramViewHolder> {
    private OnProgramClickListener listener;
    private Context context;
    private ArrayList<AnimeSuggestion> items;
    private AppPrefs settings;
    private LibraryManager imageCache;
    /**
     * Both colours start at the unset marker until updateColors runs.
     */
    private int layoutMode, backgroundColor = -999999, textColor = -999999;

    public EmissionAdapter(OnProgramClickListener listener, Context context, ArrayList<AnimeSuggestion> items) {
        this.listener = listener;
        this.context = context;
        this.items = items;
        settings = new AppPrefs();
        imageCache = new LibraryManager(context);
        // Read only here, so a change of format reaches the list only through a new adapter.
        layoutMode = settings.getFormatValue(context, 3);
        // Items added to the list later are not saved here, so their covers come only from what
        // the cache already holds.
        for (AnimeSuggestion item : items)
            imageCache.saveAnimeFromSuggestion(item);
        updateColors();
    }

    public void updateColors() {
        backgroundColor = settings.getThemeColorByGroup(context, 2, 3);
        textColor = settings.getThemeColorByGroup(context, 4, 3);
    }

    /**
     * Empties the same list object the caller passed in, so the caller's list is cleared too.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProgramViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutMode == 1 ? R.layout.card_directory_as_list : R.layout.card_directory, parent, false);
        return new ProgramViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProgramViewHolder holder, int position) {
        AnimeSuggestion item = items.get(position);
        holder.name.setText(item.getNombre());
        CachedImage cached = imageCache.findAnimeById(item.getId());
        // An item with no cached entry, or with an entry that has no image bytes, gets the folder
        // placeholder icon.
        if (cached != null && cached.hasImage()) {
            byte[] bytes = cached.getImageBytes();
            holder.cover.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else
            holder.cover.setImageResource(R.drawable.anime_folder_icon);
        // A colour still at -999999 leaves the layout's own colour in place.
        if (backgroundColor != -999999)
            holder.card.setBackgroundColor(backgroundColor);
        if (textColor != -999999)
            holder.name.setTextColor(textColor);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ProgramViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView cover;
        public TextView name;
        public CardView card;

        ProgramViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.imagen);
            name = itemView.findViewById(R.id.nombre);
            card = itemView.findViewById(R.id.cv_row);
            card.setOnClickListener(this);
            // The directory card's type and view-count badges have nothing to show here.
            itemView.findViewById(R.id.tipo).setVisibility(View.GONE);
            itemView.findViewById(R.id.visitas).setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is negative (NO_POSITION) while the holder is being removed or
            // the data changed before layout, so such taps are ignored.
            if (getAdapterPosition() >= 0)
                listener.onProgramClick(this, items.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    public interface OnProgramClickListener {
        void onProgramClick(ProgramViewHolder holder, AnimeSuggestion item, int position);
    }
}
