package app.net.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;

import java.io.File;

public class DownloadHelper {

    /**
     * contentDisposition is used as a MIME type. It supplies a missing extension and is set on the
     * request. A SecurityException is rethrown with a message naming only the storage-write
     * permission, and the original is not attached as cause.
     */
    public static long downloadFile(Context context, String url, String contentDisposition) {
        try {
            String[] fragments = url.split("/");
            String filename = stripQueryAndFragment(fragments[fragments.length-1]);
            String description = fragments[2];

            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension.equals("")) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentDisposition);
            }

            filename += "." + extension;

            // Create a DownloadManager.Request with all the information necessary to start the download
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);

            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(filename)
                    .setMimeType(contentDisposition)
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
