package app.core.shared.sync;

import android.content.Context;

import aplicaciones.paleta.legiondorama.controllers.LibraryManager;

import app.ads.AppPrefs;
import app.net.request.ApiRequestTask;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Uploads the whole local library (favourites, lists and seen episodes) to the user's account with
 * request 15, as LoginActivity does after linking. Only a logged-in user (first session entry not
 * "0") is synced; the reply needs no handling.
 */
public class AccountSync implements ApiRequestTask.RequestCallback {
    private Context context;

    public AccountSync(Context context) {
        this.context = context;
    }

    public void sync() {
        if (Integer.parseInt(new AppPrefs().getSessionInfo(context).get(0)) == 0)
            return;
        ArrayList<String> params = new ArrayList<>(Collections.singletonList(new LibraryManager(context).exportLibraryJson()));
        new ApiRequestTask(this, context, 80, 15, 0, params).execute();
    }

    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {
    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int requestId, int requestSubId) {
    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int attempts) {
    }

    @Override
    public void asyncRequestWithError(String message, int requestId, int requestSubId) {
    }
}
