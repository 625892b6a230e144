package aplicaciones.paleta.legiondorama.models;

/**
 * One entry of the library export that Gson turns into JSON: kind 1 is a series with its four
 * flags, kind 2 a seen episode.
 */
public class LibraryEntry {
    private int id;
    private boolean favorite;
    private boolean follow;
    private boolean watch_after;
    private boolean seen;
    private boolean episode_seen;
    private int kind;

    public LibraryEntry(int id, boolean favorite, boolean follow, boolean watchAfter, boolean seen, boolean episodeSeen, int kind) {
        this.id = id;
        this.favorite = favorite;
        this.follow = follow;
        this.watch_after = watchAfter;
        this.seen = seen;
        this.episode_seen = episodeSeen;
        this.kind = kind;
    }
}
