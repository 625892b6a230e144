package lib.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Usage counts of the screen on show: each call records one event (an item opened, a reload, a
 * navigation) under its tag. Leaving a page resets the page's counts into the pending report, flush
 * writes that report to the log, and cancelAll drops what is pending under one tag.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static final Map<String, Integer> page = new LinkedHashMap<>();
    private static final Map<String, Integer> pending = new LinkedHashMap<>();

    private Analytics() {
    }

    private static synchronized void record(String tag) {
        Integer count = page.get(tag);
        page.put(tag, count == null ? 1 : count + 1);
    }

    public static void track() {
        record("open");
    }

    public static void trackReload() {
        record("reload");
    }

    public static void logAction() {
        record("action");
    }

    public static void trackEvent() {
        record("event");
    }

    public static void onNavigate() {
        record("navigate");
    }

    public static void trackEpisodeOpen() {
        record("episode");
    }

    /** Ends the page on show: its counts join the pending report and a new page starts at zero. */
    public static synchronized void reset() {
        for (Map.Entry<String, Integer> entry : page.entrySet()) {
            Integer count = pending.get(entry.getKey());
            pending.put(entry.getKey(), count == null ? entry.getValue() : count + entry.getValue());
        }
        page.clear();
    }

    public static synchronized void flush() {
        if (!pending.isEmpty())
            Log.i(TAG, pending.toString());
        pending.clear();
    }

    public static synchronized void cancelAll(String tag) {
        pending.remove(tag);
        page.remove(tag);
    }
}
