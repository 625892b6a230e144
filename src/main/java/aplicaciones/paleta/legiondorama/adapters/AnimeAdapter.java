/*
 * Shows a list of anime episodes as cards in a RecyclerView and fills each card's poster from one
 * of several sources. onBindViewHolder first reuses a bitmap already on the episode, then tries a
 * stored cover from LibraryManager, then, depending on imageMode, either Picasso (offline cache
 * first, network second) or an ImageLoadTask that goes through ImageDownloader. Downloaded posters
 * are written back onto the episode and, until savedCount reaches 4, into LibraryManager so later
 * binds find them there. The item list is shared with the caller and with the asynchronous
 * callbacks, which check it before touching an episode; resetItems and cancelRunningTasks stop
 * running tasks. Clicks and long clicks on a card go to ItemListener.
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
import aplicaciones.paleta.legiondorama.models.AnimeEpisode;
import aplicaciones.paleta.legiondorama.models.CachedImage;

import app.ads.AppPrefs;
import app.ads.ResponseParser;

import app.base.common.images.ImageDownloader;
import app.base.common.images.ImageLoader;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;

import java.util.List;

public class AnimeAdapter extends RecyclerView.Adapter<AnimeAdapter.AnimeHolder> {
    /**
     * Shared with the caller and changed in place by removeItem and resetItems; download callbacks
     * call contains on it to tell whether their episode is still shown.
     */
    private List<AnimeEpisode> items;
    private Context context;
    private ItemListener listener;
    private LibraryManager imageCache;
    private ResponseParser bitmapConverter;
    private AppPrefs settings;
    /**
     * layoutMode is read once in the constructor, so a later layout setting needs a new adapter.
     * imageMode is reread on every bind and may be set to -1 for the rest of a bind after a cache
     * hit. savedCount limits cover saves: once it reaches 4, no callback writes to LibraryManager.
     */
    private int layoutMode, imageMode, savedCount = 0;
    private ImageLoader imageRequests;

    /**
     * Holds the tasks started in imageMode 0, so they can be cancelled when the list is reset or
     * the screen stops.
     */
    List<AsyncTask> imageTasks;

    public AnimeAdapter(ItemListener itemListener, Context ctx, List<AnimeEpisode> items) {
        this.listener = itemListener;
        this.context = ctx;
        this.items = items;
        this.bitmapConverter = new ResponseParser(this.context);
        this.imageCache = new LibraryManager(this.context);
        this.settings = new AppPrefs();
        this.imageRequests = new ImageLoader(this.context);
        this.layoutMode = settings.getFormatValue(this.context, 4);
        this.imageMode = settings.getOptimizationShowValue(this.context);
        this.loadColors();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ItemListener {
        /**
         * actPos is the adapter position at the moment of the click; longClick is true only when
         * the call comes from onLongClick.
         */
        void onItemClick(AnimeHolder mHolder, AnimeEpisode item, int actPos, boolean longClick);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * Stops image tasks, then empties the list. Any late downloader callback then no longer finds
     * its item in the list and does nothing. Exceptions are swallowed.
     */
    public void resetItems()
    {
        try
        {
            settings.setCanFanImg(context, false);

            // ImageLoadTask is only started in mode 0, so the task list is only walked when images
            // are shown and the current mode is 0.
            if(settings.isImageShow(this.context) && imageMode == 0)
            {
                if(imageTasks != null)
                {
                    for(int i = 0; i<imageTasks.size(); i++)
                    {
                        if(imageTasks.get(i).getStatus().equals(AsyncTask.Status.RUNNING))
                        {
                            imageTasks.get(i).cancel(true);
                        }
                    }
                    // Tasks that were not RUNNING were not cancelled; clearing only drops the
                    // adapter's references to them.
                    imageTasks.clear();
                }
            }

            if(items != null)
            {
                items.clear();
                // A full refresh, since every row disappears at once.
                notifyDataSetChanged();
            }
        }
        catch (Exception e) { }
    }

    public void removeItem(int position)
    {
        items.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one are rebound so their holders get their new positions for the
        // click handlers.
        notifyItemRangeChanged(position, items.size());
        settings.setLastFavoriteOrSeen(context, "", 5);
    }

    public void loadColors()
    {
        int bgLastSeen = settings.getThemeColorByGroup(this.context, 2, 6),
                txLastSeen = settings.getThemeColorByGroup(this.context, 4, 6);
    }

    @Override
    @NonNull
    public AnimeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = null;

        // Modes 2, 3 and 4 all inflate the same square card; only 0 and 1 have their own layouts.
        switch (this.layoutMode)
        {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_last_seen, parent, false);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_last_seen_as_list, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_last_seen_as_square, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_last_seen_as_square, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_last_seen_as_square, parent, false);
                break;
        }

        return new AnimeHolder(view);
    }

    /**
     * Does the same task stop as resetItems but keeps the episode list, and, unlike resetItems,
     * lets exceptions through.
     */
    public void cancelRunningTasks()
    {
        settings.setCanFanImg(context, false);

        if(settings.isImageShow(this.context) && imageMode == 0)
        {
            if(imageTasks != null)
            {
                for(int i = 0; i<imageTasks.size(); i++)
                {
                    if(imageTasks.get(i).getStatus().equals(AsyncTask.Status.RUNNING))
                    {
                        imageTasks.get(i).cancel(true);
                    }
                }
                imageTasks.clear();
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final AnimeHolder holder, final @SuppressLint("RecyclerView") int position) {

        holder.title.setText(items.get(position).getAnimeName());
        holder.episode.setText("Episodio "+items.get(position).getEpisodeName());

        // Fetched on every bind, so a theme change shows on rows as they are rebound; -999999
        // leaves the layout's own colors.
        int bgLastSeen = settings.getThemeColorByGroup(this.context, 2, 6),
                txLastSeen = settings.getThemeColorByGroup(this.context, 4, 6);

        /* -999999: sin color personalizado */
        if(bgLastSeen != -999999)
        {
            holder.card.setBackgroundColor(bgLastSeen);
        }

        if(txLastSeen != -999999)
        {
            holder.title.setTextColor(txLastSeen);
            holder.episode.setTextColor(txLastSeen);
        }

        // Refreshed here because a cache hit in an earlier bind may have left the field at -1.
        imageMode = settings.getOptimizationShowValue(this.context);

        // A bitmap already on the episode always wins; only episodes whose getRecorrido flag is
        // false start a new lookup.
        if(settings.isImageShow(this.context))
        {
           if(this.items.get(position).getImage() != null)
           {
               holder.poster.setImageBitmap(items.get(position).getImage());
           }
           else
           {
               if(!this.items.get(position).getRecorrido())
               {
                    if(imageMode != 2)
                    {
                        try
                        {
                            // Guards the position against a list that was cleared or shrunk before
                            // this bind ran.
                            if(this.items != null && this.items.size()>0 && position<this.items.size())
                            {
                                /* Cargar imagen de la caché */

                                CachedImage cachedImage = this.imageCache.findAnimeById(this.items.get(position).getAid());

                                if(cachedImage != null && cachedImage.hasImage())
                                {
                                    byte[] imageBytes = cachedImage.getImageBytes();
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                    this.items.get(position).setImage(bitmap);
                                    this.items.get(position).setRecorrido(true);
                                    holder.poster.setImageBitmap(bitmap);

                                    // -1 matches none of the branches below, so a cache hit skips
                                    // both Picasso and ImageLoadTask for this bind.
                                    this.imageMode = -1;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failed lookup or decode restores the mode and resets the flag, so
                            // the network branches below still run for this episode.
                            this.imageMode = settings.getOptimizationShowValue(this.context);
                            this.items.get(position).setRecorrido(false);
                        }
                    }

                   // Modes 1 and 2 first ask Picasso for its offline copy only; what happens on a
                   // miss is decided in onError.
                   if(imageMode == 1 || imageMode == 2)
                   {
                       // The callbacks keep the bound item: a removal shifts positions meanwhile.
                       final AnimeEpisode item = items.get(position);
                       imageRequests.getPicasso().load(imageRequests.resolveUrl(item.getImgUrl())).error(R.drawable.anime_folder_icon).networkPolicy(NetworkPolicy.OFFLINE).
                               fit().placeholder(R.drawable.anime_folder_icon)
                               .into(holder.poster, new Callback() {
                                   @Override
                                   public void onSuccess() {
                                   }

                                   @Override
                                   public void onError(Exception e) {

                                       // Mode 2 retries from the network without fit and keeps
                                       // nothing; mode 1 retries with fit and, on success, keeps
                                       // the bitmap on the episode and in the cache.
                                       if(imageMode == 2)
                                       {
                                           imageRequests.getPicasso().load(imageRequests.resolveUrl(item.getImgUrl())).
                                                   placeholder(R.drawable.anime_folder_icon).error(R.drawable.anime_folder_icon)
                                                   .into(holder.poster);
                                       }
                                       else
                                       {
                                           imageRequests.getPicasso().load(imageRequests.resolveUrl(item.getImgUrl())).
                                                   error(R.drawable.anime_folder_icon).fit().placeholder(R.drawable.anime_folder_icon)
                                                   .into(holder.poster, new Callback() {
                                                       @Override
                                                       public void onSuccess() {

                                                           try
                                                           {
                                                               // Picasso has already put the image in the view, so
                                                               // the drawable is read back and converted to a
                                                               // bitmap to keep.
                                                               Drawable dr = holder.poster.getDrawable();
                                                               Bitmap imageBitmap = bitmapConverter.toBitmap(dr);

                                                               if(imageBitmap != null && !imageBitmap.isRecycled())
                                                               {
                                                                   item.setImage(imageBitmap);
                                                                   item.setRecorrido(true);

                                                                   if(items != null && items.size() > 0)
                                                                   {
                                                                       item.setImage(imageBitmap);

                                                                       // Shares the limit of four with ImageLoadTask; here
                                                                       // savedCount only grows while it is below 4.
                                                                       if(savedCount<4)
                                                                       {
                                                                           LibraryManager imageCache = new LibraryManager(context);
                                                                           int id =  item.getAid();
                                                                           CachedImage cachedImage = imageCache.findAnimeById(id);

                                                                           // Only writes when there is no stored cover yet, so
                                                                           // an existing cover is never overwritten.
                                                                           if(cachedImage == null || !cachedImage.hasImage())
                                                                           {
                                                                               imageCache.saveCoverImage(id, imageBitmap, 1);
                                                                           }

                                                                           savedCount++;
                                                                       }
                                                                   }
                                                               }
                                                           }
                                                           catch(Exception e) { }
                                                       }

                                                       @Override
                                                       public void onError(Exception e) { }
                                                   });
                                       }
                                   }
                               });
                   }
                   else if(imageMode == 0)
                   {
                       try
                       {
                           // The flag is set before the task starts, so a rebind while it runs
                           // shows the placeholder instead of starting a second download.
                           this.items.get(position).setRecorrido(true);
                           holder.poster.setImageResource(R.drawable.anime_folder_icon);

                           AsyncTask task = new ImageLoadTask(this.items.get(position)).execute(position);
                           imageTasks.add(task);

                       }
                       catch (Exception e) { }
                   }
               }
               else
               {
                   // Its download is still running: a recycled view must not keep another row's poster.
                   holder.poster.setImageResource(R.drawable.anime_folder_icon);
               }
           }
        }
    }


    /**
     * Hands the download to ImageDownloader along with the row position. The listener callbacks
     * below get that position back, but set the image on the item bound when the task started.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImageLoadTask extends AsyncTask<Integer, Void, String> implements ImageDownloader.DownloadListener
    {
        // A removal shifts the positions while the download runs.
        private final AnimeEpisode item;

        ImageLoadTask(AnimeEpisode item) { this.item = item; }

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(Integer... integers) {

            try
            {
                // The position only travels to ImageDownloader and back; the episode itself was
                // fixed in the constructor.
                int position = integers[0];

                // Skips the download when the episode left the list before the background thread
                // ran.
                if(items != null && items.contains(item)) { new ImageDownloader(this, context, 0).download(1, position, item.getImgUrl()); }
            }
            catch (Exception e) {  }

            // onPostExecute ignores this result.
            return "Executed";
        }

        @Override
        public void onUrlResolved(String url, int option, int position) { }

        @Override
        public void onImageError(String url, int option, int position) {

            try
            {
                if(items != null && items.contains(item))
                {
                    /* Falloooo */
                    item.setImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.anime_folder_icon));
                    // The icon bitmap is stored on the episode, so the next bind takes the image
                    // branch and no new download starts.
                    notifyDataSetChanged();
                }
            }
            catch (Exception e) { }
        }

        @Override
        public void onImageDownloaded(Bitmap bitmap, int option, int position) {

            // Ignored when the episode was removed or the list reset during the download.
            if(items != null && items.contains(item))
            {
                item.setImage(bitmap);

                 /* Enlace de la imagen al anime */

                    if(savedCount<4)
                    {
                        LibraryManager imageCache = new LibraryManager(context);
                        int id =  item.getAid();
                        CachedImage cachedImage = imageCache.findAnimeById(id);

                        // An entry without an image gets the cover; with no entry at all,
                        // saveCover creates one with the anime name; an entry that already has an
                        // image is left unchanged.
                        if(cachedImage != null && !cachedImage.hasImage())
                        {
                            imageCache.saveCoverImage(id, bitmap, 1);
                        }
                        else if(cachedImage == null)
                        {
                            imageCache.saveCover(id, bitmap, 1, item.getAnimeName());
                        }
                    }

                    // Counts every handled download, even past four, so after the fourth one no
                    // further covers are saved by this adapter.
                    savedCount++;
                    // A full refresh, because the position passed back may no longer match the
                    // episode's row.
                    notifyDataSetChanged();
            }
        }

        @Override
        public void onDownloadProgress(int currentProgress, int maxProgress) {

        }

        @Override
        protected void onProgressUpdate(Void... values) { }

        @Override
        protected void onPostExecute(String result) { }
    }

    public class AnimeHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView poster;
        public TextView title;
        public TextView episode;
        public CardView card;

        AnimeHolder(View itemView) {
            super(itemView);

            poster = itemView.findViewById(R.id.iv_preview);
            title = itemView.findViewById(R.id.tv_anime);
            episode = itemView.findViewById(R.id.tv_episode);
            card = itemView.findViewById(R.id.card);

            // Only the card carries the listeners, so taps anywhere on it count as a click on the
            // row.
            card.setOnClickListener(this);
            card.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition returns -1 (NO_POSITION) while the row is being removed or relaid
            // out; taps at that moment are ignored instead of indexing the list with -1.
            if(this.getAdapterPosition() >= 0)
            {
                switch (v.getId())
                {
                    case R.id.card:

                        listener.onItemClick(this, items.get(this.getAdapterPosition()), this.getAdapterPosition(), false);
                        break;
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {

            if(this.getAdapterPosition() >= 0)
            {
                listener.onItemClick(this, items.get(this.getAdapterPosition()), this.getAdapterPosition(), true);
            }

            // Consumed, so the release does not also fire onClick.
            return true;
        }
    }
}
