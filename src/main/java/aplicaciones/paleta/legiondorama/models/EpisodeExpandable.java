package aplicaciones.paleta.legiondorama.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode inside a range of the expandable episode list, filled by Gson from the "episodes"
 * array: id, name, release date, view count and seen flag. Parcelable because the expandable
 * groups that hold it are.
 */
public class EpisodeExpandable implements Parcelable {
    private int id;
    private String name;
    private String release_date;
    private int seens;
    private boolean seen;

    public static final Creator<EpisodeExpandable> CREATOR = new Creator<EpisodeExpandable>() {
        @Override
        public EpisodeExpandable createFromParcel(Parcel in) {
            EpisodeExpandable episode = new EpisodeExpandable();
            episode.id = in.readInt();
            episode.name = in.readString();
            episode.release_date = in.readString();
            episode.seens = in.readInt();
            episode.seen = in.readInt() == 1;
            return episode;
        }

        @Override
        public EpisodeExpandable[] newArray(int size) {
            return new EpisodeExpandable[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(release_date);
        dest.writeInt(seens);
        dest.writeInt(seen ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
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

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
