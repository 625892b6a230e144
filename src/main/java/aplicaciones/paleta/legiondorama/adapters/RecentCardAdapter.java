/*
 * Binds recent episodes into cards, picking one of four layouts from a stored format value and
 * colouring them from theme settings. The first bind of an item reads its favourite and seen state
 * through LibraryManager and flags the item so later binds skip that work. Thumbnails come from
 * the item's stored bitmap, a database cover, an AsyncTask download or Picasso, chosen by the
 * optimisation mode. Favourite and seen taps update the item, the database and a sync task, then
 * redraw the list; other taps save the position and report an action code to OptionListener.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.models.CachedImage;
import aplicaciones.paleta.legiondorama.models.Episode;
import aplicaciones.paleta.legiondorama.models.RecentEpisode;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.ResponseParser;

import app.base.common.images.ImageDownloader;
import app.base.common.images.ImageLoader;
import app.core.shared.dialogs.AppDialogs;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;

import java.util.List;

/**
 * Binds the recent-episodes list. Row state that is costly to rebuild (database flags, decoded
 * thumbnails) is kept on each RecentEpisode item, so rebinding a recycled holder reuses it instead of
 * repeating the work.
 */
public class RecentCardAdapter extends RecyclerView.Adapter<RecentCardAdapter.CardHolder> {

    private OptionListener listener;
    private Context context;
    private int layoutMode;
    List<RecentEpisode> items;
    /**
     * True only when the cache value read with key 6 is "1" and AdManager reports a valid license;
     * it decides whether kind-2 rows show the PRO tag.
     */
    private boolean proEnabled;

    /**
     * Reset from settings at each bind's image step; -1 means a database cover was loaded, and it
     * matches no case of the download switch.
     */
    private int imageMode;
    /**
     * Shared by the Picasso callback and ImageLoadTask across the adapter's life; once it reaches
     * 4, no more downloaded covers are saved.
     */
    private int cachedImageCount = 0;
    private ResponseParser bitmapConverter;
    private LibraryManager repository;
    private ImageLoader imageLoader;
    private int backgroundColor = -999999;
    private int textColor = -999999;
    private int accentColor = -999999;
    private PorterDuffColorFilter colorFilter;
    /**
     * Parallel to optionIcons by index: 0 and 1 serve favourite and non-favourite rows, 2 and 3
     * seen and unseen rows, so applyOption uses one index for both arrays.
     */
    private int[] optionLabels            = {
        R.string.remove_from_favorites,
        R.string.add_to_favorites,
        R.string.seen,
        R.string.not_seen
    };
    private int[] optionIcons             = {
        R.drawable.ic_favorite,
        R.drawable.ic_favorite_border,
        R.drawable.ic_visibility,
        R.drawable.ic_visibility_off
    };
    private AdManager networkState;
    private AppPrefs settings;

    public interface OptionListener {
        void onOptionSelected(CardHolder holder, RecentEpisode data, int action);
    }

