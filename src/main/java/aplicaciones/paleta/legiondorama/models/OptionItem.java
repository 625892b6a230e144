package aplicaciones.paleta.legiondorama.models;

/**
 * One video provider of an episode, filled by Gson from an entry of the "players" array: the
 * provider code ("F0", "FIRE", "WEB", ...) and the link text that AppPrefs.parseUrlPrefix reads.
 */
public class OptionItem {
    private String option;
    private String name;

    public String getOption() {
        return option;
    }

    public String getName() {
        return name;
    }
}
