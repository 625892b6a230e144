package aplicaciones.paleta.legiondorama.models;

import android.graphics.Bitmap;

/**
 * One recently seen episode: episode and series ids, series and episode names, the stored cover
 * (or null) and the series' cover extension, plus whether the list already tried to load it.
 */
public class AnimeEpisode {
    private int eid;
    private int aid;
    private String animeName;
    private String episodeName;
    private Bitmap image;
    private String extCover;
    private boolean recorrido;

    public AnimeEpisode(int eid, int aid, String animeName, String episodeName, Bitmap image, String extCover) {
        this.eid = eid;
        this.aid = aid;
        this.animeName = animeName;
        this.episodeName = episodeName;
        this.image = image;
        this.extCover = extCover;
    }

    public int getEid() {
        return eid;
    }

    public int getAid() {
        return aid;
    }

    public String getAnimeName() {
        return animeName;
    }

    public String getEpisodeName() {
        return episodeName;
    }

    /**
     * The cover's path is the series id and the cover extension, e.g. 45 and "jpg" give "45.jpg".
     */
    public String getImgUrl() {
        return aid + "." + extCover;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public boolean getRecorrido() {
        return recorrido;
    }

    public void setRecorrido(boolean recorrido) {
        this.recorrido = recorrido;
    }
}
