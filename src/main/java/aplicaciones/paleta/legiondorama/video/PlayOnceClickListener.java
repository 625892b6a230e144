package aplicaciones.paleta.legiondorama.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.LinearLayout;

/**
 * The "Solo esta vez" button of the player-choice dialog: plays with the option picked in the
 * dialog without saving it as the default.
 */
public class PlayOnceClickListener implements DialogInterface.OnClickListener {

    private final VideoPlayerHelper helper;
    private final String url, referer, animeTitle, episodeNumber;
    private final Activity activity;
    private final LinearLayout progressBar;
    private final String lastUrlDownloads, slugAnime, nextEpisodeId, wrong;

    public PlayOnceClickListener(VideoPlayerHelper helper, String url, String referer, String animeTitle,
                                 String episodeNumber, Activity activity, LinearLayout progressBar,
                                 String lastUrlDownloads, String slugAnime, String nextEpisodeId, String wrong) {
        this.helper = helper;
        this.url = url;
        this.referer = referer;
        this.animeTitle = animeTitle;
        this.episodeNumber = episodeNumber;
        this.activity = activity;
        this.progressBar = progressBar;
        this.lastUrlDownloads = lastUrlDownloads;
        this.slugAnime = slugAnime;
        this.nextEpisodeId = nextEpisodeId;
        this.wrong = wrong;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        helper.playWithChosenOption(url, referer, animeTitle, episodeNumber, activity, progressBar,
                lastUrlDownloads, slugAnime, nextEpisodeId, wrong, dialog, which);
    }
}
