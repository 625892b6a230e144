package aplicaciones.paleta.legiondorama.models;

/**
 * One entry of a series' episode list, filled by Gson from the "episodes" array: id, name
 * (the episode number text), release date, view count and whether the user has seen it.
 */
public class EpisodeDetail {
    private int id;
    private String name;
    private String release_date;
    private int seens;
    private boolean seen;

    public EpisodeDetail(int id, String name, String releaseDate, int seens) {
        this.id = id;
        this.name = name;
        this.release_date = releaseDate;
        this.seens = seens;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getReleaseDate() {
        return release_date;
    }

    public int getSeens() {
        return seens;
    }

    public boolean getSeen() {
        return seen;
    }
}
