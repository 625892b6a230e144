/*
 * Binds episode rows and keeps each episode's seen state in seenStates, keyed by id, so later
 * binds and taps use the stored value instead of working it out again. Each bind also saves the
 * episode under the series id through LibraryManager. A tap on the seen icon flips that state,
 * writes it to the cache, starts a sync task and tells the listener. The direct-play icon and the
 * row itself report the episode with their action number. The colours and the tint filter come
 * from AppPrefs and are handed to each new holder.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.models.Episode;
import aplicaciones.paleta.legiondorama.models.EpisodeDetail;

import app.ads.AppPrefs;
import app.ads.ResponseParser;
import app.core.shared.holders.EpisodeViewHolder;

import java.util.List;

/**
 * Plain episode list, used up to 50 episodes (EpisodeExpandableAdapter takes longer lists). The seen
 * state follows the same rule as there: with a non-zero session mode the episode's own flag, in mode
 * 0 or offline the cached viewed flag. Action 1 is the direct-play icon, 2 a tap on the row.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeHolder> {
    private EpisodeAdapterListener listener;
    private Context context;
    private List<EpisodeDetail> items;
    private int animeId, seenMode;
    private boolean ascending, offline;
    /**
     * -999999 is the unset marker; with the tint unset, the filter stays null.
     */
    private int seenColor = -999999, episodeColor = -999999, tintColor = -999999, titleColor = -999999;
    private PorterDuffColorFilter colorFilter;
    private AppPrefs preferences;
    private ResponseParser resourceHelper;
    private LibraryManager cacheController;
    /** Seen state by episode id, set at the first bind and changed by the user's taps. */
    private SparseBooleanArray seenStates = new SparseBooleanArray();

    public EpisodeAdapter(EpisodeAdapterListener listener, Context context, List<EpisodeDetail> items, int animeId, boolean ascending, boolean offline) {
        this.listener = listener;
        this.context = context;
        this.items = items;
        this.animeId = animeId;
        this.ascending = ascending;
        this.offline = offline;
        preferences = new AppPrefs();
        resourceHelper = new ResponseParser(context);
        cacheController = new LibraryManager(context);
        seenMode = Integer.parseInt(preferences.getSessionInfo(context).get(0));
        loadColors();
    }

    /**
     * Holders take the colours when they are created, so after loadColors only newly created
     * holders get the new values.
     */
    public void loadColors() {
        titleColor = preferences.getThemeColorByGroup(context, 3, 5);
        seenColor = preferences.getThemeColorByGroup(context, 2, 5);
        episodeColor = preferences.getThemeColorByGroup(context, 4, 5);
        tintColor = preferences.getThemeColorByGroup(context, 5, 5);
        colorFilter = tintColor != -999999 ? new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP) : null;
    }

    @NonNull
    @Override
    public EpisodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
        return new EpisodeHolder(view, seenColor, episodeColor, titleColor, tintColor, colorFilter);
    }

    @Override
    public void onBindViewHolder(@NonNull final EpisodeHolder holder, int position) {
        final EpisodeDetail episode = items.get(position);
        cacheController.saveEpisodeFromDetail(episode, animeId);
        // Only the first bind of an id works out its state. In mode 1 the server's flag decides.
        // In mode 0 that flag is ignored and a cached seen entry makes the episode seen; if the
        // server's flag was false, the listener hears onSeenChanged(true) once. Offline, a cached
        // seen entry counts in any mode.
        if (seenStates.indexOfKey(episode.getId()) < 0) {
            boolean seen = seenMode > 0 && episode.getSeen();
            Episode cached = cacheController.findEpisodeById(episode.getId());
            if (cached != null && cached.isSeen() && (seenMode == 0 || offline)) {
                if (!episode.getSeen())
                    listener.onSeenChanged(true);
                seen = true;
            }
            seenStates.put(episode.getId(), seen);
        }
        holder.bind(episode.getName(), resourceHelper.formatCount(String.valueOf(episode.getSeens())), episode.getReleaseDate());
        holder.setSeen(seenStates.get(episode.getId()), holder.itemView);

        holder.itemView.findViewById(R.id.iv_seen).setOnClickListener(v -> {
            // The toggle flips the stored state, not the view's, so it stays right after the row
            // is recycled.
            boolean isSeen = !seenStates.get(episode.getId());
            seenStates.put(episode.getId(), isSeen);
            listener.onSeenChanged(isSeen);
            cacheController.setEpisodeSeen(cacheController.findEpisodeById(episode.getId()), isSeen);
            cacheController.startSyncTask(episode.getId(), isSeen, context, animeId);
            holder.setSeen(isSeen, v);
            // Marking one as seen offers to mark the previous ones too. The listener gets the index
            // in the server's list, where the range to mark runs from it to the end.
            int index = ascending ? holder.getAdapterPosition() : items.size() - 1 - holder.getAdapterPosition();
            if (isSeen && index < items.size() - 1)
                listener.onPositionChanged(index);
        });
        holder.itemView.findViewById(R.id.iv_direct_play).setOnClickListener(v -> listener.onItemClicked(holder, episode, 1));
        holder.itemView.setOnClickListener(v -> listener.onItemClicked(holder, episode, 2));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class EpisodeHolder extends EpisodeViewHolder {
        EpisodeHolder(View itemView, int seenColor, int episodeColor, int titleColor, int tintColor, PorterDuffColorFilter filter) {
            super(itemView, seenColor, episodeColor, titleColor, tintColor, filter);
        }
    }

    public interface EpisodeAdapterListener {
        void onItemClicked(EpisodeHolder holder, EpisodeDetail episode, int action);

        void onSeenChanged(boolean seen);

        void onPositionChanged(int position);
    }
}
