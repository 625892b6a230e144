/*
 * Sends real requests through ApiRequestTask to a local stub server, with this test as the
 * callback, and checks the replies, a signed-in session and which failures are retried. Each
 * callback appends to events in order. run starts one request and idles the main looper until the
 * last event is a reply or an error, so requests run one at a time. The hosts' success and failure
 * counters in AppPrefs are checked after each group.
 */
package app.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.ads.AppPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest implements ApiRequestTask.RequestCallback {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPrefs prefs = new AppPrefs();
    private final List<String> events = new ArrayList<>();
    private StubServer server;

    @Before
    public void pointAtServer() throws Exception {
        server = new StubServer().start(0);
        // Points requests at the stub server, with the same code both stored in MyPreference and
        // chosen as the user's code.
        context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE).edit()
                .putString("eip", server.url()).putString("cod", "stub").commit();
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_la_code", "stub").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void getSendsQueryPostSendsFormAndTheHeaderCarriesTheSession() throws Exception {
        // A directory GET with filters, to which the stub answers with one entry named Código
        // Hanok.
        JSONObject directory = run(10, 1, 0, "0", "24", "3", "Suspenso-39", "", "", "", "0", "", "", "");
        assertEquals(1, directory.getJSONArray("response").length());
        assertEquals("Código Hanok", directory.getJSONArray("response").getJSONObject(0).getString("nombre"));

        JSONObject signUp = run(7, 22, 1, "ana@example.org", "secreta", "", "normal");
        // Stores the token from the sign-up reply as the session, so the requests after it are
        // made as this user.
        prefs.saveSession(context, signUp.getJSONObject("response").getString("token_s"), "ana@example.org", 1);
        // The same address with another password is refused with success 0.
        assertEquals(0, run(7, 11, 1, "ana@example.org", "otra", "", "normal").getInt("success"));
        assertEquals(1, run(38, 3, 3, "3", "1", "1").getInt("success"));
        JSONObject library = run(8, 14, 0);
        assertEquals(3, library.getJSONObject("response").getJSONArray("favorites").getJSONObject(0).getInt("id"));
        // Each of the five replies counted as a success of host 0.
        assertEquals(5, prefs.getCounter(context, 0, true, 0));
    }

    @Test
    public void aFailureIsRetriedOnlyWhereItsRuleSays() throws Exception {
        // Request 9 (10 s) is retried: the caller hears of the retry once, then the error.
        run(10, 9, 0, "not-a-number");
        // A retried request reports started, then try again, then a single error, with no second
        // started.
        assertEquals(Arrays.asList("started", "try again", "error: Error - responseFromServerError"), events);
        // After this one request, the failure counters of categories 0 and 1 at index 0 each read
        // 1.
        assertEquals(1, prefs.getCounter(context, 0, false, 0));
        assertEquals(1, prefs.getCounter(context, 1, false, 0));

        // Request 6 (the player's links) is never retried.
        events.clear();
        run(170, 6, 2, "not-a-number");
        assertEquals(Arrays.asList("started", "error: Error - responseFromServerError"), events);
        assertEquals(2, prefs.getCounter(context, 0, false, 0));

        // Nor is POST 23, even on a 15 s timeout that other requests retry.
        events.clear();
        // With the server stopped, the POST fails with connectionError rather than with an HTTP
        // error.
        server.stop();
        run(15, 23, 23, "101", "1");
        assertEquals(Arrays.asList("started", "error: Error - connectionError"), events);
        server.start(0);
    }

    /** Runs one request and idles until its caller hears the result; returns the reply, if any. */
    private JSONObject run(int cod, int requestId, int subId, String... params) throws Exception {
        // The parameters are copied into a mutable list because the task takes an ArrayList.
        new ApiRequestTask(this, context, cod, requestId, subId, new ArrayList<>(Arrays.asList(params))).execute();
        long end = System.currentTimeMillis() + 30000;
        // Only an error or a JSON reply ends the wait. Started and try again do not, so a retried
        // request keeps the loop going.
        while (events.isEmpty() || !(events.get(events.size() - 1).startsWith("error") || events.get(events.size() - 1).startsWith("{"))) {
            assertTrue("no reply in time", System.currentTimeMillis() < end);
            // The results are posted to the main looper, so it must be idled before they reach the
            // callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        String last = events.get(events.size() - 1);
        // Returns null on error, so a caller that needs a reply fails when it reads the result.
        return last.startsWith("{") ? new JSONObject(last) : null;
    }

    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {
        events.add("started");
    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int requestId, int requestSubId) {
        events.add(response.toString());
    }

    @Override
    public void asyncRequestWithError(String error, int requestId, int requestSubId) {
        events.add("error: " + error);
    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int requestType) {
        events.add("try again");
    }
}
