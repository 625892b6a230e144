/*
 * Lists video entries as rows showing a name, the path and a more button, tinted with theme colors
 * from group 8. A row tap goes to the item-click listener with the item and its position. The more
 * button opens a popup menu only when a menu listener is set, and passes the chosen entry to that
 * listener along with the video. Both listeners are optional and are set after construction
 * through their setters.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.models.VideoItem;

import app.ads.AppPrefs;
import app.ads.ResponseParser;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnVideoClickListener itemClickListener;
    private OnVideoMenuListener menuListener;
    /**
     * The constructor replaces this list with the caller's own, which is used as is and not
     * copied.
     */
    private List<VideoItem> videos = new ArrayList<>();
    // -999999 marks a color that is not set
    private int backgroundColor = -999999;
    private int textColor = -999999;
    private int iconColor = -999999;
    private Context context;
    private AppPrefs themeSettings;
    private PorterDuffColorFilter colorFilter;

    /**
     * Keeps the context as given, because showPopupMenu builds its PopupMenu from it. Colors are
     * read once here, and loadColors can be called again to read them afresh.
     */
    public VideoAdapter(Context context, List<VideoItem> videos) {
        this.videos = videos;
        this.context = context;

        themeSettings = new AppPrefs();
        new ResponseParser(this.context);

        loadColors();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView titleView;
        public TextView briefView;
        public ImageView moreButton;
        public View parentLayout;

        public VideoViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.image);
            titleView = v.findViewById(R.id.title);
            briefView = v.findViewById(R.id.brief);
            moreButton = v.findViewById(R.id.more);
            parentLayout = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder view = (VideoViewHolder) holder;

            // The click lambdas capture this bind's position. The row click looks the item up
            // again by that position, while the more button uses the video captured now.
            final VideoItem video = videos.get(position);

            view.titleView.setText(video.name);
            view.briefView.setText(video.path);
            view.parentLayout.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, videos.get(position), position);
                }
            });
            view.moreButton.setOnClickListener(v -> {
                if (menuListener == null) {
                    return;
                }
                showPopupMenu(v, video);
            });

            // A color left at the unset marker keeps the layout's own color. The icon filter tints
            // both the more button and the thumbnail.
            if(backgroundColor != -999999) view.parentLayout.setBackgroundColor(backgroundColor);
            if(iconColor != -999999) {
                view.moreButton.setColorFilter(colorFilter);
                view.thumbnail.setColorFilter(colorFilter);
            }
            if(textColor != -999999) {
                view.titleView.setTextColor(textColor);
                view.briefView.setTextColor(textColor);
            }
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public interface OnVideoClickListener {
        void onItemClick(View view, VideoItem obj, int pos);
    }

    public interface OnVideoMenuListener {
        void onMenuItemSelected(View view, VideoItem video, MenuItem item);
    }

    public void setOnItemClickListener(OnVideoClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void setOnMenuListener(final OnVideoMenuListener onMenuListener) {
        this.menuListener = onMenuListener;
    }

    /**
     * Group 8 supplies the background (1), text (2) and icon (3) colors. The color filter is built
     * only when an icon color is set, and onBindViewHolder applies it under the same check.
     */
    public void loadColors() {
        backgroundColor = themeSettings.getThemeColorByGroup(context, 1, 8);
        textColor = themeSettings.getThemeColorByGroup(context, 2, 8);
        iconColor = themeSettings.getThemeColorByGroup(context, 3, 8);
        if(iconColor != -999999) colorFilter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Every menu entry click is passed to menuListener together with the anchor view and video,
     * and is reported as handled.
     */
    private void showPopupMenu(View view, final VideoItem video) {
        PopupMenu popup = new PopupMenu(context, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                menuListener.onMenuItemSelected(view, video, item);
                return true;
            }
        });
        popup.inflate(R.menu.menu_more_video);
        popup.show();
    }
}
