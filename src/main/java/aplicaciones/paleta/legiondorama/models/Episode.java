package aplicaciones.paleta.legiondorama.models;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * An episode's stored state (Realm class "EpisodeSeen"): episode id, series id, title, whether
 * it was seen and when that was last changed, in milliseconds.
 */
@RealmClass(name = "EpisodeSeen")
public class Episode extends RealmObject {
    private int id;
    private int anime_id;
    private String title;
    private boolean seen;
    private long last_seen;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAnimeId() {
        return anime_id;
    }

    public void setAnimeId(int animeId) {
        this.anime_id = animeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public long getSeenTime() {
        return last_seen;
    }

    public void setSeenDate(long seenDate) {
        this.last_seen = seenDate;
    }
}
