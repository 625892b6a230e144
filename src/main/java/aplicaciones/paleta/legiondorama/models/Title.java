package aplicaciones.paleta.legiondorama.models;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * A heading of the expandable episode list (a range such as "Del 50 al 1") with its episodes.
 */
public class Title extends ExpandableGroup<EpisodeExpandable> {

    public Title(String title, List<EpisodeExpandable> episodes) {
        super(title, episodes);
    }

    public List<EpisodeExpandable> getEpisodes() {
        return getItems();
    }
}
