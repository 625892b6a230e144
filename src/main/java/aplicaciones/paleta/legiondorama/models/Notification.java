package aplicaciones.paleta.legiondorama.models;

/**
 * A push notification row, stored through Cupboard (the _id column is its key): episode id,
 * title, text, kind and series id.
 */
public class Notification {
    private Long _id;
    private int id;
    private String title;
    private String description;
    private int kind;
    private int id_anime;

    public Notification() {
    }

    public Notification(int id, String title, String description, int kind, int idAnime) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.kind = kind;
        this.id_anime = idAnime;
    }

    public Long get_id() {
        return _id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getKind() {
        return kind;
    }

    public int getId_anime() {
        return id_anime;
    }
}
