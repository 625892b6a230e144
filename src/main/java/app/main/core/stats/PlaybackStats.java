package app.main.core.stats;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback statistics of the player screens, kept in their own preferences file: plays by player,
 * download-only openings, stops, and the failed loads that were retried (403 or 404 replies).
 */
public class PlaybackStats {
    private SharedPreferences stats;

    public PlaybackStats(Context context) {
        stats = context.getSharedPreferences("PlaybackStats", Context.MODE_PRIVATE);
    }

    private void count(String key) {
        stats.edit().putInt(key, stats.getInt(key, 0) + 1).apply();
    }

    public void open(String player) {
        count("plays");
        count("plays_" + player);
    }

    public void downloadOnly() {
        count("downloads");
    }

    public void stop() {
        count("stops");
    }

    public void retry() {
        count("retries");
    }
}
