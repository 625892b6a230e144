/*
 * Runs one HTTP call in an AsyncTask and reports its start, result, errors and retries through
 * RequestCallback. doInBackground calls dispatchRequest, which picks a hostIndex from per-host
 * success and failure counters kept in AppPrefs (except for requestId 21). selectEndpoint then
 * sets url, tag, priority and payloadMode for the requestId, and the call goes out through
 * getRequest, postForm or postUpload. Listener errors may go to handleFailure, which picks a new
 * timeoutSeconds, advances attempt and calls dispatchRequest again. So attempt, hostIndex and
 * timeoutSeconds are state shared by every retry of the same task. onPreExecute and onPostExecute
 * switch a canFanImg flag in AppPrefs around the run.
 */
package app.net.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.ResponseParser;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import okhttp3.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one API call chosen by requestId and reports through RequestCallback. On failure it may
 * retry on another host index (hostIndex) with a different timeout (timeoutSeconds).
 */
public class ApiRequestTask extends AsyncTask<Void, Void, ArrayList<Object>> {

    /**
     * Only selectEndpoint writes this, and only with Priority.HIGH, so every request is sent at
     * HIGH priority.
     */
    private Priority priority = Priority.HIGH;
    /**
     * Built by selectEndpoint from cacheStore.resolveStreamUrl. A requestId with no case there
     * keeps its earlier value.
     */
    private String url = "";
    private String tag = "";
    /**
     * 1 sends through postForm, 3 through postUpload, and any other value through getRequest. It
     * is set by selectEndpoint and is never reset between retries.
     */
    private int payloadMode = 0;
    /**
     * Chosen by pickHost on the first attempt, rotated by updateRetryState and replaced by
     * forcedHostIndex when that is above 0. It keys the AppPrefs counters in updateCounters and is
     * the value reported to asyncRequestTryAgain.
     */
    private int hostIndex = 0;
    /**
     * True only when cache entry 2 is non-empty and AdManager reports a valid license. It makes
     * selectEndpoint pass urlId 2 instead of 0.
     */
    private boolean authenticated = false;

    private RequestCallback callback;
    private WeakReference<Context> contextRef;
    private ArrayList<String> params;
    private int requestId;
    private int requestSubId;
    private int timeoutSeconds;
    private AdManager userInfo;
    private ResponseParser appInfo;
    /**
     * Starts at 1 and rises by one in updateCounters(false) and on odd attempts in handleFailure.
     * updateRetryState and handleFailure branch on its value, and 7 stops further retries in the
     * error listeners.
     */
    private int attempt = 1;
    /**
     * 0 means no override. init sets it to 3 for requestId 21, and selectEndpoint then writes it
     * over hostIndex on every dispatch.
     */
    private int forcedHostIndex = 0;
    private AppPrefs cacheStore;


    /**
     * asyncRequestStarted comes from onPreExecute, completed and error come from the network
     * listeners, and tryAgain is sent before a retry made on an odd attempt.
     */
    public interface RequestCallback {
        void asyncRequestStarted(int requestId, int requestSubId);

        void asyncRequestCompleted(JSONObject response, int requestId, int requestSubId);

        void asyncRequestWithError(String error, int requestId, int requestSubId);

        void asyncRequestTryAgain(int requestId, int requestSubId, int hostIndex);
    }

    /**
     * Defaults are requestId 0, subId 0 and null params. Any requestId whose branch reads params
     * needs a list of the right size instead.
     */
    public ApiRequestTask(RequestCallback callback, Context context, int timeout) {
        init(callback, context, timeout, 0, 0, null);
    }

    public ApiRequestTask(RequestCallback callback, Context context, int timeout, int requestId) {
        init(callback, context, timeout, requestId, 0, null);
    }

    public ApiRequestTask(RequestCallback callback, Context context, int timeout, int requestId, int subId) {
        init(callback, context, timeout, requestId, subId, null);
    }

    public ApiRequestTask(RequestCallback callback, Context context, int timeout, int requestId, int subId, ArrayList<String> params) {
        init(callback, context, timeout, requestId, subId, params);
    }

