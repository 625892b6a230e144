/*
 * Runs one ImageDownloader off the main thread with this task as its listener, and relays each
 * callback to the screen's listener. Replies go out tagged with the imageType and origin given at
 * construction in place of the downloader's own type and position. Once the task is cancelled, no
 * callback reaches the listener.
 */
package app.net.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.base.common.images.ImageDownloader;

/**
 * Loads one image in the background for a screen. The listener hears back with imageType and
 * origin, and hears nothing once the task is cancelled.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Void> implements ImageDownloader.DownloadListener {
    private final ImageDownloader.DownloadListener listener;
    private final Context context;
    private final int addressType;
    private final int imageType;
    private final int origin;
    private final String url;

    /** addressType resolves url as in AppPrefs.resolveStreamUrl (5 is the image host). */
    public ImageLoadTask(ImageDownloader.DownloadListener listener, Context context, int addressType, int imageType, int origin, String url) {
        this.listener = listener;
        this.context = context;
        this.addressType = addressType;
        this.imageType = imageType;
        this.origin = origin;
        this.url = url;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The task is the downloader's listener, so every reply passes through the relays below;
        // origin goes in as the position.
        new ImageDownloader(this, context, 0).download(addressType, origin, url);
        return null;
    }

    @Override
    public void onUrlResolved(String resolved, int type, int position) {
        // The downloader's type and position are dropped so that the screen gets the values it
        // passed in.
        if (!isCancelled()) listener.onUrlResolved(resolved, imageType, origin);
    }

    @Override
    public void onImageError(String message, int type, int position) {
        if (!isCancelled()) listener.onImageError(message, imageType, origin);
    }

    @Override
    public void onImageDownloaded(Bitmap bitmap, int type, int position) {
        if (!isCancelled()) listener.onImageDownloaded(bitmap, imageType, origin);
    }

    @Override
    public void onDownloadProgress(int done, int total) {
        // Progress carries no tags, so it is passed on unchanged.
        if (!isCancelled()) listener.onDownloadProgress(done, total);
    }
}
