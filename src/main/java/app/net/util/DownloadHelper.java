package app.net.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;

import java.io.File;

public class DownloadHelper {

    /**
     * mimeType supplies a missing extension and is set on the request. A SecurityException is
     * rethrown with a message naming only the storage-write permission, and the original is not
     * attached as cause.
     */
    public static long downloadFile(Context context, String url, String mimeType) {
        try {
            String[] fragments = url.split("/");
            String filename = stripQueryAndFragment(fragments[fragments.length-1]);
            String description = fragments[2];

            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension.equals("")) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }

            // A name that already ends in its extension keeps it, and a type with no known
            // extension adds none.
            if (!TextUtils.isEmpty(extension) && !filename.endsWith("." + extension)) {
                filename += "." + extension;
            }

            // Create a DownloadManager.Request with all the information necessary to start the download
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);

            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(filename)
                    .setMimeType(mimeType)
                    .setDescription(description)
                    .setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            filename);

            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            // The public Downloads directory is created before enqueueing so the destination path
            // exists.
            if (!downloadDirectory.exists()) {
                downloadDirectory.mkdirs();
            }

            // Setup download UI
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            } else {
                request.setShowRunningNotification(true);
            }
            request.setVisibleInDownloadsUi(true);

            // Enqueue the request and return the unique reference of it
            long referenceId = manager.enqueue(request);
            Toast.makeText(context,
                    context.getString(R.string.message_download_started),
                    Toast.LENGTH_SHORT).show();

            return referenceId;

        } catch (SecurityException e) {
            throw new SecurityException("No permission allowed: " + android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }



    /**
     * The download chooser's "En memoria interna": the public Downloads folder of the device's
     * own storage. userAgent is the player's, sent so the host serves the file as it did the page.
     */
    public void downloadToInternalMemory(Activity activity, Context context, String userAgent, String url, String title, String name, String extension) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        enqueue(activity, context, userAgent, url, buildFileName(title, name, extension), folder);
    }

    /** "En SD": the app's Downloads folder on the removable card, when there is one. */
    public void downloadToSdCard(Activity activity, Context context, String userAgent, String url, String title, String name, String extension) {
        File[] folders = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOWNLOADS);
        if (folders.length < 2 || folders[1] == null) {
            Toast.makeText(activity, "No se encontró una tarjeta SD", Toast.LENGTH_LONG).show();
            return;
        }
        enqueue(activity, context, userAgent, url, buildFileName(title, name, extension), folders[1]);
    }

    private void enqueue(Activity activity, Context context, String userAgent, String url, String fileName, File folder) {
        try {
            folder.mkdirs();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(fileName)
                    .setDestinationUri(Uri.fromFile(new File(folder, fileName)))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (!TextUtils.isEmpty(userAgent)) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(activity, context.getString(R.string.message_download_started), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "No fue posible iniciar la descarga", Toast.LENGTH_LONG).show();
        }
    }

    /** "Serie 3.mp4" from title "Serie", name "3" and extension "mp4"; characters other than letters, digits, space, ".", "_" and "-" become "_". */
    private static String buildFileName(String title, String name, String extension) {
        String base = ((title == null ? "" : title) + " " + (name == null ? "" : name)).trim();
        if (base.isEmpty()) {
            base = "video";
        }
        return base.replaceAll("[^\\p{L}\\p{N} ._-]", "_") + "." + extension;
    }

    /**
     * Cuts at the last '#', then at the last '?', so "a.pdf?x=1#top" gives "a.pdf". A marker at
     * index 0 is kept. Null or empty input gives "".
     */
    private static String stripQueryAndFragment(String filename) {

        if (!TextUtils.isEmpty(filename)) {

            int index = filename.lastIndexOf('#');

            if (index > 0) {
                filename = filename.substring(0, index);
            }

            index = filename.lastIndexOf('?');

            if (index > 0) {
                filename = filename.substring(0, index);
            }

            return filename;
        }

        return "";
    }

}
