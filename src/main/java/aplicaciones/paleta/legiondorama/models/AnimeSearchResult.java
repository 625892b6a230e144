package aplicaciones.paleta.legiondorama.models;

import android.graphics.Bitmap;

/**
 * One directory or search result, filled by Gson from the server's keys, plus the cover the list
 * has loaded for it and whether that load was already tried.
 */
public class AnimeSearchResult {
    private int id;
    private String nombre;
    private String tipo;
    private int visitas;
    private int kind_content;
    private String img_url;
    private String ext;
    private transient Bitmap image;
    private transient boolean recorrido_img;

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getTipo() {
        return tipo;
    }

    public int getVisitas() {
        return visitas;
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
}
