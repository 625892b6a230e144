/*
 * Holds the arguments of one playback request for the player-choice dialog's button. On a click it
 * hands them, with the dialog and the pressed button, to VideoPlayerHelper.playWithChosenOption.
 */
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
    private final String url, userAgent, animeTitle, episodeNumber;
    private final Activity activity;
    /**
     * The dialog's options layout, passed to the helper unchanged.
     */
    private final LinearLayout optionsLayout;
    private final String source, animeId, nextEpisodeId, pageUrl;

    public PlayOnceClickListener(VideoPlayerHelper helper, String url, String userAgent, String animeTitle,
                                 String episodeNumber, Activity activity, LinearLayout optionsLayout,
                                 String source, String animeId, String nextEpisodeId, String pageUrl) {
        this.helper = helper;
        this.url = url;
        this.userAgent = userAgent;
        this.animeTitle = animeTitle;
        this.episodeNumber = episodeNumber;
        this.activity = activity;
        this.optionsLayout = optionsLayout;
        this.source = source;
        this.animeId = animeId;
        this.nextEpisodeId = nextEpisodeId;
        this.pageUrl = pageUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only forwards: every stored field goes through as given, and dialog and which come from
        // the click itself, so the helper knows which dialog and button it is serving.
        helper.playWithChosenOption(url, userAgent, animeTitle, episodeNumber, activity, optionsLayout,
                source, animeId, nextEpisodeId, pageUrl, dialog, which);
    }
}