    /****************
     * HELPER METHODS
     ****************/

    private void init(RequestCallback callback, Context context, int timeout, int requestId, int subId, ArrayList<String> params) {
        // The context is only weakly held, so each later contextRef.get() may return null once the
        // context is gone.
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        // timeoutSeconds is both the client timeout and a retry marker, so timeout 5 runs as a
        // 10-second request that can still be retried.
        this.timeoutSeconds = timeout == 5 ? 10 : timeout;

        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        this.params = params;
        this.requestId = requestId;
        this.requestSubId = subId;
        this.cacheStore = new AppPrefs();
        // Built with the context as it is at construction time. Its license check feeds both
        // authenticated and the "orp" field in buildJsonPayload.
        this.userInfo = new AdManager(contextRef.get());

        // Both checks must pass. An empty cache value skips the license call entirely.
        if (!TextUtils.isEmpty(this.cacheStore.getCacheValue(this.contextRef.get(), 2)))
            if (this.userInfo.hasValidLicense())
                this.authenticated = true;

        this.appInfo = new ResponseParser(contextRef.get());

        // Runs in the constructor, so on the thread that creates the task, before execute is
        // called.
        initSecurityProvider();

        // Request 21 is pinned to host 3. Elsewhere it skips updateRetryState and every counter
        // update.
        if (this.requestId == 21)
            this.forcedHostIndex = 3;
    }

    // Actualizar estado inicial de peticiones
    @Override
    public void onPreExecute() {
        // AsyncTask runs onPreExecute on the main thread, so callers get asyncRequestStarted there
        // before any network work.
        callback.asyncRequestStarted(requestId, requestSubId);
        // For every request except 1, canFanImg stays false until onPostExecute sets it back to
        // true.
        if (requestId != 1)
            cacheStore.setCanFanImg(contextRef.get(), false);
    }

    /**
     * The counter read with true is the one updateCounters raises on success, and the one read
     * with false is raised on failure. The result depends on the host id and both counters.
     */
    private boolean isHostAvailable(int id) {

        int blockId = 0;
        int attemptCount = cacheStore.getCounter(contextRef.get(), id, true, blockId);
        int failureCount = cacheStore.getCounter(contextRef.get(), id, false, blockId);
        // The first clause implies the second, so this is simply failureCount < 20. For example,
        // 19 failures gives true and 20 gives false.
        boolean res = (attemptCount >= 20 && failureCount < 20) || (failureCount < 20);

        // Condicional para dar acceso a servidores
        if (attemptCount >= 5 && id == 1) {
            cacheStore.incrementCounter(contextRef.get(), 0, false, 0, 0);
            res = false;
        }
        if (attemptCount >= 3 && id == 2) {
            cacheStore.incrementCounter(contextRef.get(), 0, false, 0, 0);
            res = false;
        }

        return res;
    }

    /**
     * Order matters here. updateRetryState sets hostIndex first, then selectEndpoint may overwrite
     * it with forcedHostIndex, and only then is the request method chosen from the payloadMode
     * that selectEndpoint just set.
     */
    private void dispatchRequest() {

        // Establecer estado de conexion
        if (requestId != 21)
            updateRetryState();

        // Seleccionar peticion
        selectEndpoint(requestId, params);

        // Mandar peticion por el metodo correspondiente
        if (this.payloadMode == 1) {
            postForm(params);
        } else if (this.payloadMode == 3) {
            postUpload(params);
        } else {
            getRequest(params);
        }
    }

    /**
     * Both counters are read before any write, so the checks against 20 see the values from before
     * this call.
     */
    private void updateCounters(boolean success) {
        int attemptCount = cacheStore.getCounter(contextRef.get(), hostIndex, true, 0);
        int failureCount = cacheStore.getCounter(contextRef.get(), hostIndex, false, 0);
        if (success) {
            // When the success counter is exactly 20 on a success, the failure counter is written
            // with 0 before the success counter is advanced from its old value.
            if (attemptCount == 20)
                cacheStore.incrementCounter(contextRef.get(), hostIndex, false, 0, 0);
            cacheStore.incrementCounter(contextRef.get(), hostIndex, true, 0, attemptCount);
        } else {
            // Every recorded failure also advances attempt. That is how the even-attempt path in
            // handleFailure moves to the next step.
            attempt++;
            // This mirrors the success case: reaching 20 failures writes the success counter with
            // 0.
            if (failureCount == 20)
                cacheStore.incrementCounter(contextRef.get(), hostIndex, true, 0, 0);
            cacheStore.incrementCounter(contextRef.get(), hostIndex, false, 0, failureCount);
        }
    }

