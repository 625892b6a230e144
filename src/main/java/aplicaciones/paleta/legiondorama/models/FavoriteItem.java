package aplicaciones.paleta.legiondorama.models;

import android.graphics.Bitmap;

/**
 * One library card: series id and name, its cover (or null) and cover extension, and the kind it
 * was built with (1 stored cover, 3 external cover, or the tab's option + 1 from a server list),
 * plus whether the list already tried to load the cover.
 */
public class FavoriteItem {
    private int id;
    private String nombre;
    private Bitmap image;
    private String extCover;
    private int kind;
    private boolean recorrido;

    public FavoriteItem(int id, String nombre, Bitmap image, String extCover, int kind) {
        this.id = id;
        this.nombre = nombre;
        this.image = image;
        this.extCover = extCover;
        this.kind = kind;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * The cover's path is the series id and the cover extension, e.g. 45 and "jpg" give "45.jpg".
     */
    public String getImgUrl() {
        return id + "." + extCover;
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
