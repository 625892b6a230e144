package aplicaciones.paleta.legiondorama.models;

/**
 * A local .mp4 file listed in "My videos": its file name and absolute path.
 */
public class VideoItem {
    public String name;
    public String path;
}
