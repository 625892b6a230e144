/*
 * Copies plain text to the system clipboard and chooses the API by Android version: ClipData on
 * Honeycomb and later, the older setText call below it.
 */
package app.net.util;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

public class ClipboardHelper {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    public static void copyToClipboard(Context context, String text) {

        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // Set the clipboard's primary clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // The label is empty, so only the text reaches the clipboard.
            ClipData clipData = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clipData);

        } else {

            clipboard.setText(text);
        }
    }
}
