/*
 * Fetches the series title list once per service run when started, stores two comma-joined strings
 * from a successful reply in AppPrefs, and stops itself after either a reply or an error.
 */
package aplicaciones.paleta.legiondorama.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.ads.AppPrefs;
import app.ads.ResponseParser;
import app.net.request.ApiRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refreshes the series titles that search suggests (request 19, the directory's title list): the
 * "id--title" entries of the random suggestions and the plain titles of the autocomplete. Started by
 * the splash screen; stops when the reply or the error arrives.
 */
public class AutoCompleteService extends Service implements ApiRequestTask.RequestCallback {

    private ApiRequestTask titlesRequest;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands while the request is pending reuse it, so only one fetch runs
        // per service instance.
        if (titlesRequest == null) {
            titlesRequest = new ApiRequestTask(this, this, 10, 19);
            titlesRequest.execute();
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int requestId, int requestSubId) {
        ArrayList<?> result = new ResponseParser(this).parse(String.valueOf(response), 1, "");
        // With mode 1 an empty or missing array counts as a failure, so the saved strings stay as
        // they were and only stopSelf runs.
        if ((Boolean) result.get(0)) {
            JSONArray series = (JSONArray) result.get(1);
            StringBuilder entries = new StringBuilder();
            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < series.length(); i++) {
                JSONObject item = series.optJSONObject(i);
                // No comma before the first entry: items {id 5, nombre "A"} and {id 7, nombre "B"}
                // give "5--A,7--B" and "A,B".
                String separator = i > 0 ? "," : "";
                entries.append(separator).append(item.optString("id")).append("--").append(item.optString("nombre"));
                titles.append(separator).append(item.optString("nombre"));
            }
            AppPrefs preferences = new AppPrefs();
            preferences.setRecommendedText(this, entries.toString());
            preferences.setSavedTitles(this, titles.toString());
        }
        // Runs on every reply, successful or not, so the service never outlives its single
        // request.
        stopSelf();
    }

    @Override
    public void asyncRequestWithError(String error, int requestId, int requestSubId) {
        stopSelf();
    }

    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {
    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int requestType) {
    }
}
