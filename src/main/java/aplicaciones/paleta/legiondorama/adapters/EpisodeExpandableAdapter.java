package aplicaciones.paleta.legiondorama.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.models.EpisodeExpandable;
import aplicaciones.paleta.legiondorama.models.Episode;
import aplicaciones.paleta.legiondorama.models.Title;

import app.ads.AppPrefs;
import app.ads.ResponseParser;

import app.core.shared.dialogs.AppDialogs;
import app.core.shared.holders.EpisodeViewHolder;
import app.core.shared.holders.TitleViewHolder;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;

import java.util.List;

/**
 * Expandable list of titles whose children are episodes. Each episode's seen state comes from two
 * sources: the episode's own flag and the cached Episode record.
 */
public class EpisodeExpandableAdapter extends ExpandableRecyclerViewAdapter<TitleViewHolder, EpisodeViewHolder> implements View.OnClickListener {
    private Context context;
    private boolean offline;
    private int seenMode = 0;
    private EpisodeListener listener;
    /**
     * -999999 marks a color the preferences did not supply; such colors are skipped rather than
     * applied.
     */
    private int seenColor = -999999, episodeColor = -999999, tintColor = -999999, titleColor = -999999;
    private PorterDuffColorFilter colorFilter;
    private int animeId;
    private ResponseParser resourceHelper;
    private AppPrefs preferences;
    private LibraryManager cacheController;

    public EpisodeExpandableAdapter(List<? extends ExpandableGroup> groups, EpisodeListener listener, int animeId, Context context, boolean offline) {
        super(groups);
        this.listener = listener;
        this.animeId = animeId;
        this.context = context;
        this.offline = offline;
        resourceHelper = new ResponseParser(this.context);
        preferences = new AppPrefs(context);
        cacheController = new LibraryManager(context);
        loadColors();
        // The first session entry must be an integer string, or Integer.parseInt throws
        // NumberFormatException. Zero makes the cached viewed flag decide the seen state; above
        // zero the episode's own flag does.
        seenMode = Integer.parseInt(preferences.getSessionInfo(context).get(0));
    }

    public void loadColors() {
        titleColor = preferences.getThemeColorByGroup(context, 3, 5);
        seenColor = preferences.getThemeColorByGroup(context, 2, 5);
        episodeColor = preferences.getThemeColorByGroup(context, 4, 5);
        tintColor = preferences.getThemeColorByGroup(context, 5, 5);
        if (tintColor != -999999) {
            // With no tint the filter stays null, and the holder receives null.
            colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }


    @Override
    public EpisodeViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_episode, parent, false);
        return new EpisodeViewHolder(view, seenColor, episodeColor, this.titleColor, this.tintColor, this.colorFilter);
    }

    @Override
    public void onBindChildViewHolder(EpisodeViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        final EpisodeExpandable episode = ((Title) group).getEpisodes().get(childIndex);

        List<String> seen = new AppPrefs().getSessionInfo(context);
        Episode episodeCache = cacheController.saveEpisodeFromExpandable(episode, animeId);
        // Unseen unless a source below says seen: a recycled holder may still show an earlier episode.
        holder.setSeen(false, holder.itemView);
        if (seenMode > 0) {
            if (episode.getSeen()) {
                holder.setSeen(true, holder.itemView);
            }
        }
        if (episodeCache != null) {
            if (episodeCache.isSeen()) {
                // The cached viewed flag is copied onto the episode only in mode 0 or when
                // offline is set. The listener fires only on an unseen-to-seen change, so
                // rebinding the same row does not notify twice.
                if (seenMode == 0 || offline) {
                    if(!episode.getSeen()){
                        listener.onSeenChanged(true);
                    }
                    episode.setSeen(true);//Marcarlo como visto
                    holder.setSeen(true, holder.itemView);
                }
            }
        }

        holder.bind(episode.getName(), resourceHelper.formatCount(String.valueOf(episode.getSeens())), episode.getReleaseDate());



        holder.itemView.findViewById(R.id.iv_seen).setOnClickListener(v -> {
            final Episode cacheEpisode = cacheController.findEpisodeById(episode.getId());
            // Works out the current state and inverts it. In mode 0 the current state is the
            // cached flag. Above 0 without offline it is the episode flag. With
            // offline it is episode flag OR cached flag, so an episode marked seen but not
            // viewed becomes unseen on tap.
            boolean isSeen = !(seenMode > 0 ? (offline ? (episode.getSeen() && !cacheEpisode.isSeen() ? episode.getSeen() : cacheEpisode.isSeen()) : episode.getSeen()) : cacheEpisode.isSeen());
            listener.onSeenChanged(isSeen);
            episode.setSeen(isSeen);//Marcarlo como visto
            cacheController.setEpisodeSeen(cacheEpisode, isSeen);
            cacheController.startSyncTask(episode.getId(), isSeen, context, animeId);
            holder.setSeen(isSeen, v);
            AppPrefs appPrefs = new AppPrefs();

            // Account sync runs only on the first seen change (consumeTimes returns 1 once) and
            // while automatic seen marking is off.
            if (appPrefs.consumeTimes(context, 1) == 1) {
                if (!appPrefs.isAutomaticSeen(context)) {
                    new AppDialogs(context).showLibraryNotice();
                }
            }
        });

        // Action 1 is the direct-play icon; action 2, below, is a tap on the row itself.
        holder.itemView.findViewById(R.id.iv_direct_play).setOnClickListener(v -> {
            listener.onEpisodeAction(episode, 1);
        });

        holder.itemView.setOnClickListener(v -> {
            listener.onEpisodeAction(episode, 2);
        });
    }

    @Override
    public TitleViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.list_item_title, parent, false);
        return new TitleViewHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(TitleViewHolder holder, int flatPosition, ExpandableGroup group) {
        holder.bind(group);
    }


    @Override
    public void onClick(View v) {
    }


    public interface EpisodeListener {

        void onSeenChanged(boolean seen);

        void onEpisodeAction(EpisodeExpandable episode, int action);
    }
}
