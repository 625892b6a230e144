/*
 * A Realm model with no logic of its own: each accessor reads or writes exactly one field. Several
 * accessor names differ from the field they touch, so queries must use the field names while
 * callers use the accessors. On a managed object, Realm requires every setter here to run inside a
 * write transaction.
 */
package aplicaciones.paleta.legiondorama.models;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * A series kept in the library (Realm class "Anime"; the Java fields carry the stored names that
 * queries and LegionMigration use): ids and names, the details reply's data, the episode list's
 * JSON text, the four library flags and the covers saved in three sizes (small is the list cover
 * and thumbnail, medium the poster). Dates are unix seconds.
 */
@RealmClass(name = "Anime")
public class CachedImage extends RealmObject {
    /**
     * Series id. Its setter is named setAnimeId.
     */
    private int id;
    private String name;
    private boolean favorite;
    private boolean follow;
    /**
     * Read by isWaitingList and written by setWatchAfter.
     */
    private boolean watch_after;
    /**
     * The series-level seen flag, read by isFinished. It is separate from the per-episode seen
     * rows.
     */
    private boolean seen;
    /**
     * getImageExt returns ext, and extCover is kept separately with its own accessors.
     */
    private String ext;
    private String extCover;
    /**
     * Each cover size pairs a byte array with a saved flag, and the two are written by separate
     * setters. hasImage and hasPoster read only the flag, so storing bytes without also setting
     * the flag leaves them false.
     */
    private byte[] image_small;
    private boolean image_small_saved;
    private byte[] image_medium;
    private boolean image_medium_saved;
    /**
     * The large size has setters only; nothing in this class reads it back.
     */
    private byte[] image_large;
    private boolean image_large_saved;
    /**
     * last_update and last_sync have getters but no setters in this class.
     */
    private long last_update;
    private long last_sync;
    private String synopsis;
    private String alternative_name;
    private String japanese_name;
    private String start_date;
    private String end_date;
    private String duration;
    private String season;
    private int episodes;
    /**
     * Held as a string, unlike the episode count, which is an int.
     */
    private String seens;
    private String genres;
    private String type;
    private String status;
    /**
     * The sequel and prequel names are stored beside their numeric ids, and the two are set
     * independently.
     */
    private String sequel;
    private String prequel;
    private long next_episode_date;
    /**
     * Has a setter only, while next_episode_date has both a getter and a setter.
     */
    private long last_episode_date;
    private int prequel_id;
    private int sequel_id;
    /**
     * Read by isStored and written by setSaved.
     */
    private boolean is_saved;
    /**
     * Kept as raw JSON text through getEpisodesJson and setEpisodesJson; this class does not parse
     * it.
     */
    private String episode_list;
    private float rating;
    /**
     * Read by getKind and written by setKindContent.
     */
    private int kind_content;

    public int getId() {
        return id;
    }

    public void setAnimeId(int value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean value) {
        this.favorite = value;
    }

    public boolean isFollowing() {
        return follow;
    }

    public void setFollow(boolean value) {
        this.follow = value;
    }

    public boolean isWaitingList() {
        return watch_after;
    }

    public void setWatchAfter(boolean value) {
        this.watch_after = value;
    }

    public boolean isFinished() {
        return seen;
    }

    public void setSeen(boolean value) {
        this.seen = value;
    }

    public String getImageExt() {
        return ext;
    }

    public void setExt(String value) {
        this.ext = value;
    }

    public String getExtCover() {
        return extCover;
    }

    public void setExtCover(String value) {
        this.extCover = value;
    }

    /**
     * Returns the small cover's bytes, which may be null. hasImage, not this value, tells whether
     * a cover was saved.
     */
    public byte[] getImageBytes() {
        return image_small;
    }

    public void setImageSmall(byte[] value) {
        this.image_small = value;
    }

    public boolean hasImage() {
        return image_small_saved;
    }

    public void setImageSmallSaved(boolean value) {
        this.image_small_saved = value;
    }

    public byte[] getPosterBytes() {
        return image_medium;
    }

    public void setImageMedium(byte[] value) {
        this.image_medium = value;
    }

    public boolean hasPoster() {
        return image_medium_saved;
    }

    public void setImageMediumSaved(boolean value) {
        this.image_medium_saved = value;
    }

    public void setImageLarge(byte[] value) {
        this.image_large = value;
    }

    public void setImageLargeSaved(boolean value) {
        this.image_large_saved = value;
    }

    public long getLastUpdate() {
        return last_update;
    }

    public long getLastSync() {
        return last_sync;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(String value) {
        this.synopsis = value;
    }

    public String getAlternativeName() {
        return alternative_name;
    }

    public void setAlternativeName(String value) {
        this.alternative_name = value;
    }

    public String getJapaneseName() {
        return japanese_name;
    }

    public void setJapaneseName(String value) {
        this.japanese_name = value;
    }

    public String getStartDate() {
        return start_date;
    }

    public void setStartDate(String value) {
        this.start_date = value;
    }

    public String getEndDate() {
        return end_date;
    }

    public void setEndDate(String value) {
        this.end_date = value;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String value) {
        this.duration = value;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String value) {
        this.season = value;
    }

    public int getEpisodes() {
        return episodes;
    }

    public void setEpisodes(int value) {
        this.episodes = value;
    }

    public String getSeens() {
        return seens;
    }

    public void setSeens(String value) {
        this.seens = value;
    }

    public String getGenres() {
        return genres;
    }

    public void setGenres(String value) {
        this.genres = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getSequel() {
        return sequel;
    }

    public void setSequel(String value) {
        this.sequel = value;
    }

    public String getPrequel() {
        return prequel;
    }

    public void setPrequel(String value) {
        this.prequel = value;
    }

    public long getNextEpisodeDate() {
        return next_episode_date;
    }

    public void setNextEpisodeDate(long value) {
        this.next_episode_date = value;
    }

    public void setLastEpisodeDate(long value) {
        this.last_episode_date = value;
    }

    public int getPrequelId() {
        return prequel_id;
    }

    public void setPrequelId(int value) {
        this.prequel_id = value;
    }

    public int getSequelId() {
        return sequel_id;
    }

    public void setSequelId(int value) {
        this.sequel_id = value;
    }

    public boolean isStored() {
        return is_saved;
    }

    public void setSaved(boolean value) {
        this.is_saved = value;
    }

    public String getEpisodesJson() {
        return episode_list;
    }

    public void setEpisodesJson(String value) {
        this.episode_list = value;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float value) {
        this.rating = value;
    }

    public int getKind() {
        return kind_content;
    }

    public void setKindContent(int value) {
        this.kind_content = value;
    }
}