    /**
     * The helpers are all built from the same context, and layoutMode and proEnabled are read only
     * here, so a later change to those settings needs a new adapter.
     */
    public RecentCardAdapter(OptionListener lis, Context con, List<RecentEpisode> items) {
        listener = lis;
        context  = con;
        this.items = items;
        settings = new AppPrefs();

        bitmapConverter = new ResponseParser(con);
        repository = new LibraryManager(con);
        imageLoader = new ImageLoader(con);

        networkState = new AdManager(con);

        // layoutMode chooses the inflated layout and, during bind, how the count, episode and date
        // are shown.
        layoutMode = settings.getFormatValue(con, 1);
        imageMode  = settings.getOptimizationShowValue(con);

        final String cacheVal = settings.getCacheValue(con, 6);
        if(!TextUtils.isEmpty(cacheVal) && cacheVal.equals("1"))
            if(networkState.hasValidLicense())
                proEnabled = true;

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
     * Returns true only when LibraryManager finds the anime and it has a stored cover; the decoded
     * bitmap is kept on the item and shown, and the item is marked traversed so later binds take
     * the stored-bitmap branch. Any exception marks the item untraversed and returns false, so the
     * caller falls through to the download switch.
     */
    private boolean loadCachedImage(RecentCardAdapter.CardHolder holder, int position) {
        try {
            CachedImage cachedAnime = repository.findAnimeById(items.get(position).getAnimeId());
            if(cachedAnime != null) {
                if(cachedAnime.hasImage()) {
                    byte[] image = cachedAnime.getImageBytes();
                    Bitmap thumbnail = BitmapFactory.decodeByteArray(image, 0, image.length);
                    items.get(position).setImage(thumbnail);
                    holder.thumb.setImageBitmap(thumbnail);
                    items.get(position).setRecorrido_img(true);
                    // -1 makes the download switch in onBindViewHolder match no case.
                    imageMode = -1;
                    return true;
                } else
                    return false;
            }
        } catch (Exception e) {
            items.get(position).setRecorrido_img(false);
        }
        return false;
    }

    /**
     * Rows already bound keep their old colours until rebound; colorFilter keeps its previous
     * value when no accent colour is set.
     */
    public void refreshColors() {
        backgroundColor = settings.getThemeColorByGroup(context, 2, 1);
        textColor = settings.getThemeColorByGroup(context, 4, 1);
        accentColor = settings.getThemeColorByGroup(context, 5, 1);

        if(accentColor != -999999) {
            colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    @NonNull
    public RecentCardAdapter.CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View cardView = null;
        // Modes 3 and 4 share the squares layout.
        switch (layoutMode) {
            case 0:
                cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_recent, parent, false);
                break;
            case 1:
                cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_recent_as_list, parent, false);
                break;
            case 2:
                cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_recent_as_square, parent, false);
                break;
            case 3:
            case 4:
                cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_recent_as_squares, parent, false);
                break;
        }
        return new CardHolder(cardView);
    }

    // viewType: 1 text, 2 image, 3 options layout, 4 divider; pos < 0 only applies the theme colours
    private void applyOption(Object view, int pos, int viewType) {
        // findViewById gives null when the inflated layout lacks an id, so such views are skipped
        // here.
        if(view == null) return;

        switch (viewType) {
            case 1:
                TextView tv = (TextView) view;
                // With pos 2, for example, the text becomes the seen label with ic_visibility
                // drawn at its right.
                if(pos >= 0) {
                    tv.setText(optionLabels[pos]);
                    tv.setCompoundDrawablesWithIntrinsicBounds(0,0,optionIcons[pos],0);
                } else
                    tv.setTextColor(textColor);
                break;
            case 2:
                ImageView iv = (ImageView) view;
                if(pos >= 0)
                    iv.setImageResource(optionIcons[pos]);
                else
                    iv.setColorFilter(colorFilter);
                break;
            case 3:
                RelativeLayout rl = (RelativeLayout) view;
                rl.setBackgroundColor(backgroundColor);
                break;
            case 4:
                View v = (View) view;
                v.setBackgroundColor(accentColor);
                break;
        }
    }

    /**
     * The steps run in an order that matters: theme colours first, then the seen state may
     * overwrite the seenGrid background set there, then date grouping, and the thumbnail last
     * because that step may return early.
     */
    @Override
    public void onBindViewHolder(@NonNull RecentCardAdapter.CardHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.nameText.setText(items.get(position).getName());

        // Layouts 1 and 2 show the raw count; every other mode passes it through formatCount and
        // adds an eye icon with 2 px padding.
        String seens = String.valueOf(items.get(position).getSeens());
        if(layoutMode < 1 || layoutMode > 2) {
            seens = bitmapConverter.formatCount(seens);
            holder.seensText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visibility_white, 0,0,0);
            holder.seensText.setCompoundDrawablePadding(2);
        }

        // Modes 3 and 4 prefix the episode, so an episode of 12 shows as "Ep. 12".
        if(layoutMode >= 3)
            holder.episodeText.setText("Ep. "+items.get(position).getEpisode());
        else
            holder.episodeText.setText(items.get(position).getEpisode());

        // Text and visibility are both set on every bind because holders are recycled; only kind-2
        // rows with proEnabled show PRO.
        if(items.get(position).getKind_content() == 2) {
            if(proEnabled) {
                holder.kindText.setVisibility(View.VISIBLE);
                holder.kindText.setText("PRO");
            } else {
                holder.kindText.setVisibility(View.GONE);
                holder.kindText.setText("Eng");
            }
        } else {
            holder.kindText.setVisibility(View.GONE);
            holder.kindText.setText("Eng");
        }

        holder.seensText.setText(seens);

        if(backgroundColor != -999999) {
            holder.seenGrid.setBackgroundColor(backgroundColor);
            holder.cardView.setBackgroundColor(backgroundColor);

            // Type 3 paints the options bar with the background colour; the index 0 is ignored for
            // that type.
            applyOption(holder.optionsLayout, 0, 3);
        }
        // The icons and the dividing line take the accent colour: type 2 with pos -1 applies
        // colorFilter, and type 4 sets the background.
        if(accentColor != -999999) {
            applyOption(holder.seenIcon, -1, 2);
            applyOption(holder.favoriteIcon, -1, 2);
            applyOption(holder.listIcon, -1, 2);
            applyOption(holder.directPlayIcon, -1, 2);
            applyOption(holder.divisionLine, -1, 4);
        }
        if(textColor != -999999) {
            holder.nameText.setTextColor(textColor);
            holder.episodeText.setTextColor(textColor);
            holder.episodeLegendText.setTextColor(textColor);

            // Layouts 1 and 2 keep the count's layout colour, matching the formatting split above.
            if(layoutMode < 1 || layoutMode > 2)
                holder.seensText.setTextColor(textColor);

            holder.seensLegendText.setTextColor(textColor);
            applyOption(holder.dateText, -1, 1);
        }

        // Runs once per item: the results of saveAnimeFromItem and findOrCreateEpisode are copied
        // onto the item, and isRecorrido_data stops a repeat. The database can only turn the seen
        // flag on here, never off.
        if(!items.get(position).isRecorrido_data()) {
            final CachedImage cachedAnime = repository.saveAnimeFromItem(items.get(position));
            if (cachedAnime != null)
                items.get(position).setFavorite(cachedAnime.isFavorite());

            final Episode cachedEpisode = repository.findOrCreateEpisode(items.get(position));
            if (cachedEpisode != null)
                if (cachedEpisode.isSeen())
                    items.get(position).setSeen(true);

            items.get(position).setRecorrido_data(true);
        }

        // Index 0 gives the remove label with ic_favorite; index 1 gives the add label with
        // ic_favorite_border.
        if(items.get(position).getFavorite()) {
            applyOption(holder.favoriteLabel, 0, 1);
            applyOption(holder.favoriteIcon, 0, 2);
        } else {
            applyOption(holder.favoriteLabel, 1, 1);
            applyOption(holder.favoriteIcon, 1, 2);
        }

        // The seen colour replaces the theme background just painted on seenGrid.
        if(items.get(position).getSeen()) {

            // No seen colour configured (-999999) falls back to the periwinkle resource.
            final int accentSeenColor = settings.getThemeColorByGroup(context, 3, 1);
            if(accentSeenColor != -999999) {
                holder.seenGrid.setBackgroundColor(accentSeenColor);
            } else {
                holder.seenGrid.setBackgroundColor(
                        context.getResources().getColor(R.color.colorPeriwinkleGray)
                );
            }

            applyOption(holder.seenText, 2, 1);
            applyOption(holder.seenIcon, 2, 2);
        }
        else {

            // With a theme background, seenGrid was already painted above; without one it is reset
            // to white so a recycled seen row loses its seen colour.
            if(backgroundColor == -999999)
                holder.seenGrid.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));

            applyOption(holder.seenText, 3, 1);
            applyOption(holder.seenIcon, 3, 2);
        }

        // Date headers apply to modes up to 2: a row shows its date only when it differs from the
        // previous item's, so dates A, A, B show at positions 0 and 2. getDate must not be null
        // here because equals is called on it.
        if(layoutMode <= 2) {
            String currentDate = items.get(position).getDate();
            if (position == 0 || !(currentDate.equals(items.get(position - 1).getDate()))) {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText(items.get(position).getDate());
            } else {
                holder.dateText.setText(""); // We've already added this text for this one
                holder.dateText.setVisibility(View.GONE);
            }
        }

        // Re-read on every bind because a loaded cover sets it to -1, which would otherwise block
        // downloads for all later rows.
        imageMode = settings.getOptimizationShowValue(context);
        // With image display off, no thumbnail is set and the holder keeps whatever it showed
        // before.
        if(!settings.isImageShow(context))
            return;

        // Sources in order: the bitmap already on the item, the database cover (skipped in mode
        // 2), then the mode's download. An item marked traversed but lacking a bitmap gets no
        // further attempt and shows the placeholder until its download ends.
        if(items.get(position).getImage() != null) {

            final Bitmap image = items.get(position).getImage();
            if(image != null) holder.thumb.setImageBitmap(image);

        } else if(!items.get(position).isRecorrido_img()) {
            if(imageMode != 2) {
                if(loadCachedImage(holder, position) == true) {
                    imageMode = -1; // If we loaded cached image, then no need to look again
                }
            }

            // Mode 0 downloads through ImageLoadTask and modes 1 and 2 through Picasso; -1 and any
            // other value start nothing.
            switch (imageMode) {
                case 0:
                    try {
                        items.get(position).setRecorrido_img(true);
                        holder.thumb.setImageResource(R.drawable.anime_folder_icon);
                        // The position travels with the task so the listener can write the bitmap
                        // back to the right item.
                        new ImageLoadTask().execute(position);
                    } catch (Exception e) {
                    }
                    break;
                case 1:
                case 2:

                    // The first request reads only Picasso's offline cache; a miss lands in
                    // onError, which fetches from the network.
                    imageLoader.getPicasso().load(imageLoader.resolveUrl(items.get(position).getImgUrl()))
                            .error(R.drawable.anime_folder_icon)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .fit()
                            .placeholder(R.drawable.anime_folder_icon)
                            .into(holder.thumb, new Callback() {
                                @Override
                                public void onSuccess() {}

                                @Override
                                public void onError(Exception exp) {
                                    // Mode 2 refetches without fit and keeps nothing; mode 1
                                    // refetches with fit and, on success, keeps the bitmap on the
                                    // item and may save it as a cover.
                                    if (imageMode == 2) {
                                        imageLoader.getPicasso().load(imageLoader.resolveUrl(items.get(position).getImgUrl()))
                                                .placeholder(R.drawable.anime_folder_icon)
                                                .error(R.drawable.anime_folder_icon)
                                                .into(holder.thumb);
                                    } else {
                                        imageLoader.getPicasso().load(imageLoader.resolveUrl(items.get(position).getImgUrl()))
                                                .error(R.drawable.anime_folder_icon)
                                                .fit()
                                                .placeholder(R.drawable.anime_folder_icon)
                                                .into(holder.thumb, new Callback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        try {
                                                            // The bitmap is read back from the ImageView because
                                                            // this Callback's onSuccess receives no image.
                                                            final Drawable drawable = holder.thumb.getDrawable();
                                                            final Bitmap bitmapData = bitmapConverter.toBitmap(drawable);

                                                            if (bitmapData != null && !bitmapData.isRecycled()) {
                                                                items.get(position).setImage(bitmapData);
                                                                items.get(position).setRecorrido_img(true);

                                                                if (items != null && items.size() > 0) {
                                                                    items.get(position).setImage(bitmapData);

                                                                    // Shares the cap with ImageLoadTask: a cover is
                                                                    // written only if the anime has none yet, and the
                                                                    // counter grows either way, so from the fifth
                                                                    // completion on, neither the check nor the count
                                                                    // runs.
                                                                    if (cachedImageCount < 4) {
                                                                        final LibraryManager libraryManager = new LibraryManager(context);
                                                                        final int animeID = items.get(position).getAnimeId();

                                                                        final CachedImage currentAnime = libraryManager.findAnimeById(animeID);
                                                                        if (currentAnime == null || !currentAnime.hasImage()) {
                                                                            libraryManager.saveCoverImage(animeID, bitmapData, 3);
                                                                        }

                                                                        cachedImageCount++;
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Exception svException) {}
                                                });
                                    }
                                }
                            });

                    break;
            }
        } else {
            holder.thumb.setImageResource(R.drawable.anime_folder_icon);
        }
    }

    /**
     * Downloads one item's image through ImageDownloader; the DownloadListener methods below put
     * the result on the item and redraw the list.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImageLoadTask extends AsyncTask<Integer, Void, String> implements ImageDownloader.DownloadListener {
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // The position is checked against the current size because the list may have
                // shrunk since the task was queued.
                int imagePosition = params[0];

                if(items != null && items.size() > 0) {
                    if (imagePosition < items.size()) {
                        ImageDownloader imageDownloader = new ImageDownloader(this, context, 0);
                        // The position is passed as filePosition so the callbacks can find the
                        // item again.
                        imageDownloader.download(3, imagePosition, items.get(imagePosition).getImgUrl());
                    }
                }

                return "Executed";
            } catch (Exception e) {
                // Failures are swallowed; onPostExecute ignores the result string.
                return "Executed Failed";
            }
        }

        @Override
        protected void onPostExecute(String result) {}

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        public void onImageDownloaded(Bitmap image, int serverID, int filePosition) {
            // The bitmap is stored first so the rebind triggered by notifyDataSetChanged takes the
            // stored-bitmap branch.
            if(image != null) {
                if(items != null && items.size() > 0) {
                    if (filePosition < items.size()) {

                        items.get(filePosition).setImage(image);
                        notifyDataSetChanged();

                        // Same four-save cap and same shared counter as the Picasso path.
                        if (cachedImageCount < 4) {
                            final LibraryManager libraryManager = new LibraryManager(context);
                            final int animeID = items.get(filePosition).getAnimeId();

                            final CachedImage currentAnime = libraryManager.findAnimeById(animeID);
                            if (currentAnime == null || !currentAnime.hasImage()) {
                                libraryManager.saveCoverImage(animeID, image, 3);
                            }

                            cachedImageCount++;
                        }
                    }
                }
            }
        }

        @Override
        public void onUrlResolved(String error, int serverID, int filePosition) {}

        @Override
        public void onImageError(String error, int serverID, int filePosition) {
            try {
                if(items != null && items.size() > 0) {
                    if (filePosition < items.size()) {
                        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.anime_folder_icon);
                        items.get(filePosition).setImage(bm);
                        notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {}
        }

        @Override
        public void onDownloadProgress(int radio, int serverID) {}
    }

    /**
     * Fields are null when the inflated layout lacks their id, which is why listener hookups go
     * through bindClick and colouring goes through applyOption.
     */
    public class CardHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView thumb;

        public TextView nameText;
        TextView dateText;
        TextView favoriteLabel;
        ImageView favoriteIcon;
        TextView episodeText;
        TextView episodeLegendText;
        public TextView kindText;
        public TextView seensText;
        public TextView seensLegendText;

        ImageView seenIcon;
        TextView seenText;
        ImageView listIcon;
        ImageView directPlayIcon;
        View divisionLine;

        public CardView cardView;
        GridLayout seenGrid;
        RelativeLayout optionsLayout;

        CardHolder(View v) {
            super(v);

            divisionLine = v.findViewById(R.id.division_line);

            thumb = v.findViewById(R.id.iv_thumb);
            nameText = v.findViewById(R.id.tv_name);
            dateText = v.findViewById(R.id.tv_date);
            favoriteLabel = v.findViewById(R.id.tv_favorite);
            favoriteIcon = v.findViewById(R.id.iv_favorite);
            episodeText = v.findViewById(R.id.tv_episode);
            episodeLegendText = v.findViewById(R.id.tv_episode_legend);
            kindText = v.findViewById(R.id.kind_content);
            seensText = v.findViewById(R.id.tv_seens);
            seensLegendText = v.findViewById(R.id.tv_seens_legend);
            dateText = v.findViewById(R.id.tv_date);
            directPlayIcon = v.findViewById(R.id.iv_direct_play);

            cardView = v.findViewById(R.id.cv_row);
            seenText = v.findViewById(R.id.tv_seen);
            seenIcon = v.findViewById(R.id.iv_seen);
            listIcon = v.findViewById(R.id.iv_list);
            seenGrid = v.findViewById(R.id.gl_seen);

            optionsLayout = v.findViewById(R.id.rl_options);

            // Card taps reach the default case of onClick (action 2), and long presses reach
            // onLongClick.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

            bindClick(favoriteLabel);
            bindClick(favoriteIcon);
            bindClick(seenText);
            bindClick(seenIcon);
            bindClick(listIcon);
            bindClick(directPlayIcon);
            bindClick(optionsLayout);
        }

        private void bindClick(View v) {
            if(v != null) {
                v.setOnClickListener(this);
            }
        }

        /**
         * Dispatch is by view id, and taps with a negative position are ignored. Favourite and
         * seen toggle in place; the other ids save the position with setPrevPositionRecent and
         * report 1 for direct play, 3 for the list icon and 2 for anything else, including the
         * card itself.
         */
        @Override
        public void onClick(View view) {
            if(getAdapterPosition() >= 0) {
                switch (view.getId()) {
                    case R.id.iv_favorite:
                    case R.id.tv_favorite: {

                        try {

                            RecentEpisode currentEpisode = items.get(getAdapterPosition());

                            // newFavorite is the inverse of the current flag: true when the item
                            // is not yet a favourite.
                            boolean newFavorite = false;
                            if (!currentEpisode.getFavorite()) newFavorite = true;

                            items.get(getAdapterPosition()).setFavorite(newFavorite);

                            // The item, the database and the sync are updated in turn; if any step
                            // throws, a toast is shown and earlier steps are not undone.
                            repository.setAnimeFavoriteFromItem(currentEpisode, newFavorite);
                            repository.startSyncTaskWithMode(currentEpisode.getAnimeId(), newFavorite, 1, context);

                            // Redraws every row rather than only this one.
                            notifyDataSetChanged();

                        } catch (Exception e) {
                            Toast.makeText(context, "No fue posible agregar a favoritos", Toast.LENGTH_SHORT).show();
                        }
                    } break;
                    case R.id.iv_seen:
                    case R.id.tv_seen: {
                        RecentEpisode currentEpisode = items.get(getAdapterPosition());

                        boolean seen = true;
                        if (currentEpisode.getSeen()) seen = false;
                        items.get(getAdapterPosition()).setSeen(seen);

                        // The database row is looked up by episode id and updated, then a sync
                        // task starts with both the episode and anime ids.
                        final Episode databaseEpisode = repository.findEpisodeById(currentEpisode.getId());
                        repository.setEpisodeSeen(databaseEpisode, seen);
                        repository.startSyncTask(currentEpisode.getId(), seen, context, currentEpisode.getAnimeId());

                        notifyDataSetChanged();

                        // The library notice shows only when consumeTimes returns 1 and automatic
                        // seen marking is off.
                        if (settings.consumeTimes(context, 1) == 1) {
                            if(!settings.isAutomaticSeen(context))
                                new AppDialogs(context).showLibraryNotice();
                        }
                    } break;
                    case R.id.iv_direct_play:
                        settings.setPrevPositionRecent(context, getAdapterPosition());
                        listener.onOptionSelected(this, items.get(getAdapterPosition()), 1);
                        break;
                    // Having a listener lets the options bar take taps, so they do not fall
                    // through to the card's default action.
                    case R.id.rl_options:
                        // Intentionally empty
                        break;
                    case R.id.iv_list:
                        settings.setPrevPositionRecent(context, getAdapterPosition());
                        listener.onOptionSelected(this, items.get(getAdapterPosition()), 3);
                        break;
                    default:
                        settings.setPrevPositionRecent(context, getAdapterPosition());
                        listener.onOptionSelected(this, items.get(getAdapterPosition()), 2);
                        break;
                }
            }
        }

        /**
         * Behaves like the list icon: it saves the position and reports action 3.
         */
        @Override
        public boolean onLongClick(View v) {
            if(getAdapterPosition() >= 0) {
                settings.setPrevPositionRecent(context, getAdapterPosition());
                listener.onOptionSelected(this, items.get(getAdapterPosition()), 3);
            }
            // Consumed, so releasing the finger does not also deliver onClick.
            return true;
        }
    }
}
