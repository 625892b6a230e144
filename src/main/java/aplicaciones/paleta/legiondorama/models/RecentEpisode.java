package aplicaciones.paleta.legiondorama.models;

import android.graphics.Bitmap;

/**
 * One recent-episode card, filled by Gson from the recents reply: episode id, series id and
 * name, episode label, date, view count, content kind, image address and the series' image
 * extensions. favorite, seen, image and the two loaded flags are the card's own state.
 */
public class RecentEpisode {
    private int id;
    private int anime_id;
    private String name;
    private String episode;
    private String date;
    private int seens;
    private int kind_content;
    private String img_url;
    private String ext;
    private String extCover;
    private boolean favorite;
    private boolean seen;
    private transient Bitmap image;
    private transient boolean recorrido_img;
    private transient boolean recorrido_data;

    public int getId() {
        return id;
    }

    public int getAnimeId() {
        return anime_id;
    }

    public String getName() {
        return name;
    }

    public String getEpisode() {
        return episode;
    }

    public String getDate() {
        return date;
    }

    public int getSeens() {
        return seens;
    }

    public int getKind_content() {
        return kind_content;
    }

    public String getImgUrl() {
        return img_url;
    }

    public String getExt() {
        return ext;
    }

    public String getExtCover() {
        return extCover;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean getSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public boolean isRecorrido_img() {
        return recorrido_img;
    }

    public void setRecorrido_img(boolean recorrido_img) {
        this.recorrido_img = recorrido_img;
    }

    public boolean isRecorrido_data() {
        return recorrido_data;
    }

    public void setRecorrido_data(boolean recorrido_data) {
        this.recorrido_data = recorrido_data;
    }
}
