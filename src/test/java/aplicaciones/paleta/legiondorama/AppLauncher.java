package aplicaciones.paleta.legiondorama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ads.AppPrefs;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The app's start on this machine, with Robolectric as the host: starts the stub server, points the
 * app at it, does the host's part (the manifest's content providers), opens the launcher activity
 * and idles until the main screen shows the server's recent episodes; prints what it shows and
 * saves target/screen.png. Run as the README says: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start(0);
        try {
            Activity main = launch(server);
            // The covers come after the list: wait for the first card to show the server's (solid #3f51b5).
            idleUntil(() -> ((ImageView) main.findViewById(R.id.iv_thumb)).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_thumb)).getDrawable()).getBitmap().getPixel(0, 0) == 0xff3f51b5 ? main : null);
            View screen = main.getWindow().getDecorView();
            Set<String> texts = new LinkedHashSet<>();
            collectTexts(screen, texts);
            System.out.println("The app shows " + main.getClass().getSimpleName() + ": " + String.join(" | ", texts));
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }

    /** Points the app at the server, creates the providers, and returns the main screen once it lists episodes. */
    static Activity launch(StubServer server) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String code = "stub-server";
        context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE).edit()
                .putString("eip", server.url()).putString("cod", code).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_la_code", code).commit();
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The window gets focus once shown, as on a device; the splash animates from then.
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().windowFocusChanged(true).get();
        Intent next = idleUntil(() -> shadowOf(splash).getNextStartedActivity());
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        idleUntil(() -> listedItems(main.getWindow().getDecorView()) > 0 ? main : null);
        return main;
    }

    /**
     * Signs an account up on the server and keeps its session as LoginActivity's form does (login
     * kind 1), for the jobs that need a logged-in user.
     */
    static void logIn(StubServer server, String email) throws Exception {
        JSONObject reply = ask(server, "v2/sign_up", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=secreto1&provider_id=normal");
        new AppPrefs().saveSession(RuntimeEnvironment.getApplication(),
                reply.getJSONObject("response").getString("token_s"), email, 1);
    }

    /** The server's reply to a request made with the app's stored session, a POST when a form is given. */
    static JSONObject ask(StubServer server, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestProperty("json", new JSONObject().put("token_session",
                new AppPrefs().getSessionInfo(RuntimeEnvironment.getApplication()).get(1)).toString());
        if (form != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** Idles the main looper, letting network replies arrive, until the condition gives a value (60 s at most). */
    static <T> T idleUntil(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        T value;
        while ((value = condition.get()) == null) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the app did not reach the expected state");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return value;
    }

    static int listedItems(View view) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getAdapter() != null)
            return ((RecyclerView) view).getAdapter().getItemCount();
        int count = 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                count += listedItems(((ViewGroup) view).getChildAt(i));
        return count;
    }

    static void collectTexts(View view, Set<String> texts) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
