/*
 * Shows favorite items as cards in a RecyclerView, with the card layout picked by a format
 * preference and theme colors applied when set. A cover is chosen in order: the bitmap already
 * held by the item, then a stored cover from LibraryManager, then either a background
 * ImageLoadTask (network mode 0) or Picasso (modes 1 and 2, first from its cache only, then from
 * the network). Loaded bitmaps are written back onto the item so later binds reuse them, and a few
 * are saved through LibraryManager. Taps and long presses go to ItemClickListener, and cancelTasks
 * or clearAll stop running downloads.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import aplicaciones.paleta.legiondorama.models.CachedImage;
import aplicaciones.paleta.legiondorama.models.FavoriteItem;

import app.ads.AppPrefs;
import app.ads.ResponseParser;

import app.base.common.images.ImageDownloader;
import app.base.common.images.ImageLoader;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;

import java.util.ArrayList;
import java.util.List;

public class FavoriteCardAdapter  extends RecyclerView.Adapter <FavoriteCardAdapter.CardHolder> {
    private ItemClickListener clickListener;
    List<FavoriteItem> items;
    /**
     * -999999 marks a theme color that is not set; binding then leaves the layout's own color.
     */
    private int cardColor = -999999,textColor = -999999;
    /**
     * Every ImageLoadTask started in mode 0 is kept here so cancelTasks and clearAll can cancel
     * it.
     */
    private List<AsyncTask> tasks = new ArrayList<>();
    private int viewMode = 0;
    private int layoutStyle;
    private int networkMode;
    private LibraryManager cacheController;
    private AppPrefs preferences;
    private Context context;
    private ResponseParser resourceHelper;
    private ImageLoader imageLoader;
    /**
     * Shared by both download paths for the whole life of the adapter; it limits how many covers
     * are saved.
     */
    private int cachedCount = 0;


    public FavoriteCardAdapter(ItemClickListener clickListener, Context context, List<FavoriteItem> items, int viewMode) {
        this.clickListener = clickListener;
        this.context = context;
        this.items = items;
        // Shifted by one and passed as the action to the click listener, so a mode of 0 arrives as
        // 1.
        this.viewMode = viewMode + 1;
        this.preferences = new AppPrefs();
        this.cacheController = new LibraryManager(context);
        this.resourceHelper = new ResponseParser(context);
        imageLoader = new ImageLoader(context);

        // Read once here, so a change of the format preference only shows in a new adapter.
        layoutStyle = preferences.getFormatValue(context, 4);
        networkMode = preferences.getOptimizationShowValue(context);

        loadSettings();
    }


    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // Styles 2, 3 and 4 share the square layout.
        switch (layoutStyle) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_favorite, parent, false);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_favorite_as_list, parent, false);
                break;
            case 2:
            case 3:
            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_favorite_as_square, parent, false);
                break;
        }
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CardHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.title.setText(items.get(position).getNombre());
        if (cardColor != -999999) {
            holder.card.setBackgroundColor(cardColor);
        }
        if (textColor != -999999) {
            holder.title.setTextColor(textColor);
        }
        // Reread on each bind because a cache hit below sets the field to -1 for one row; without
        // this the next rows would skip their downloads.
        networkMode = preferences.getOptimizationShowValue(context);
        if (preferences.isImageShow(context)) {
            if(items.get(position).getImage()!=null){
                holder.poster.setImageBitmap(items.get(position).getImage());
            }else{
                // A false flag means no load has begun for this item; true with no bitmap means a
                // download is still pending.
                if (!items.get(position).getRecorrido()) {
                    // Mode 2 skips the stored cover and goes straight to Picasso.
                    if (networkMode != 2) {
                        //Cache First
                        try {
                            if (items != null && items.size() > 0 && position < items.size()) {
                                CachedImage cache = cacheController.findAnimeById(items.get(position).getId());
                                if (cache != null && cache.hasImage()) {
                                    byte[] array = cache.getImageBytes();
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
                                    items.get(position).setImage(bitmap);
                                    items.get(position).setRecorrido(true);
                                    holder.poster.setImageBitmap(bitmap);
                                    // -1 matches neither download branch below, so a cache hit
                                    // ends the bind here.
                                    networkMode = -1;
                                }
                            }
                        } catch (Exception e) {
                            // On a failed read the mode is restored and the flag cleared, so the
                            // download branch still runs for this row.
                            networkMode = preferences.getOptimizationShowValue(context);
                            items.get(position).setRecorrido(false);
                        }
                    }


                    if (networkMode == 0) {
                        try {
                            // Set before the task starts, so a rebind during the download shows
                            // the placeholder instead of starting a second task.
                            items.get(position).setRecorrido(true);
                            holder.poster.setImageResource(R.drawable.anime_folder_icon);
                            ImageLoadTask downloadTask = new ImageLoadTask(items.get(position));
                            // The position is only handed on to the downloader; the task writes
                            // its result to the item it holds.
                            AsyncTask task = downloadTask.execute(position);
                            tasks.add(task);
                        } catch (Exception e) {
                        }

                    } else if (networkMode == 1 || networkMode == 2) {
                        // The callbacks keep the bound item: a removal shifts positions meanwhile.
                        final FavoriteItem item = items.get(position);
                        // NetworkPolicy.OFFLINE limits this first attempt to Picasso's caches; a
                        // miss lands in onError, which goes to the network.
                        imageLoader.getPicasso().load(imageLoader.resolveUrl(item.getImgUrl())).error(R.drawable.anime_folder_icon).networkPolicy(NetworkPolicy.OFFLINE).fit().placeholder(R.drawable.anime_folder_icon).into(holder.poster, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                // Mode 2 loads from the network with no fit and keeps no bitmap;
                                // mode 1 loads with fit and stores the result on the item.
                                if(networkMode== 2){
                                    imageLoader.getPicasso().load(imageLoader.resolveUrl(item.getImgUrl())).placeholder(R.drawable.anime_folder_icon).error(R.drawable.anime_folder_icon).into(holder.poster);
                                }else{
                                    imageLoader.getPicasso().load(imageLoader.resolveUrl(item.getImgUrl())).error(R.drawable.anime_folder_icon).fit().placeholder(R.drawable.anime_folder_icon).into(holder.poster, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            try {
                                                // Picasso only fills the view, so the bitmap is
                                                // taken back from the drawable it set.
                                                Bitmap bitmap = resourceHelper.toBitmap(holder.poster.getDrawable());
                                                if (bitmap != null && !bitmap.isRecycled()) {
                                                    item.setImage(bitmap);
                                                    item.setRecorrido(true);
                                                    //Almacenarlo
                                                    if (items != null && items.size() > 0) {
                                                        item.setImage(bitmap);
                                                        // The counter grows even when a cover was already
                                                        // stored, so after four such loads no more covers
                                                        // are saved here.
                                                        if (cachedCount < 4) {
                                                            //Guardar como maximo 4 imagenes
                                                            LibraryManager cacheController = new LibraryManager(context);
                                                            int id = item.getId();
                                                            CachedImage cache = cacheController.findAnimeById(id);
                                                            if (cache == null || !cache.hasImage()) {
                                                                // A cover is written only when no stored image
                                                                // exists for the id.
                                                                cacheController.saveCoverImage(id, bitmap, 1);
                                                            }
                                                            cachedCount++;
                                                        }
                                                    }
                                                }

                                            } catch (Exception exc) {
                                            }
                                        }

                                        @Override
                                        public void onError(Exception ex) {
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    // Its download is still running: a recycled view must not keep another row's cover.
                    holder.poster.setImageResource(R.drawable.anime_folder_icon);
                }
            }
        }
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
     * Turns off the image flag and cancels running downloads, then empties the list; as the list
     * passed to the constructor is kept by reference, the caller's list is emptied too. Any
     * exception is dropped.
     */
    public void clearAll() {
        try {
            preferences.setCanFanImg(context, false);
            if (preferences.isImageShow(context)) {
                // Tasks exist only in mode 0; a value of -1 left by a cache hit also skips the
                // cancel.
                if (networkMode == 0) {
                    if (tasks != null) {
                        for (int i = 0; i < tasks.size(); i++) {
                            // Only running tasks are cancelled, with interruption allowed; the
                            // list is then emptied either way.
                            if (tasks.get(i).getStatus().equals(AsyncTask.Status.RUNNING)) {
                                tasks.get(i).cancel(true);
                            }
                        }
                        tasks.clear();
                    }
                }
            }
            if (items != null) {
                items.clear();
                notifyDataSetChanged();
            }
        } catch (Exception e) {
        }

    }


    public interface ItemClickListener {
        void onItemAction(CardHolder holder, FavoriteItem anime, int position, boolean longClick, int action);
    }

    /**
     * Same cancel as clearAll but keeps the items.
     */
    public void cancelTasks() {
        preferences.setCanFanImg(context, false);
        if (preferences.isImageShow(context)) {
            if (networkMode == 0) {
                if (tasks != null) {
                    for (int i = 0; i < tasks.size(); i++) {
                        if (tasks.get(i).getStatus().equals(AsyncTask.Status.RUNNING)) {
                            tasks.get(i).cancel(true);
                        }
                    }
                    tasks.clear();
                }
            }
        }
    }

    /**
     * notifyItemRemoved animates the removal, and notifyItemRangeChanged rebinds the rows after it
     * so their positions are current.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
        preferences.setLastFavoriteOrSeen(context, "", 1);
    }


    /**
     * Theme groups 2 and 4 give the card and text colors; unset values stay -999999.
     */
    public void loadSettings() {
        cardColor = preferences.getThemeColorByGroup(context, 2, 6);
        textColor = preferences.getThemeColorByGroup(context, 4, 6);
    }


    public class CardHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView poster;
        public TextView title;
        public CardView card;


        CardHolder(View v) {
            super(v);
            this.poster = v.findViewById(R.id.imagen);
            this.title = v.findViewById(R.id.nombre);
            this.card = v.findViewById(R.id.cv_row);


            card.setOnClickListener(this);
            card.setOnLongClickListener(this);
        }

        //Al hacer click en una tarjeta
        @Override
        public void onClick(View v) {
            // getAdapterPosition is negative while the item is being removed; such a tap is
            // ignored.
            if (getAdapterPosition() >= 0) {
                clickListener.onItemAction(this, items.get(getAdapterPosition()), getAdapterPosition(), false, viewMode);
            }
        }


        @Override
        public boolean onLongClick(View v) {
            // Same route as onClick, with the long-click flag true.
            if (getAdapterPosition() >= 0) {
                clickListener.onItemAction(this, items.get(getAdapterPosition()), getAdapterPosition(), true, viewMode);
            }
            // Consumed, so the release does not also deliver onClick.
            return true;
        }


    }


    /**
     * Downloads one cover on a background thread through ImageDownloader, whose callbacks put the
     * result on the stored item and refresh the list.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImageLoadTask extends AsyncTask<Integer, Void, String> implements ImageDownloader.DownloadListener {
        // The item bound when the task started: a removal shifts the positions while it downloads.
        private final FavoriteItem item;

        ImageLoadTask(FavoriteItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Integer... strings) {
            try {
                int position = strings[0];
                // If the item left the list before the task ran, nothing is downloaded.
                if (items != null && items.contains(item)) {
                    ImageDownloader downloader = new ImageDownloader(this, context, 0);
                    downloader.download(1, position, item.getImgUrl());
                }
            } catch (Exception exc) {
            }
            // The result string is not read by onPostExecute.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        public void onUrlResolved(String imageUrl, int type, int position) {
        }

        @Override
        public void onImageError(String errorMessage, int type, int position) {
            try {
                if (items != null && items.contains(item)) {
                    // The folder icon becomes the item's bitmap, so later binds show it at once
                    // and do not download again.
                    item.setImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.anime_folder_icon));
                    notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onImageDownloaded(Bitmap bitmap, int type, int position) {
            // notifyDataSetChanged rebinds every row, and the row for this item then shows the
            // bitmap through the getImage branch.
            if (items != null && items.contains(item)) {
                item.setImage(bitmap);
                notifyDataSetChanged();
                if (cachedCount < 4) {
                    //Guardar como maximo 4 imagenes
                    LibraryManager cacheController = new LibraryManager(context);
                    int id = item.getId();
                    CachedImage cache = cacheController.findAnimeById(id);
                    // A stored record without an image gets the cover added; with no record one is
                    // created with the name; a record that has an image is left as it is.
                    if (cache != null && !cache.hasImage()) {
                        cacheController.saveCoverImage(id, bitmap, 1);
                    } else if (cache == null) {
                        cacheController.saveCover(id, bitmap, 1, item.getNombre());
                    }
                }
                // Here the counter grows for each download that reaches this point, even after
                // four.
                cachedCount++;
            }
        }

        @Override
        public void onDownloadProgress(int total, int downloaded) {
        }
    }
}