    /**
     * Attempt 1 picks a host from the counters. Attempts 3 and 7 rotate 1→2, 0→1 and anything else
     * →0. Attempts 5 and 6 send host 1 to 0 and any other host to 1. Attempts 2 and 4 keep the
     * current host; for example, attempt 3 on host 1 moves to host 2.
     */
    private void updateRetryState() {
        if (this.attempt == 1 && requestId != 21) {
            this.hostIndex = pickHost();
        } else {
            if (this.attempt == 3 || this.attempt == 5 || this.attempt == 6 || this.attempt == 7) {
                if (this.attempt == 5 || this.attempt == 6) {
                    if (this.hostIndex == 1) {
                        this.hostIndex = 0;
                    } else {
                        this.hostIndex = 1;
                    }
                } else if (this.hostIndex == 1) {
                    this.hostIndex = 2;
                } else if (this.hostIndex == 0) {
                    this.hostIndex = 1;
                } else {
                    this.hostIndex = 0;
                }
            }
        }
    }

    /**
     * A true result from isHostAvailable keeps that host. Host 0 is used while isHostAvailable(0) holds.
     * Otherwise host 1 or host 2 is used in that order, and 0 remains the fallback when neither
     * matches. Each isHostAvailable call rereads the counters and may write host 0's counter.
     */
    private int pickHost() {
        // Stays 0 when host 0 fails its check and neither host 1 nor host 2 passes.
        int preferredHost = 0;

        if (!isHostAvailable(0)) {
            if (isHostAvailable(1)) {
                preferredHost = 1;
            } else if (!isHostAvailable(0) && isHostAvailable(2)) {
                preferredHost = 2;
            }
        }

        return preferredHost;
    }

