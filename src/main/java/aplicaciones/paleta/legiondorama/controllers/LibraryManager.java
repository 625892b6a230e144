/*
 * Reads and writes the local Realm library of anime rows (CachedImage) and episode rows (Episode)
 * through one Realm instance, taken from the default configuration when the manager is built. Save
 * methods look a row up by id inside a transaction and create it only when it is absent, so
 * repeated calls with the same id reuse one row. Flag setters change an existing row and do
 * nothing for an unknown id. Flag changes record a change code through notifyChange. The sync
 * methods start ApiRequestTask requests that carry an id and a 1/0 value, and this class receives
 * their callbacks. exportLibraryJson turns flagged anime and seen episodes into one JSON result.
 */
package aplicaciones.paleta.legiondorama.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.models.AnimeEpisode;
import aplicaciones.paleta.legiondorama.models.AnimeSearchResult;
import aplicaciones.paleta.legiondorama.models.AnimeSuggestion;
import aplicaciones.paleta.legiondorama.models.CachedImage;
import aplicaciones.paleta.legiondorama.models.Episode;
import aplicaciones.paleta.legiondorama.models.RecentEpisode;
import aplicaciones.paleta.legiondorama.models.EpisodeDetail;
import aplicaciones.paleta.legiondorama.models.EpisodeExpandable;
import aplicaciones.paleta.legiondorama.models.LibraryEntry;

import app.ads.AppPrefs;
import app.ads.JsonResponse;
import app.ads.ResponseParser;
import app.net.request.ApiRequestTask;

