/*
 * Shows a growing list of search results as clickable cards in a RecyclerView. A saved format
 * setting picks the card layout, and saved theme colors tint the cards. The constructor and
 * addItems hand every new result to LibraryManager, and each bind re-reads the image setting
 * before looking for a cover. A cover that is found is stored on the result item, so later binds
 * reuse it. Mode 0 download tasks are tracked in pendingTasks so that clear and cancelPendingTasks
 * can stop the running ones, and card clicks go to an OnDirectoryActionListener with the item and
 * its position.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import aplicaciones.paleta.legiondorama.models.AnimeSearchResult;
import aplicaciones.paleta.legiondorama.models.CachedImage;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.ResponseParser;

import app.base.common.images.ImageDownloader;
import app.base.common.images.ImageLoader;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds search results into cards. A cover comes from, in order: the item's own bitmap, the local
 * cover cache, a background download (mode 0), or Picasso (modes 1 and 2), where imageMode is
 * the mode.
 */
public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.DirectoryViewHolder> {
    /**
     * Used for the per-item cover lookups in loadCachedImage and for saving each result from the
     * constructor and addItems.
     */
    private LibraryManager imageCache;
    private ImageLoader imageLoader;
    private Context context;
    private OnDirectoryActionListener listener;
    /**
     * This is the caller's own list, not a copy, so addItems and clear change it in place and the
     * caller sees those changes too.
     */
    List<AnimeSearchResult> items;
    private AppPrefs settings;
    private AdManager userSession;
    private ResponseParser imageUtils;
    /**
     * Image mode from the optimization setting. It is re-read on every bind, and loadImage sets it
     * to -1 after a cached cover is shown so that the bind skips its switch.
     */
    private int imageMode;
    /**
     * Holds only the download tasks started in mode 0. Only clear and cancelPendingTasks empty it.
     */
    private List<AsyncTask> pendingTasks = new ArrayList<>();
    // -999999 marks a color that is not set
    private int loadedCount = 0, layoutMode = 0, backgroundColor = -999999, textColor = -999999;
    /**
     * Read once at construction. It decides whether kind 1 items show the X or the PRO badge.
     */
    private boolean isPremium = false;

    /**
     * Keeps the application context rather than the one passed in, so the adapter and the helpers
     * built from it do not hold the caller's context. Format, image mode and license are read
     * once, every initial result is saved from index 0, and then the colors are loaded.
     */
    public DirectoryAdapter(OnDirectoryActionListener listener, Context context, List<AnimeSearchResult> list) {
        this.listener = listener;
        this.context = context.getApplicationContext();
        this.items = list;

        settings = new AppPrefs();
        userSession = new AdManager(this.context);
        imageUtils = new ResponseParser(this.context);
        imageCache = new LibraryManager(this.context);
        imageLoader = new ImageLoader(this.context);

        // A format value of 1 selects the list row in onCreateViewHolder, and any other value
        // selects the grid card.
        layoutMode = settings.getFormatValue(this.context, 2);

        imageMode = settings.getOptimizationShowValue(this.context);

        isPremium = userSession.hasValidLicense();

        cacheImages(0);
        loadColors();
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
     * Saves the results from position to the end of the list. addItems passes the old size so that
     * only the new items are saved, and a null or empty list does nothing.
     */
    private void cacheImages(int position) {
        if (items != null && items.size() > 0)
            for (int i = position; i < items.size(); i++) {
                if (items != null && items.size() > 0 && (i < items.size())) {
                    imageCache.saveAnimeFromSearch(items.get(i));
                }
            }
    }

    /**
     * Reads the card background (group 4 is text, group 2 is background) from the theme setting.
     * Either value may come back as the unset marker, in which case onBindViewHolder leaves that
     * view's color alone.
     */
    public void loadColors() {
        backgroundColor = settings.getThemeColorByGroup(context, 2, 2);
        textColor = settings.getThemeColorByGroup(context, 4, 2);
    }

    /**
     * Holds one card's widgets. Only the card view itself listens for clicks, so taps on child
     * views are handled only if they reach the card.
     */
    public class DirectoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public TextView typeView;
        public TextView viewsView;
        public TextView badge;
        public ImageView thumbnail;
        public CardView cardView;

        DirectoryViewHolder(View itemView) {
            super(itemView);
            //Get widgets.
            this.thumbnail = itemView.findViewById(R.id.imagen);
            this.nameView = itemView.findViewById(R.id.nombre);
            this.badge = itemView.findViewById(R.id.kind_content);
            this.typeView = itemView.findViewById(R.id.tipo);
            this.viewsView = itemView.findViewById(R.id.visitas);
            this.cardView = itemView.findViewById(R.id.cv_row);
            this.cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.cv_row:
                    // getAdapterPosition returns a negative value while the holder is detached or
                    // its data is changing, so such clicks are dropped. The action passed on is
                    // always 1.
                    if (getAdapterPosition() >= 0) listener.onDirectoryClick(this, items.get(getAdapterPosition()),
                            1, getAdapterPosition(), items.size());
                    break;
            }
        }
    }

    public interface OnDirectoryActionListener {
        void onDirectoryClick(DirectoryViewHolder holder, AnimeSearchResult item, int action, int position, int itemCount);
    }

    @NonNull
    @Override
    public DirectoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Modes 0 and 2, and any unknown value, inflate the grid card, while 1 inflates the list
        // row. Both layouts must contain cv_row, because the holder sets a click listener on it
        // without a null check.
        switch (layoutMode) {
            case 0:
            default:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.card_directory, parent, false);
                break;
            case 1:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.card_directory_as_list, parent, false);
                break;
            case 2:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.card_directory, parent, false);
                break;
        }

        return new DirectoryViewHolder(view);
    }

    /**
     * Turns off the fan-image flag, cancels the running mode 0 downloads, then empties the shared
     * list and redraws. Any exception from the cancel step is ignored, so the list is still
     * emptied.
     */
    public void clear() {
        try {
            settings.setCanFanImg(context, false);
            if (settings.isImageShow(context) && imageMode == 0) {
                if (pendingTasks != null) {
                    // Finished tasks are skipped. cancel(true) also interrupts a task that is
                    // inside doInBackground.
                    for (int i = 0; i < pendingTasks.size(); i++)
                        if (pendingTasks.get(i).getStatus().equals(AsyncTask.Status.RUNNING))
                            pendingTasks.get(i).cancel(true);
                    pendingTasks.clear();
                }
            }
        } catch (Exception ex) {}
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Runs the same cancel step as clear but keeps the items. It acts only when images are shown
     * and the mode is 0, the only mode that starts tasks.
     */
    public void cancelPendingTasks() {
        settings.setCanFanImg(context, false);
        if (settings.isImageShow(context) && imageMode == 0) {
            if (pendingTasks != null){
                for (int i = 0; i < pendingTasks.size(); i++)
                    if (pendingTasks.get(i).getStatus().equals(AsyncTask.Status.RUNNING))
                        pendingTasks.get(i).cancel(true);
                pendingTasks.clear();
            }
        }
    }

    /**
     * Chooses a cover source for one position. A bitmap already on the item wins. Otherwise, if
     * the item has not been tried yet, the cover cache is checked (except in mode 2) and then the
     * mode decides. For example, mode 1 with no cached cover asks Picasso for a copy from its own
     * cache and falls back to a network load in onError. Exceptions are swallowed so a failed load
     * does not break the bind.
     */
    private void loadImage(final DirectoryViewHolder holder, final int position) {
        try {
            if (items != null && items.size() > 0 && (position < items.size())) {
                final AnimeSearchResult item = items.get(position);
                final String url = item.getImgUrl();
                if(item.getImage() != null){
                    holder.thumbnail.setImageBitmap(item.getImage());
                }
                else if (!item.isRecorrido_img()) {
                    // On a cache hit, imageMode becomes -1, which matches no case in the switch
                    // below. The next bind restores the field from settings.
                    if (imageMode != 2 && loadCachedImage(holder, position, item)) {
                        item.setRecorrido_img(true);
                        imageMode = -1;
                    }
                    switch (imageMode) {
                        case 0:
                            // The item is marked as tried before the download starts, so binds
                            // that happen during the download do not start another task for it.
                            // The folder icon shows until onImageDownloaded redraws the row.
                            item.setRecorrido_img(true);
                            holder.thumbnail.setImageResource(R.drawable.anime_folder_icon);
                            AsyncTask<Integer, Void, String> task = new ImageLoadTask().execute(position);
                            pendingTasks.add(task);
                            break;
                        case 1:
                        case 2:
                            // NetworkPolicy.OFFLINE makes Picasso answer only from its memory or
                            // disk cache. A miss goes to onError, which then loads over the
                            // network.
                            if (items != null && items.size() > 0 && (position < items.size()))
                            imageLoader.getPicasso()
                                    .load(imageLoader.resolveUrl(item.getImgUrl()))
                                    .error(R.drawable.anime_folder_icon)
                                    .networkPolicy(NetworkPolicy.OFFLINE)
                                    .fit()
                                    .placeholder(R.drawable.anime_folder_icon)
                                    .into(holder.thumbnail, new Callback() {
                                        @Override
                                        public void onSuccess() {}

                                        @Override
                                        public void onError(Exception ex) {
                                            // imageMode is read when the callback fires,
                                            // which may be after a later bind changed it. Mode 2
                                            // shows the image without keeping it; other modes keep
                                            // it and may cache it.
                                            if (imageMode == 2) {
                                                loadImageFromUrl(holder, url);
                                            } else {
                                                loadAndCacheImage(holder, item, url);
                                            }
                                        }
                                    });
                            break;
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Appends to the shared list, saves only the new results, then redraws every row. For example,
     * with 20 old items and 10 new ones, cacheImages starts at 20 and saves indexes 20 to 29.
     * Nothing happens when items is null.
     */
    public void addItems(List<AnimeSearchResult> listItems) {
        if (items != null) {
            int previousSize = items.size();
            items.addAll(listItems);
            cacheImages(previousSize);
            notifyDataSetChanged();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final DirectoryViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // getTipo must not be null, since equalsIgnoreCase is called on it below. The type label
        // is blue for anime, orange for ova and purple for any other value, ignoring case.
        holder.nameView.setText(items.get(position).getNombre());
        holder.typeView.setText(items.get(position).getTipo());

        if (items.get(position).getTipo().equalsIgnoreCase("anime")) {
            holder.typeView.setBackgroundResource(R.color.colorDodgerBlue);
        } else if (items.get(position).getTipo().equalsIgnoreCase("ova")) {
            holder.typeView.setBackgroundResource(R.color.colorOrangePeel);
        } else {
            holder.typeView.setBackgroundResource(R.color.colorPurpleHeart);
        }

        // The list row (mode 1) skips the views count and the badge.
        if(layoutMode != 1) {
            String viewCount = String.valueOf(items.get(position).getVisitas());
            viewCount = imageUtils.formatCount(viewCount);
            holder.viewsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visibility_white, 0, 0, 0);
            holder.viewsView.setCompoundDrawablePadding(2);
            holder.viewsView.setText(viewCount);
            // Kind 0 hides the badge but keeps its space. Kind 1 shows X for users without a
            // license. Every other positive kind, and kind 1 with a license, shows PRO.
            if (items.get(position).getKind_content() > 0) {
                if (items.get(position).getKind_content() == 1 && !isPremium) {
                    holder.badge.setText("X");
                    holder.badge.setVisibility(View.VISIBLE);
                } else {
                    holder.badge.setText("PRO");
                    holder.badge.setVisibility(View.VISIBLE);
                }
            } else {
                holder.badge.setVisibility(View.INVISIBLE);
            }
        }

        if (backgroundColor != -999999)
            holder.cardView.setBackgroundColor(backgroundColor);
        if (textColor != -999999) {
            holder.nameView.setTextColor(textColor);
            holder.viewsView.setTextColor(textColor);
        }

        // Re-read on every bind so that a setting change takes effect on the next bind, and so
        // that the -1 left by a cache hit is undone.
        imageMode = settings.getOptimizationShowValue(context);
        if (settings.isImageShow(context)) {
            loadImage(holder, position);
        }
    }

    /**
     * Plain network load with placeholder and error icons but no fit. The result is not stored on
     * the item, which is how mode 2 shows a cover without keeping it.
     */
    private void loadImageFromUrl(final DirectoryViewHolder holder, String url) {
        try {
            imageLoader.getPicasso()
                    .load(imageLoader.resolveUrl(url))
                    .placeholder(R.drawable.anime_folder_icon)
                    .error(R.drawable.anime_folder_icon)
                    .into(holder.thumbnail);
        } catch (Exception e) {}
    }

    /**
     * Loads the cover into the thumbnail. On success it reads the drawn drawable back as a bitmap
     * and stores it on the item, so later binds set it directly. A failed load leaves the error
     * icon and does not mark the item as tried.
     */
    private void loadAndCacheImage(final DirectoryViewHolder holder, final AnimeSearchResult item, String url) {
        try {
            imageLoader.getPicasso()
                    .load(imageLoader.resolveUrl(url))
                    .error(R.drawable.anime_folder_icon)
                    .fit()
                    .placeholder(R.drawable.anime_folder_icon)
                    .into(holder.thumbnail, new Callback() {
                        @Override
                        public void onSuccess() {
                            try {
                                Bitmap bitmap;
                                Drawable drawable = holder.thumbnail.getDrawable();
                                bitmap = imageUtils.toBitmap(drawable);
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    item.setImage(bitmap);
                                    item.setRecorrido_img(true);
                                    if (items != null && items.size() > 0) {
                                        item.setImage(bitmap);
                                        // At most four covers are written to the cache. The
                                        // counter is shared with onImageDownloaded. Covers already
                                        // stored are not overwritten.
                                        if (loadedCount < 4) {
                                            LibraryManager imageCache = new LibraryManager(context);
                                            int id = item.getId();
                                            CachedImage cachedImage = imageCache.findAnimeById(id);
                                            if (cachedImage == null || !cachedImage.hasImage()) {
                                                imageCache.saveCoverImage(id, bitmap, 1);
                                            }
                                            loadedCount++;
                                        }
                                    }
                                }
                            } catch (Exception error) {}
                        }

                        @Override
                        public void onError(Exception e) {}
                    });
        } catch (Exception error) {}
    }

    /**
     * Looks the result up by id in the cover cache. On a hit it decodes the stored bytes, stores
     * the bitmap on the item, shows it and returns true. It returns false on a miss, a position
     * outside the list, or any exception.
     */
    private boolean loadCachedImage(final DirectoryViewHolder holder, final int position, AnimeSearchResult item) {
        boolean imageCached = false;

        try {
            if (items != null && items.size() > 0 && (position < items.size())) {
                CachedImage cachedImage = imageCache.findAnimeById(items.get(position).getId());
                if (cachedImage != null && cachedImage.hasImage()) {
                    items.get(position).setRecorrido_img(true);
                    byte[] byteData = cachedImage.getImageBytes();
                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
                    items.get(position).setImage(imageBitmap);
                    holder.thumbnail.setImageBitmap(imageBitmap);
                    imageCached = true;
                }
            }
        } catch (Exception e) {}

        return imageCached;
    }

    @SuppressLint("StaticFieldLeak")
    private class ImageLoadTask extends AsyncTask<Integer, Void, String> implements ImageDownloader.DownloadListener {
        ImageLoadTask() {}

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                int position = params[0];
                // The size check covers a list that clear emptied before the task ran. Either way
                // the task returns a status string that onPostExecute ignores.
                if (items != null && items.size() > 0 && (position < items.size())) {
                    ImageDownloader downloader = new ImageDownloader(this, context, 0);
                    downloader.download(1, position, items.get(position).getImgUrl());
                }
                return "Executed";
            } catch (Exception ex) {
                return "Executed Failed";
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        public void onDownloadProgress(int current, int total) {
        }

        @Override
        public void onImageError(String url, int mediaType, int index) {
            try {
                if (items != null && items.size() > 0 && (index < items.size())) {
                    // On a failed download the folder icon is stored as the item's bitmap, so
                    // later binds show it from the item instead of trying again.
                    Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.anime_folder_icon);
                    items.get(index).setImage(imageBitmap);
                    notifyDataSetChanged();
                }
            } catch (Exception ex) {}
        }

        @Override
        public void onImageDownloaded(Bitmap bitmap, int mediaType, int index) {
            // Stores the bitmap on the item. It writes the bitmap to the cover cache only while
            // fewer than four covers have been counted and no stored cover exists for that id.
            // Then it redraws all rows so the waiting card picks up the item's bitmap.
            if (items != null && items.size() > 0 && (index < items.size())) {
                items.get(index).setImage(bitmap);
                if (loadedCount < 4) {
                    LibraryManager imageCache = new LibraryManager(context);
                    int id = items.get(index).getId();
                    CachedImage cachedImage = imageCache.findAnimeById(id);
                    if (cachedImage == null || !cachedImage.hasImage()) {
                        imageCache.saveCoverImage(id, bitmap, 1);
                    }
                }
                loadedCount++;
                notifyDataSetChanged();
            }
        }

        @Override
        public void onUrlResolved(String result, int mediaType, int index) {
        }
    }
}