    private void selectEndpoint(int requestId, ArrayList<String> params) {

        // Estado forzado general
        if (this.forcedHostIndex > 0)
            this.hostIndex = this.forcedHostIndex;

        // Every endpoint below is resolved with this urlId, so authentication changes the base
        // used for all requests.
        int urlId = this.authenticated ? 2 : 0;

        // Request ids with no case here keep their earlier url, tag, priority and payloadMode.
        switch (requestId) {
            case 0:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/recents", urlId);
                this.tag = "recents";
                this.priority = Priority.HIGH;
                break;
            case 1:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/directories", urlId);
                this.tag = "directories";
                break;
            case 2:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/emissions", urlId);
                this.tag = "emissions";
                break;
            case 3:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/my_anime", urlId);
                this.tag = "my_anime";
                this.priority = Priority.HIGH;
                this.payloadMode = 1;
                break;
            case 4:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/notifications_device", urlId);
                this.tag = "notifications";
                this.payloadMode = 1;
                break;
            case 5:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/recents", urlId);
                this.tag = "recents";
                this.priority = Priority.HIGH;
                this.payloadMode = 1;
                break;
            case 6:
                // Requests 6, 7 and 9 read params.get(0), so params must be non-null with at least
                // one element.
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/episode_links/" + params.get(0) + "/7/0", urlId);
                this.tag = "player";
                this.priority = Priority.HIGH;
                break;
            case 7:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/episode_links_fast/" + params.get(0) + "/7/0", urlId);
                this.tag = "player_fast";
                this.priority = Priority.HIGH;
                break;
            case 8:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/recent_updates", urlId);
                this.tag = "splash";
                this.priority = Priority.HIGH;
                break;
            case 9:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/episodes/" + params.get(0), urlId);
                this.tag = "episodes";
                this.priority = Priority.HIGH;
                break;
            case 10:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/suggestions", urlId);
                this.tag = "suggestions";
                this.priority = Priority.HIGH;
                this.payloadMode = 1;
                break;
            case 11:
                // Exactly 6 params selects "v1/login" and any other size selects "v2"; for
                // example, 4 params gives "v2/login". postForm uses the same size test to decide
                // whether to send name and full_name.
                String version = params.size() == 6 ? "1" : "2";
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v" + version + "/login", urlId);
                this.tag = "login";
                this.priority = Priority.HIGH;
                this.payloadMode = 1;
                break;
            case 12:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/my_episode", urlId);
                this.tag = "my_episode";
                this.payloadMode = 1;
                break;
            case 13:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/my_full_episode", urlId);
                this.tag = "my_full_episode";
                this.payloadMode = 1;
                break;
            case 14:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/my_anime_data", urlId);
                this.tag = "my_anime_data";
                break;
            case 15:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/my_sync", urlId);
                this.tag = "my_sync";
                this.payloadMode = 1;
                break;
            case 16:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/password/recovery", urlId);
                this.tag = "my_recovery";
                this.payloadMode = 1;
                break;
            case 17:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/password/change", urlId);
                this.tag = "my_recovery";
                this.payloadMode = 1;
                break;
            case 18:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/my_episode_data", urlId);
                this.tag = "my_episode_data";
                break;
            case 19:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/d1r3ct0r135/2", urlId);
                this.tag = "directories";
                break;
            case 20:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/rating", urlId);
                this.tag = "directories";
                this.payloadMode = 1;
                break;
            case 22:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v2/sign_up", urlId);
                this.tag = "signUp";
                this.priority = Priority.HIGH;
                this.payloadMode = 1;
                break;
            case 23:
                this.url = cacheStore.resolveStreamUrl(contextRef.get(), "v1/reevaluate_provider", urlId);
                this.tag = "signUp";
                this.priority = Priority.HIGH;
                this.payloadMode = 1;
                break;
        }
    }

    private void getRequest(ArrayList<String> params) {

        ANRequest.GetRequestBuilder builder = new ANRequest.GetRequestBuilder<>(url);
        // A timeout of 0 or less leaves the library's default client in place.
        if (this.timeoutSeconds > 0)
            builder.setOkHttpClient(buildClient(this.timeoutSeconds));
        // The user agent is the client tag, whose trailing space separates it from the URL-encoded
        // label.
        builder.setUserAgent(getClientTag() + encodeLabel());
        // The header named "json" carries the Gson-encoded map from buildJsonPayload on every GET.
        builder.addHeaders("json", buildJsonPayload());
        switch (this.requestId) {
            // Request 1 needs at least 11 params, read in this fixed order from index 0 to 10.
            case 1:
                builder.addQueryParameter("page", params.get(0));
                builder.addQueryParameter("limit", params.get(1));
                builder.addQueryParameter("orderBy", params.get(2));
                builder.addQueryParameter("genre", params.get(3));
                builder.addQueryParameter("year", params.get(4));
                builder.addQueryParameter("type", params.get(5));
                builder.addQueryParameter("status", params.get(6));
                builder.addQueryParameter("letter", params.get(7));
                builder.addQueryParameter("search", params.get(8));
                builder.addQueryParameter("season", params.get(9));
                builder.addQueryParameter("not_genre", params.get(10));
                break;
            case 2:
                builder.addQueryParameter("search", params.get(0));
                break;
        }
        builder.setTag(tag);
        builder.setPriority(priority);
        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A response counts as a success for hostIndex, except on request 21, which never
                // touches the counters.
                if (requestId != 21)
                    updateCounters(true);
                callback.asyncRequestCompleted(response, requestId, requestSubId);
            }

