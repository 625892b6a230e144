package app.ads;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import aplicaciones.paleta.legiondorama.R;

/**
 * General helper the screens build with a Context: it reads the server's reply envelope, styles
 * bars, converts images and counts, and keeps the player screens' mode and double-tap state.
 */
public class ResponseParser {
    private final Context context;

    public ResponseParser(Context context) {
        this.context = context;
    }

    /**
     * Reads the envelope {"success": 1, "response": payload} that JsonResponse builds. The result
     * is [Boolean ok, payload or message]. With mode 0 the payload is the text of "response"; with
     * mode 1 it is the "response" JSONArray, and an empty array counts as a failure. On failure
     * element 1 is the server's text message, or emptyMessage when the reply has none.
     */
    public ArrayList<Object> parse(String json, int mode, String emptyMessage) {
        boolean ok = false;
        Object payload = emptyMessage;
        try {
            JSONObject reply = new JSONObject(json);
            String success = reply.optString("success");
            Object response = reply.opt("response");
            if (success.equals("1") || success.equals("true")) {
                if (mode == 1) {
                    if (response instanceof JSONArray && ((JSONArray) response).length() > 0) {
                        ok = true;
                        payload = response;
                    }
                } else if (response != null && response != JSONObject.NULL
                        && !TextUtils.isEmpty(String.valueOf(response))) {
                    ok = true;
                    payload = String.valueOf(response);
                }
            } else if (response instanceof String && !TextUtils.isEmpty((String) response)) {
                payload = response;
            }
        } catch (JSONException ignored) {
        }
        ArrayList<Object> result = new ArrayList<>();
        result.add(ok);
        result.add(payload);
        return result;
    }

    /** The top-level value under key as text, or "" when the reply or the key is missing. */
    public String extractField(String json, String key) {
        try {
            Object value = new JSONObject(json).opt(key);
            return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
        } catch (JSONException e) {
            return "";
        }
    }

    /** App version and device, sent with a suggestion. */
    public String getVersionReport() {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version + " - Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ") - "
                + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The device fields SplashActivity saved, for the header of every request. */
    public Map<String, Object> getDeviceParams() {
        String[] names = {"manufacturer", "marketname", "model", "codename", "devicename"};
        String[] values = new AppPrefs().getDeviceInfo(context);
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            params.put(names[i], values[i]);
        }
        return params;
    }

    /** True while the system's data saver restricts this app's background data. */
    public boolean isRestricted() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && manager != null
                && manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /**
     * Theme colours on a toolbar: the primary colour as a ColorDrawable background (MainActivity
     * reads it back) and the second theme colour for the title. section names the calling screen
     * (-1 main, 7 chat, 14 manga); every screen takes the same colours.
     */
    public void styleToolbar(Toolbar toolbar, int section) {
        AppPrefs prefs = new AppPrefs(context);
        toolbar.setBackgroundColor(prefs.getThemeColor(0));
        toolbar.setTitleTextColor(prefs.getThemeColor(1));
    }

    /** The primary theme colour on the action bar, and a darker shade on the status bar. */
    public void styleActionBar(Activity activity, ActionBar actionBar) {
        int primary = new AppPrefs(context).getThemeColor(0);
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(primary));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float[] hsv = new float[3];
            Color.colorToHSV(primary, hsv);
            hsv[2] *= 0.8f;
            activity.getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        }
    }

    public int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The drawable's own bitmap, or the drawable drawn at its size; null for no drawable. */
    public Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** A view count in short form: "950", "1.5K", "2M". Text that is no number stays as it is. */
    public String formatCount(String count) {
        long value;
        try {
            value = Long.parseLong(count.trim());
        } catch (Exception e) {
            return count;
        }
        if (Math.abs(value) < 1000) {
            return String.valueOf(value);
        }
        String[] suffixes = {"K", "M", "B"};
        double shown = value;
        int index = -1;
        while (Math.abs(shown) >= 1000 && index < suffixes.length - 1) {
            shown /= 1000;
            index++;
        }
        String number = String.format(java.util.Locale.US, "%.1f", shown);
        if (number.endsWith(".0")) {
            number = number.substring(0, number.length() - 2);
        }
        return number + suffixes[index];
    }

    /** Opens the store page of a package, in the store app or else in a browser. */
    public void installApp(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(context, "No se encontró una tienda ni un navegador", Toast.LENGTH_LONG).show();
            }
        }
    }

    public boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void showUnavailableDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
        builder.setTitle("Atención");
        builder.setMessage("Este contenido fue removido del acceso al público por Tienda (PlayStore), no por voluntad propia.");
        builder.create().show();
    }

    /** Mode 0 shows a player full screen and keeps the screen on; any other mode undoes it. */
    public void applyScreenMode(int mode, Activity activity) {
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        if (mode == 0) {
            activity.getWindow().addFlags(flags);
        } else {
            activity.getWindow().clearFlags(flags);
        }
    }

    /**
     * Turns the player between landscape (1) and portrait (2) and returns the new mode. Mode 0,
     * the free orientation players start with, turns away from the current orientation.
     */
    public int rotate(int mode, Activity activity) {
        if (mode == 0) {
            mode = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 2;
        }
        if (mode == 1) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return 2;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        return 1;
    }

    /** Sends the stream to a TV or cast app the user picks. */
    public void cast(int mode, String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "No se encontró url del video", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        Intent chooser = Intent.createChooser(intent, "Enviar a TV");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No se encontró aplicación para enviar a TV", Toast.LENGTH_LONG).show();
        }
    }

    /** Double tap on a player shows its options when the opening/ending skip option is on. */
    public boolean isSkipEnabled() {
        return new AppPrefs().isOptionEnabled(context, 3);
    }

    /**
     * A player's double-tap state lives in its intent, so it outlives the helper that the
     * players rebuild on resume: 1 once attached and idle, 0 while the options show.
     */
    public void attach(Activity activity) {
        setOpeningState(activity, 1);
    }

    public boolean canSkipOpening(Activity activity) {
        return activity.getIntent().getIntExtra("opening_state", 0) == 1;
    }

    public void setOpeningState(Activity activity, int state) {
        activity.getIntent().putExtra("opening_state", state);
    }
}
