package aplicaciones.paleta.legiondorama.models;

/**
 * One entry of the airing schedule, filled by Gson: series id, name and cover extension.
 */
public class AnimeSuggestion {
    private int id;
    private String nombre;
    private String ext;

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getExt() {
        return ext;
    }
}
