/*
 * Lists genre names as buttons tinted with the theme colors, when set. A tap turns the name into a
 * genre code by searching the list from CatalogUtils, then hands the code rather than the name to
 * GenreListener.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import aplicaciones.paleta.legiondorama.R;

import app.ads.AppPrefs;
import app.ads.CatalogUtils;

import java.util.ArrayList;
import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {
    private GenreListener listener;
    private List<String> genres;
    private Context context;
    private List<String> genreNames;
    /**
     * -999999 marks a theme color that is not set.
     */
    private int backgroundColor = -999999, textColor = -999999;
    private PorterDuffColorFilter colorFilter;
    private AppPrefs preferences;

    public GenreAdapter(GenreListener listener, List<String> genres, Context context) {
        this.listener = listener;
        this.genres = genres;
        this.context = context;
        preferences = new AppPrefs();

        // Loaded once; every lookup in extractGenreCode searches this list.
        genreNames = CatalogUtils.getGenresWithExactSearch();

        loadColors();
    }


    @NonNull
    @Override
    public GenreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_genre, parent, false);
        return new GenreViewHolder(view);
    }

    public void loadColors() {
        backgroundColor = preferences.getThemeColorByGroup(context, 6, 5);
        textColor = preferences.getThemeColorByGroup(context, 4, 5);
        // The filter is built only for a set color; with none, binding leaves the button's own
        // background.
        if (backgroundColor != -999999) {
            colorFilter = new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final GenreViewHolder holder, final int position) {
        holder.button.setText(genres.get(position));
        if (backgroundColor != -999999) {
            // Tints the drawable for the background's current state; the text color is applied
            // only when the background color is set too.
            holder.button.getBackground().getCurrent().setColorFilter(colorFilter);
            holder.button.setTextColor(textColor);
        }
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }


    public interface GenreListener {
        void onGenreSelected(String genre);
    }


    /**
     * Lowercases and trims the title, returns "41" for any title containing "latino", else returns
     * the text after the first hyphen of the first entry containing it. Example: title "Drama" and
     * entry "Drama-12" give "drama-12", which contains "drama", and split gives "12". Matching is
     * by substring, so a short title takes the first entry that contains it.
     */
    private String extractGenreCode(String title) {

        String cleanTitle = title.toLowerCase().trim();

        if (cleanTitle.contains("latino")) {
            return "41";
        }

        List<String> fallbackGenres = new ArrayList<>();

        // Entries look like "<name>-<code>"; the first one containing the title gives the code
        for (String genre : genreNames) {
            String cleanGenre = genre.toLowerCase().trim();

            if (cleanGenre.contains(cleanTitle)) {
                if (!TextUtils.isEmpty(cleanGenre) && cleanGenre.contains("-")) {
                    return cleanGenre.split("-")[1];
                }
            }
        }

        // With no match the empty string is passed to the listener as it is.
        return "";
    }

    public class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Button button;

        public GenreViewHolder(View v) {
            super(v);
            this.button = v.findViewById(R.id.bn_genre);

            button.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // A negative position, which occurs while an item is being removed, is ignored.
            if (getAdapterPosition() >= 0) {
                String genreName = genres.get(getAdapterPosition());
                String genreCode = extractGenreCode(genreName);
                listener.onGenreSelected(genreCode);
            }
        }

    }
}
