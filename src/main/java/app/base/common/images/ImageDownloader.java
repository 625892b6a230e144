package app.base.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.ads.AppPrefs;

/**
 * Downloads one image for a list position. download runs on the calling thread (the screens'
 * background tasks); the listener hears back on the main thread.
 */
public class ImageDownloader {

    public interface DownloadListener {
        void onUrlResolved(String url, int type, int position);

        void onImageError(String message, int type, int position);

        void onImageDownloaded(Bitmap bitmap, int type, int position);

        void onDownloadProgress(int done, int total);
    }

    private final DownloadListener listener;
    private final Context context;
    private final int retries;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** retries is the number of further attempts after a failed one. */
    public ImageDownloader(DownloadListener listener, Context context, int retries) {
        this.listener = listener;
        this.context = context.getApplicationContext();
        this.retries = retries;
    }

    /**
     * type is the AppPrefs address type that resolves path (see AppPrefs.resolveStreamUrl); it
     * comes back to the listener with position. The image goes through the app's Picasso, so it
     * lands in Picasso's caches too.
     */
    public void download(int type, int position, String path) {
        String url = new AppPrefs().resolveStreamUrl(context, path, type);
        mainHandler.post(() -> listener.onUrlResolved(url, type, position));
        String error = "";
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                Bitmap bitmap = new ImageLoader(context).getPicasso().load(url).get();
                mainHandler.post(() -> {
                    listener.onDownloadProgress(1, 1);
                    listener.onImageDownloaded(bitmap, type, position);
                });
                return;
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
        }
        String message = error;
        mainHandler.post(() -> listener.onImageError(message, type, position));
    }
}