import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryManager implements ApiRequestTask.RequestCallback {
    private Context context;
    /**
     * Holds the request started most recently; each sync call replaces it.
     */
    private ApiRequestTask asyncTask;
    private AppPrefs notifier;

    /**
     * Realm instances are thread-confined, so this manager and the objects and results it returns
     * must be used on the thread that built it.
     */
    private Realm realm;

    public LibraryManager(Context context) {
        this.context = context;
        realm = Realm.getDefaultInstance();
    }

    /**
     * Writes an empty string with the code to AppPrefs: 1 is used for anime flag changes and 5 for
     * episode seen changes. Any other code writes nothing.
     */
    private void notifyChange(int change) {
        notifier = new AppPrefs();
        if (change == 1) {
            notifier.setLastFavoriteOrSeen(context, "", 1);
        } else if (change == 5) {
            notifier.setLastFavoriteOrSeen(context, "", 5);
        }
    }

    /**
     * Returns the managed row for the item's anime, creating it with all three image-saved flags
     * false when none exists. The extension fields are overwritten only by non-empty values, so an
     * empty ext keeps the stored one.
     */
    public CachedImage saveAnimeFromItem(RecentEpisode item) {
        // One-element array so the transaction callback can hand its result back; a local variable
        // cannot be assigned from inside it.
        final CachedImage[] animeSaved = {null};

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                animeSaved[0] = findAnimeById(item.getAnimeId());
                if (animeSaved[0] == null) {
                    animeSaved[0] = realm.createObject(CachedImage.class);

                    animeSaved[0].setAnimeId(item.getAnimeId());
                    animeSaved[0].setName(item.getName());
                    animeSaved[0].setImageSmallSaved(false);
                    animeSaved[0].setImageMediumSaved(false);
                    animeSaved[0].setImageLargeSaved(false);
                }

                if (!TextUtils.isEmpty(item.getExt())) {
                    animeSaved[0].setExt(item.getExt());
                }

                if (!TextUtils.isEmpty(item.getExtCover())) {
                    animeSaved[0].setExtCover(item.getExtCover());
                }
            }
        });


        return animeSaved[0];
    }

    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {

    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int requestId, int requestSubId) {
        try {
            // The parser's list carries a success flag at index 0 and a message at index 1, and
            // the message is shown only when the flag is false. A cast or index failure is
            // swallowed.
            ArrayList responseArray = new ResponseParser(context).parse(String.valueOf(response), 0, "Sin contenido");
            if(!(boolean)responseArray.get(0)){
                Toast.makeText(context, responseArray.get(1).toString(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int hostIndex) {

    }

    @Override
    public void asyncRequestWithError(String error, int requestId, int requestSubId) {

    }

    public void setAnimeFollow(int id, boolean value) {
        // The change code is recorded only when the anime exists; an unknown id commits an empty
        // transaction.
        realm.executeTransaction(realm -> {
            CachedImage anime = findAnimeById(id);
            if (anime != null) {
                anime.setFollow(value);
                notifyChange(1);
            }
        });
    }

    public void setAnimeWatchAfter(int id, boolean value) {
        realm.executeTransaction(realm -> {
            CachedImage anime = findAnimeById(id);
            if (anime != null) {
                anime.setWatchAfter(value);
                notifyChange(1);
            }
        });
    }

    public List<AnimeEpisode> getLastSeenEpisodes() {
        RealmQuery<Episode> query = realm.where(Episode.class);
        query.equalTo("seen", true);
        RealmResults<Episode> items = query.findAll();
        List<AnimeEpisode> result = new ArrayList<>();

        // An exception while looking up or decoding ends the loop, but keeps the rows already
        // gathered.
        try {
            // Walks backwards over the last 30 seen episodes
            for (int j = items.size() - 1; j >= Math.max(items.size() - 30, 0); j--) {
                Episode episode = items.get(j);
                if (episode != null) {
                    // An episode whose anime is not stored gets no row; the loop goes on.
                    CachedImage anime = findAnimeById(episode.getAnimeId());
                    if (anime == null) {
                        continue;
                    }
                    Bitmap image = null;
                    if (anime.hasImage()) {
                        byte[] bytes = anime.getImageBytes();
                        // The image is decoded only when hasImage is true; otherwise the row
                        // carries a null bitmap.
                        image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    result.add(new AnimeEpisode(episode.getId(), episode.getAnimeId(), anime.getName(), episode.getTitle(), image, anime.getExtCover()));
                }
            }
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Returns a live, name-sorted result of anime with watch_after set, which changes as later
     * transactions edit rows.
     */
    public RealmResults<CachedImage> getWatchAfterAnimes() {
        RealmQuery<CachedImage> query = realm.where(CachedImage.class);
        query.equalTo("watch_after", true);
        query.sort("name");
        return query.findAll();
    }

    /**
     * Same lookup-or-create as saveAnimeFromItem, keyed by the search result id. The search
     * result's ext is stored as the cover extension, and only when it is non-empty.
     */
    public CachedImage saveAnimeFromSearch(AnimeSearchResult item) {
        final CachedImage[] animeSaved = {null};

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                animeSaved[0] = findAnimeById(item.getId());
                if (animeSaved[0] == null) {
                    animeSaved[0] = realm.createObject(CachedImage.class);

                    animeSaved[0].setAnimeId(item.getId());
                    animeSaved[0].setName(item.getNombre());
                    animeSaved[0].setImageSmallSaved(false);
                    animeSaved[0].setImageMediumSaved(false);
                    animeSaved[0].setImageLargeSaved(false);
                }


                if (!TextUtils.isEmpty(item.getExt())) {
                    animeSaved[0].setExtCover(item.getExt());
                }
            }
        });


        return animeSaved[0];
    }

    /**
     * Same lookup-or-create as saveAnimeFromSearch, taking id, name and cover extension from the
     * suggestion.
     */
    public CachedImage saveAnimeFromSuggestion(AnimeSuggestion item) {
        final CachedImage[] animeSaved = {null};

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                animeSaved[0] = findAnimeById(item.getId());
                if (animeSaved[0] == null) {
                    animeSaved[0] = realm.createObject(CachedImage.class);

                    animeSaved[0].setAnimeId(item.getId());
                    animeSaved[0].setName(item.getNombre());
                    animeSaved[0].setImageSmallSaved(false);
                    animeSaved[0].setImageMediumSaved(false);
                    animeSaved[0].setImageLargeSaved(false);
                }


                if (!TextUtils.isEmpty(item.getExt())) {
                    animeSaved[0].setExtCover(item.getExt());
                }
            }
        });


        return animeSaved[0];
    }

    public void setAnimeSeen(int id, boolean value) {
        realm.executeTransaction(realm -> {
            CachedImage anime = findAnimeById(id);
            if (anime != null) {
                anime.setSeen(value);
                notifyChange(1);
            }
        });
    }

    /**
     * An existing episode is returned unchanged; only a new one takes the id, anime id and title
     * from the item and starts unseen.
     */
    public Episode findOrCreateEpisode(RecentEpisode item) {
        final Episode[] episode = {null};

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                episode[0] = findEpisodeById(item.getId());
                if (episode[0] == null) {
                    episode[0] = realm.createObject(Episode.class);

                    episode[0].setId(item.getId());
                    episode[0].setAnimeId(item.getAnimeId());
                    episode[0].setTitle(item.getEpisode());
                    episode[0].setSeen(false);
                }
            }
        });


        return episode[0];
    }


    public RealmResults<CachedImage> getFollowingAnimes() {
        RealmQuery<CachedImage> query = realm.where(CachedImage.class);
        query.equalTo("follow", true);
        query.sort("name");
        return query.findAll();
    }

    /**
     * Fills or refreshes the anime row from the detail JSON and stores source as the episodes
     * JSON. JSONObject.get throws for a missing key; the catch sits inside the transaction, so the
     * fields set before that key are still committed, while setSaved(true) and the later fields
     * are skipped. A NumberFormatException from the parse calls is not caught, so
     * executeTransaction cancels the whole write and rethrows it.
     */
    public CachedImage saveAnimeFromJson(int animeId, JSONObject jsonObject, String source, int kindContent) {
        final CachedImage[] animeSaved = {null};

        realm.executeTransaction(realm -> {
            animeSaved[0] = findAnimeById(animeId);
            if (animeSaved[0] == null) {
                animeSaved[0] = realm.createObject(CachedImage.class);
                animeSaved[0].setAnimeId(animeId);
            }

            try {
                animeSaved[0].setName(jsonObject.get("name").toString());
                animeSaved[0].setSynopsis(jsonObject.get("synopsis").toString());
                animeSaved[0].setAlternativeName(jsonObject.get("alternative_name").toString());
                animeSaved[0].setJapaneseName(jsonObject.get("japanese_name").toString());
                animeSaved[0].setType(jsonObject.get("type").toString());
                animeSaved[0].setStartDate(jsonObject.get("start_date").toString());
                animeSaved[0].setEndDate(jsonObject.get("end_date").toString());
                animeSaved[0].setDuration(jsonObject.get("duration").toString());
                animeSaved[0].setEpisodes(kindContent);
                animeSaved[0].setGenres(jsonObject.get("genres").toString());
                animeSaved[0].setSeason(jsonObject.get("season").toString());
                animeSaved[0].setSeens(jsonObject.get("seens").toString());
                // Sequel and prequel ids are parsed only when the matching name is non-empty;
                // otherwise both keep their stored values.
                if(!TextUtils.isEmpty(jsonObject.get("sequel").toString())){
                    animeSaved[0].setSequel(jsonObject.get("sequel").toString());
                    animeSaved[0].setSequelId(Integer.parseInt(jsonObject.get("sequel_id").toString()));
                }
                if(!TextUtils.isEmpty(jsonObject.get("prequel").toString())){
                    animeSaved[0].setPrequel(jsonObject.get("prequel").toString());
                    animeSaved[0].setPrequelId(Integer.parseInt(jsonObject.get("prequel_id").toString()));
                }
                // A JSON null prints as "null", so that text is tested as well as emptiness. For
                // example, "4.5" stores 4.5f, while null keeps the previous rating.
                if(!TextUtils.isEmpty(jsonObject.get("rating").toString()) && !jsonObject.get("rating").toString().equals("null")){
                    animeSaved[0].setRating(Float.parseFloat(jsonObject.get("rating").toString()));
                }
                // A missing value or a JSON null stores 0, so kind_content is reset rather than
                // left unchanged.
                if(!TextUtils.isEmpty(jsonObject.get("kind_content").toString()) && !jsonObject.get("kind_content").toString().equals("null")){
                    animeSaved[0].setKindContent((Integer.parseInt(jsonObject.get("kind_content").toString())));
                }else{
                    animeSaved[0].setKindContent((0));
                }
                // These two dates must be numeric text; unlike the optional keys above, there is
                // no check for empty or "null".
                animeSaved[0].setNextEpisodeDate(Long.parseLong(jsonObject.get("next_episode_date").toString()));
                animeSaved[0].setLastEpisodeDate(Long.parseLong(jsonObject.get("last_episode_date").toString()));

                animeSaved[0].setStatus(jsonObject.get("status").toString());
                animeSaved[0].setEpisodesJson(source);
                if(!TextUtils.isEmpty(jsonObject.get("ext").toString())){
                    animeSaved[0].setExt(jsonObject.get("ext").toString());
                }

                if(!TextUtils.isEmpty(jsonObject.get("extCover").toString())){
                    animeSaved[0].setExtCover(jsonObject.get("extCover").toString());
                }

                animeSaved[0].setSaved(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        return animeSaved[0];
    }

    /**
     * Returns the first Episode whose id matches, or null; the result is a managed object of this
     * manager's Realm.
     */
    public Episode findEpisodeById(int id) {
        RealmQuery<Episode> query = realm.where(Episode.class);
        query.equalTo("id", id);

        return query.findFirst();
    }

    public RealmResults<CachedImage> getFavoriteAnimes() {
        RealmQuery<CachedImage> query = realm.where(CachedImage.class);
        query.equalTo("favorite", true);
        query.sort("name");
        return query.findAll();
    }

    public RealmResults<CachedImage> getSeenAnimes() {
        RealmQuery<CachedImage> query = realm.where(CachedImage.class);
        query.equalTo("seen", true);
        query.sort("name");
        return query.findAll();
    }


    /**
     * Only updates an existing row; an unknown id leaves the store unchanged and records no change
     * code.
     */
    public void setAnimeSource(int animeId, String source) {
        final CachedImage[] animeSaved = {null};

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                animeSaved[0] = findAnimeById(animeId);
                if (animeSaved[0] != null) {
                    animeSaved[0].setEpisodesJson(source);
                }
            }
        });
    }

    public void setAnimeFavoriteFromItem(RecentEpisode item, boolean turnOn) {
        try {
            realm.executeTransaction(realm -> {
                CachedImage anime = findAnimeById(item.getAnimeId());
                if (anime != null) {
                    anime.setFavorite(turnOn);
                    notifyChange(1);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * what selects the flag: 1 favorite, 2 follow, 3 watch after, 4 seen. For example, (3, 42,
     * true) marks anime 42 for watching later. Any other value changes nothing, but still records
     * change code 1 for an existing anime. Exceptions are swallowed.
     */
    public void updateAnimeFlag(int what, int animeId, boolean turnOn) {
        try {
            realm.executeTransaction(realm -> {
                CachedImage anime = findAnimeById(animeId);
                if (anime != null) {
                    if (what == 1) {
                        anime.setFavorite(turnOn);
                    } else if (what == 2) {
                        anime.setFollow(turnOn);
                    } else if (what == 3) {
                        anime.setWatchAfter(turnOn);
                    }else if (what == 4){
                        anime.setSeen(turnOn);
                    }
                    notifyChange(1);
                }
            });
        } catch (Exception e) {

        }
    }

    public void setAnimeFavorite(int animeId, boolean turnOn) {
        try {
            realm.executeTransaction(realm -> {
                CachedImage anime = findAnimeById(animeId);
                if (anime != null) {
                    anime.setFavorite(turnOn);
                    notifyChange(1);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Starts a request only when the first session field parses to a non-zero number. For id 42
     * and favValue true, the extra parameters are ["42", "1"]. A non-numeric session field, like
     * any other failure, is swallowed.
     */
    public void startSyncTask(int id, boolean favValue, Context context, int favGroup) {
        try {
            AppPrefs appPrefs = new AppPrefs();
            ArrayList<String> sessionInfo = appPrefs.getSessionInfo(context);
            if (Integer.parseInt(sessionInfo.get(0)) != 0) {
                ArrayList<String> urlExtraParams = new ArrayList<>(Arrays.asList(String.valueOf(id), String.valueOf(favValue ? 1 : 0)));
                asyncTask = new ApiRequestTask(this, context, 8, 12, id, urlExtraParams);
                asyncTask.execute();
            }
        } catch (Exception e) {

        }
    }

    public void startSyncTaskWithMode(int id, boolean favValue, int mode, Context context) {
        try {
            AppPrefs appPrefs = new AppPrefs();
            ArrayList<String> sessionInfo = appPrefs.getSessionInfo(context);
            // Mode 1 skips the session check. For id 42, favValue false and mode 1, the extra
            // parameters are ["42", "0", "1"].
            if (mode == 1 || Integer.parseInt(sessionInfo.get(0)) != 0) {
                ArrayList<String> urlExtraParams = new ArrayList<>(Arrays.asList(String.valueOf(id), String.valueOf(favValue ? 1 : 0),String.valueOf(mode)));
                asyncTask = new ApiRequestTask(this, context, 38, 3, id, urlExtraParams);
                asyncTask.execute();
                // The change code is recorded as soon as the request is started, not when it
                // completes.
                notifyChange(1);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Lookup-or-create by the detail's id; an existing episode keeps its stored anime id and
     * title.
     */
    public Episode saveEpisodeFromDetail(EpisodeDetail item, int animeId) {
        final Episode[] episodeSaved = {null};

        realm.executeTransaction(realm -> {
            episodeSaved[0] = findEpisodeById(item.getId());
            if (episodeSaved[0] == null) {
                episodeSaved[0] = realm.createObject(Episode.class);

                episodeSaved[0].setId(item.getId());
                episodeSaved[0].setAnimeId(animeId);
                episodeSaved[0].setTitle(item.getName());
                episodeSaved[0].setSeen(false);
            }
        });


        return episodeSaved[0];
    }

    public Episode saveEpisodeFromExpandable(final EpisodeExpandable episode, final int animeId) {
        final Episode[] episodeSaved = {null};

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                episodeSaved[0] = findEpisodeById(episode.getId());
                if (episodeSaved[0] == null) {
                    episodeSaved[0] = realm.createObject(Episode.class);

                    episodeSaved[0].setId(episode.getId());
                    episodeSaved[0].setAnimeId(animeId);
                    episodeSaved[0].setTitle(episode.getName());
                    episodeSaved[0].setSeen(false);
                }
            }
        });


        return episodeSaved[0];
    }

    /**
     * The episode must be a managed object of this manager's Realm, such as one from
     * findEpisodeById. The seen date is set whenever the flag changes, in either direction, and a
     * null episode commits an empty transaction.
     */
    public void setEpisodeSeen(Episode episode, boolean value) {
        realm.executeTransaction(realm -> {
            if (episode != null) {
                episode.setSeen(value);
                episode.setSeenDate(System.currentTimeMillis());
                notifyChange(5);
            }
        });
    }

    /**
     * When no row exists, a new one is created with the id and extCover as its name, and the
     * bitmap is not stored; only a later call that finds the row saves image bytes. imageType 1, 2
     * and 3 select the small, medium and large slots, and any other type stores nothing.
     */
    public void saveCover(int animeId, Bitmap image, int imageType, String extCover) {
        realm.executeTransaction(realm -> {
            CachedImage anime = findAnimeById(animeId);
            if (anime == null) {
                CachedImage newAnime = realm.createObject(CachedImage.class);

                newAnime.setAnimeId(animeId);
                newAnime.setName(extCover);
            } else {
                switch (imageType) {
                    case 1:
                        anime.setImageSmall(toPngBytes(image));
                        anime.setImageSmallSaved(true);
                        break;
                    case 2:
                        anime.setImageMedium(toPngBytes(image));
                        anime.setImageMediumSaved(true);
                        break;
                    case 3:
                        anime.setImageLarge(toPngBytes(image));
                        anime.setImageLargeSaved(true);
                        break;
                }
            }
        });
    }

    /**
     * Unlike saveCover, an unknown id stores nothing and creates no row.
     */
    public void saveCoverImage(int animeId, Bitmap image, int imageType) {
        realm.executeTransaction(realm -> {
            CachedImage anime = findAnimeById(animeId);
            if (anime != null) {
                switch (imageType) {
                    case 1:
                        anime.setImageSmall(toPngBytes(image));
                        anime.setImageSmallSaved(true);
                        break;
                    case 2:
                        anime.setImageMedium(toPngBytes(image));
                        anime.setImageMediumSaved(true);
                        break;
                    case 3:
                        anime.setImageLarge(toPngBytes(image));
                        anime.setImageLargeSaved(true);
                        break;
                }
            }
        });
    }

    private byte[] toPngBytes(Bitmap image) {
        ByteArrayOutputStream mByteBuffer = new ByteArrayOutputStream();

        // PNG is lossless, so the quality argument is ignored and the full bitmap is encoded.
        image.compress(Bitmap.CompressFormat.PNG, 0, mByteBuffer);

        return mByteBuffer.toByteArray();
    }

    /**
     * Returns the first CachedImage with this id, or null. It is called both inside the write
     * transactions above and outside them.
     */
    public CachedImage findAnimeById(int id) {
        RealmQuery<CachedImage> query = realm.where(CachedImage.class);
        query.equalTo("id", id);

        return query.findFirst();
    }

    public RealmResults<Episode> findSeenEpisodes() {
        RealmQuery<Episode> query = realm.where(Episode.class);
        query.equalTo("seen", true);

        return query.findAll();
    }

    /**
     * Builds one JSON result with an entry of kind 1 for each anime that has any of the four flags
     * set, and an entry of kind 2 for each seen episode. The result code is 1 when at least one
     * entry was converted; an empty library gives 0 with an empty list.
     */
    public String exportLibraryJson() {
        Gson gson = new Gson();
        JsonResponse respObj = new JsonResponse();
        ArrayList<JSONObject> alOut = new ArrayList<>();
        int somethingLoaded = 0;
        RealmQuery<CachedImage> query = realm.where(CachedImage.class);
        // The grouped OR keeps an anime if at least one of favorite, follow, watch_after or seen
        // is true.
        query.beginGroup();
        query.equalTo("favorite", true);
        query.or();
        query.equalTo("follow", true);
        query.or();
        query.equalTo("watch_after", true);
        query.or();
        query.equalTo("seen", true);
        query.endGroup();

        RealmResults<CachedImage> items = query.findAll();

        if (items != null) {
            for (int j = 0; j < items.size(); j++) {
                CachedImage anime = items.get(j);
                if (anime != null) {
                    LibraryEntry entry = new LibraryEntry(anime.getId(), anime.isFavorite(), anime.isFollowing(), anime.isWaitingList(), anime.isFinished(), false, 1);
                    try {
                        // Gson serialises the entry to text, which is then parsed into a
                        // JSONObject; an entry that fails to parse is skipped after its stack
                        // trace is printed.
                        alOut.add(new JSONObject(gson.toJson(entry)));
                        somethingLoaded = 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        RealmResults<Episode> itemsEp = findSeenEpisodes();

        if(itemsEp != null){
            for (int j = 0; j < itemsEp.size(); j++) {
                Episode episode = itemsEp.get(j);
                if (itemsEp != null) {
                    LibraryEntry entry = new LibraryEntry(episode.getId(), false, false, false, false,true, 2);
                    try {
                        alOut.add(new JSONObject(gson.toJson(entry)));
                        somethingLoaded = 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        respObj.setResult(somethingLoaded, alOut);
        return respObj.toJsonString();
    }
}