            @Override
            public void onError(ANError error) {

                // Requests 6 and 7, attempt 7, or a timeout that is not 10, 15 or 65 end here
                // without a retry. Example: timeout 5 runs as 10, fails, moves to 15 and retries,
                // fails, moves to 120 and retries. The third failure at 120 matches none of those
                // values and is reported as an error.
                if (requestId == 6 || requestId == 7 || attempt == 7 || (timeoutSeconds != 15 && timeoutSeconds != 65 && timeoutSeconds != 10)) {
                    if (requestId != 21)
                        updateCounters(false);

                    String s = "Error ";
                    if (error.getErrorCode() != 0)
                        s += "#" + error.getErrorCode() + " - " + error.getErrorDetail();
                    else
                        s += "- " + error.getErrorDetail();
                    boolean badGateway = s.contains("502");

                    // The caller gets only the error detail, not the error code.
                    callback.asyncRequestWithError("Error - " + error.getErrorDetail(), requestId, requestSubId);

                } else {
                    // handleFailure changes the timeout and dispatches again on this same task, so
                    // its state carries over to the retry.
                    handleFailure();
                }
            }
        });
    }

    private void postForm(ArrayList<String> params) {
        ANRequest.PostRequestBuilder builder = new ANRequest.PostRequestBuilder<>(url);
        if (timeoutSeconds > 0)
            builder.setOkHttpClient(buildClient(timeoutSeconds));
        builder.setUserAgent(getClientTag() + encodeLabel());
        builder.addHeaders("json", buildJsonPayload());
        if (requestId == 3) {
            builder.addBodyParameter("anime_id", params.get(0));
            builder.addBodyParameter("status", params.get(1));
            builder.addBodyParameter("kind", params.get(2));
        } else if (requestId == 4) {
            builder.addBodyParameter("anime_id", params.get(0));
            builder.addBodyParameter("notify", params.get(1));
        } else if (requestId == 5) {
            builder.addBodyParameter("anime_ids", params.get(0));
        } else if (requestId == 10) {
            builder.addBodyParameter("email", params.get(0));
            builder.addBodyParameter("comment", params.get(1));
            builder.addBodyParameter("country", params.get(2));
            builder.addBodyParameter("other", params.get(3));
            // The form adds a version report from ResponseParser to the user's four fields.
            builder.addBodyParameter("version_report", appInfo.getVersionReport());
        } else if (requestId == 11 || requestId == 22) {
            builder.addBodyParameter("email", params.get(0));
            builder.addBodyParameter("password", params.get(1));
            // For requests 11 and 22 with fewer than 6 params, an empty token is replaced with a
            // fixed default. The value is written back into the caller's list, so retries and the
            // caller see it too.
            if (TextUtils.isEmpty(params.get(2)) && params.size() != 6)
                params.set(2, "YOUR_DEFAULT_TOKEN");
            builder.addBodyParameter("token", params.get(2));
            builder.addBodyParameter("provider_id", params.get(3));
            // Six params means the extended form, which also sends name and full_name from indexes
            // 4 and 5.
            if (params.size() == 6) {
                builder.addBodyParameter("name", params.get(4));
                builder.addBodyParameter("full_name", params.get(5));
            }
        } else if (requestId == 12) {
            builder.addBodyParameter("episode_id", params.get(0));
            builder.addBodyParameter("status", params.get(1));
        } else if (requestId == 13) {
            builder.addBodyParameter("anime_id", params.get(0));
        } else if (requestId == 15) {
            builder.addBodyParameter("json_sync", params.get(0));
        } else if (requestId == 16) {
            builder.addBodyParameter("email", params.get(0));
        } else if (requestId == 17) {
            builder.addBodyParameter("email", params.get(0));
            builder.addBodyParameter("password", params.get(1));
            builder.addBodyParameter("token", params.get(2));
        } else if (requestId == 20) {
            builder.addBodyParameter("anime_id", params.get(0));
            builder.addBodyParameter("score", params.get(1));
        } else if (requestId == 21) {
            builder.addBodyParameter("user_email", params.get(0));
        } else if (requestId == 23) {
            builder.addBodyParameter("episode_id", params.get(0));
            builder.addBodyParameter("anime_id", params.get(1));
        }
        builder.setTag(tag);
        builder.setPriority(priority);
        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (requestId != 21)
                    updateCounters(true);
                callback.asyncRequestCompleted(response, requestId, requestSubId);
            }

            @Override
            public void onError(ANError error) {
                // This is the same retry test as the GET path with the branches swapped. Here
                // request 23 never retries, while 6 and 7 are not excluded.
                if (attempt != 7 && requestId != 23 && (timeoutSeconds == 15 || timeoutSeconds == 65 || timeoutSeconds == 10)) {

                    handleFailure();

                } else {
                    if (requestId != 21)
                        updateCounters(false);

                    String s = "Error ";
                    if (error.getErrorCode() != 0)
                        s += "#" + error.getErrorCode() + " - " + error.getErrorDetail();
                    else
                        s += "- " + error.getErrorDetail();
                    boolean badGateway = s.contains("502");

                    // As with GET, only the error detail reaches the caller.
                    callback.asyncRequestWithError("Error - " + error.getErrorDetail(), requestId, requestSubId);
                }
            }
        });
    }

    /**
     * Sends a GET and reports a fixed success object or a short error code. It never updates the
     * counters and never goes through handleFailure.
     */
    private void postUpload(ArrayList<String> params) {

        ANRequest.GetRequestBuilder builder = new ANRequest.GetRequestBuilder<>(url);

        if (timeoutSeconds > 0)
            builder.setOkHttpClient(buildClient(timeoutSeconds));

        // This 3-second client is set after the one built from timeoutSeconds.
        builder.setOkHttpClient(buildClient(3));

        builder.setTag(tag);
        builder.setPriority(priority);

        ANRequest request = builder.build();

        // A received bitmap is reported as {"success":"1","response":"ok"}. An error is reported
        // as "403" for that HTTP code and "normal" for anything else.
        request.getAsBitmap(new BitmapRequestListener() {
            @Override
            public void onResponse(Bitmap response) {
                JSONObject result = null;
                try {
                    // The literal is fixed JSON, and the catch exists only because the JSONObject
                    // constructor declares JSONException.
                    result = new JSONObject("{\"success\":\"1\",\"response\":\"ok\"}");
                } catch (JSONException ignored) {
                }
                callback.asyncRequestCompleted(result, requestId, requestSubId);
            }

            @Override
            public void onError(ANError anError) {
                String errorCode = anError.getErrorCode() == 403 ? "403" : "normal";
                callback.asyncRequestWithError(errorCode, requestId, requestSubId);

            }
        });
        // The string listener reports in the same way: the same fixed success object and the same
        // "403" or "normal" error code.
        request.getAsString(new StringRequestListener() {
            @Override
            public void onResponse(String response) {
                JSONObject result = null;
                try {
                    result = new JSONObject("{\"success\":\"1\",\"response\":\"ok\"}");
                } catch (JSONException ignored) {
                }
                callback.asyncRequestCompleted(result, requestId, requestSubId);
            }

            @Override
            public void onError(ANError anError) {
                String errorCode = anError.getErrorCode() == 403 ? "403" : "normal";
                callback.asyncRequestWithError(errorCode, requestId, requestSubId);

            }
        });
    }

    /**
     * Builds the map that getRequest and postForm send in the "json" header.
     */
    private String buildJsonPayload() {

        Gson gson = new Gson();
        Map<String, Object> jsonParams = new HashMap<>();

        // "token" holds the default locale's language code, such as "es" or "en".
        jsonParams.put("token", Locale.getDefault().getLanguage()); // Get language

        // getSessionInfo must return at least two entries, because index 1 is read as the session
        // token.
        ArrayList<String> sessionPreferences = cacheStore.getSessionInfo(this.contextRef.get());
        // Session Token
        if (!TextUtils.isEmpty(sessionPreferences.get(1)))
            jsonParams.put("token_session", sessionPreferences.get(1));
        // fnews is added only when the flag is exactly "1". An empty flag or any other value
        // leaves the key out.
        String flag = cacheStore.getFlag(this.contextRef.get());
        if (!TextUtils.isEmpty(flag))
            if (flag.equals("1"))
                jsonParams.put("fnews", flag);
        // Validacion de orp
        jsonParams.put("orp", userInfo.hasValidLicense());

        // putAll runs last, so a device parameter with the same key replaces any value set above.
        jsonParams.putAll(appInfo.getDeviceParams());

        return gson.toJson(jsonParams);
    }

    /*******************
     * Helper Functions
     ******************/

    private OkHttpClient buildClient(int timeout) {

        // The same limit applies separately to connecting, reading and writing. With 15, each
        // phase may take up to 15 seconds, so one request can run longer than 15 seconds in total.
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        clientBuilder.connectTimeout(timeout, TimeUnit.SECONDS);
        clientBuilder.readTimeout(timeout, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(timeout, TimeUnit.SECONDS);

        return clientBuilder.build();
    }

    private String getClientTag() {
        return "android YOUR_CLIENT_KEY ";
    }

    /**
     * URL-encodes a fixed label as UTF-8 so it can sit in the user-agent header. If the encoding
     * is rejected, an empty string is returned.
     */
    private String encodeLabel() {
        String encodedRequestKey = "本物";
        try {
            encodedRequestKey = URLEncoder.encode(encodedRequestKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedRequestKey = "";
        }
        return encodedRequestKey;
    }

    private void initSecurityProvider() {
        // Only devices below Lollipop ask Play Services' ProviderInstaller to update the security
        // provider, without blocking the caller.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeededAsync(contextRef.get(), new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {
                    }

                    @Override
                    public void onProviderInstallFailed(int i, Intent intent) {
                        // When the async install fails, it retries synchronously. A repairable
                        // Play Services problem shows a long toast asking the user to install or
                        // update Play Services and restart the device.
                        try {
                            ProviderInstaller.installIfNeeded(contextRef.get());
                        } catch (GooglePlayServicesRepairableException e) {
                            GoogleApiAvailability.getInstance();
                            Toast.makeText(contextRef.get(), "Favor de instalar o re-actualizar app Google Play Services y reiniciar el dispositivo, pues está app depende de dichos servicios", Toast.LENGTH_LONG).show();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                // Any exception from starting the install is only printed, so the task goes on
                // with the existing provider.
                ex.printStackTrace();
            }
        }
    }

    /**
     * The third callback argument is the host index chosen for the retry, not the timeout.
     */
    private void runWithRetry(boolean tryAgain) {
        if (tryAgain)
            callback.asyncRequestTryAgain(requestId, requestSubId, hostIndex);

        // Exceptions thrown while building a retry, such as a short params list, are reported as
        // an error. The first dispatch from doInBackground has no such wrapper.
        try {
            dispatchRequest();
        } catch(Exception ex) {
            callback.asyncRequestWithError("Error - " + ex.toString(), requestId, requestSubId);
        }
    }

    private void handleFailure() {

        // Cuando falla preferenciales
        switch (attempt) {

            // Each attempt has its own timeout: 1→15, 2→120, 3→15, 4 and 5→15 on host 2 or 65
            // elsewhere, 6→10. Any other attempt keeps the current timeout.
            case 1:
                timeoutSeconds = 15;
                break;
            case 2:
                timeoutSeconds = 120;
                break;
            case 3:
                timeoutSeconds = 15;
                break;
            case 4:
            case 5:
                timeoutSeconds = (hostIndex == 2) ? 15 : 65;
                break;
            case 6:
                timeoutSeconds = 10;
                break;
        }

        // Even attempts record a failure, which also advances attempt, and retry without
        // notifying. Odd attempts advance attempt and send asyncRequestTryAgain first. Either way
        // attempt grows by exactly one per call.
        if (attempt % 2 == 0) {
            if (requestId != 21)
                updateCounters(false);
            runWithRetry(false);
        } else {
            if (attempt % 2 != 0) { // notify the callback and retry
                attempt++;
                runWithRetry(true);
            }
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Object> result) {
        // doInBackground returns once the request is queued, so this can run before the listeners
        // report a response.
        cacheStore.setCanFanImg(contextRef.get(), true);
    }

    @Override
    protected ArrayList<Object> doInBackground(Void... params) {
        // Starts the first dispatch with attempt 1. Results come back through the listeners, and
        // the returned null is never used.
        dispatchRequest();
        return null;
    }

}
