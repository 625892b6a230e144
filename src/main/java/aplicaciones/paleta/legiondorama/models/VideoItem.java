package aplicaciones.paleta.legiondorama.models;

/**
 * A local .mp4 file listed in "My videos": its file name and absolute path, and the title and
 * brief lines the list shows.
 */
public class VideoItem {
    public String title;
    public String brief;
    public String name;
    public String path;
}
