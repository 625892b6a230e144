package app.base.common.images;

import android.content.Context;

import com.squareup.picasso.Picasso;

import app.ads.AppPrefs;

/** The app's Picasso, and the address Picasso loads for an image path. */
public class ImageLoader {
    private static Picasso picasso;
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One Picasso for the whole app, built for the application's Context on first use. */
    public Picasso getPicasso() {
        synchronized (ImageLoader.class) {
            if (picasso == null) {
                picasso = new Picasso.Builder(context).build();
            }
            return picasso;
        }
    }

    /**
     * The path behind the image host that AppPrefs picks (address type 5). That host comes from
     * AppPrefs' hidden values, so it is "" here and the path is used as it is.
     */
    public String resolveUrl(String path) {
        return new AppPrefs().resolveStreamUrl(context, path, 5);
    }
}
