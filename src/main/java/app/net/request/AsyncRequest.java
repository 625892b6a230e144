package app.net.request;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Locale;

import aplicaciones.paleta.legiondorama.models.AnimeSuggestion;
import aplicaciones.paleta.legiondorama.models.RecentEpisode;
import app.ads.AppPrefs;
import app.ads.ResponseParser;

/**
 * Rebuilds a list from the reply a screen stored last, in the background: kind 1 the recent
 * episodes (RecentEpisode), kind 2 the airing schedule (AnimeSuggestion), kept to the names that hold
 * the query when one is given. The listener hears back on the main thread with kind, mode and
 * origin as they were passed in; an unreadable or missing reply gives an empty list.
 */
public class AsyncRequest extends AsyncTask<Void, Void, ArrayList<Object>> {

    public interface AsyncRequestListener {
        void onLoadingStarted();

        void showResults(ArrayList<Object> data, int kind, int mode, int origin);
    }

    private final AsyncRequestListener listener;
    private final Context context;
    private final int kind;
    private final int mode;
    private final int origin;
    private final String query;

    public AsyncRequest(AsyncRequestListener listener, Context context, int kind, int mode, int origin) {
        this(listener, context, kind, mode, origin, "");
    }

    public AsyncRequest(AsyncRequestListener listener, Context context, int kind, int mode, int origin, String query) {
        this.listener = listener;
        this.context = context.getApplicationContext();
        this.kind = kind;
        this.mode = mode;
        this.origin = origin;
        this.query = query;
    }

    @Override
    protected void onPreExecute() {
        listener.onLoadingStarted();
    }

    @Override
    protected ArrayList<Object> doInBackground(Void... voids) {
        AppPrefs prefs = new AppPrefs();
        String stored = kind == 1 ? prefs.getLastRecent(context) : prefs.getLastEmission(context);
        ArrayList<Object> items = new ArrayList<>();
        ArrayList<Object> reply = new ResponseParser(context).parse(stored, 1, "");
        if (!(Boolean) reply.get(0)) {
            return items;
        }
        JSONArray entries = (JSONArray) reply.get(1);
        Gson gson = new Gson();
        String wanted = TextUtils.isEmpty(query) ? "" : query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < entries.length() && !isCancelled(); i++) {
            String entry = String.valueOf(entries.opt(i));
            if (kind == 1) {
                items.add(gson.fromJson(entry, RecentEpisode.class));
            } else {
                AnimeSuggestion program = gson.fromJson(entry, AnimeSuggestion.class);
                String name = program.getNombre() == null ? "" : program.getNombre().toLowerCase(Locale.ROOT);
                if (name.contains(wanted)) {
                    items.add(program);
                }
            }
        }
        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<Object> items) {
        listener.showResults(items, kind, mode, origin);
    }
}
