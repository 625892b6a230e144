/*
 * Tests three list adapters under a plain Application, so each test sets up Realm itself with a
 * default configuration named lists.realm. Models are parsed from lenient JSON with Gson, and each
 * adapter is put in a RecyclerView that is measured and laid out by hand. Rows are then clicked,
 * and the listener calls are collected as strings and compared in order.
 */
package aplicaciones.paleta.legiondorama.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.models.AnimeSuggestion;
import aplicaciones.paleta.legiondorama.models.EpisodeDetail;
import aplicaciones.paleta.legiondorama.models.EpisodeExpandable;
import aplicaciones.paleta.legiondorama.models.Title;

import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EpisodeListsTest {
    private final Gson gson = new Gson();

    private Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app theme is set on top of the plain activity so that the rows' layouts can resolve
        // their theme attributes.
        activity.setTheme(R.style.AppTheme);
        Realm.init(activity);
        // Gives the adapters a default Realm without starting the app's own application class.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("lists.realm").build());
        return activity;
    }

    private RecyclerView show(Activity activity, RecyclerView.Adapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Attaching the list to the window before the layout pass lets its children get created
        // and drawn.
        activity.setContentView(list);
        layout(list);
        return list;
    }

    /**
     * An exact 1000 by 3000 size leaves room for every row these tests show, so getChildAt indexes
     * follow adapter positions. Idling the main looper runs what the layout posted.
     */
    private void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rangeOpensToEpisodeRowsWhoseSeenIconAndTapReachTheListener() {
        Activity activity = activity();
        List<EpisodeExpandable> episodes = new ArrayList<>();
        for (int i = 1; i <= 2; i++)
            episodes.add(gson.fromJson("{id:" + (200 + i) + ",name:'" + i + "',release_date:'2020-01-0" + i + "',seens:1500}", EpisodeExpandable.class));
        List<String> calls = new ArrayList<>();
        RecyclerView list = show(activity, new EpisodeExpandableAdapter(Collections.singletonList(new Title("Del 2 al 1", episodes)),
                new EpisodeExpandableAdapter.EpisodeListener() {
                    public void onSeenChanged(boolean seen) { calls.add("seen " + seen); }
                    public void onEpisodeAction(EpisodeExpandable episode, int action) { calls.add(episode.getId() + " " + action); }
                }, 9, activity, false));
        // Before any click only the range title is shown, as one collapsed row.
        assertEquals("Del 2 al 1", text(list.getChildAt(0), R.id.tv_title));

        // A tap on the title expands it; after a new layout pass there are three rows: the title
        // and its two episodes.
        list.getChildAt(0).performClick();
        layout(list);
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        // The episode row formats 1500 views as 1.5K and shows the release date as given.
        assertEquals(Arrays.asList("1", "1.5K", "2020-01-01"), Arrays.asList(text(row, R.id.tv_name), text(row, R.id.tv_seens), text(row, R.id.tv_date)));
        row.findViewById(R.id.iv_seen).performClick();
        list.getChildAt(2).findViewById(R.id.iv_direct_play).performClick();
        // The seen icon reports seen true, and the direct-play icon on the third row reports
        // episode 202 with action 1.
        assertEquals(Arrays.asList("seen true", "202 1"), calls);
    }

    @Test
    public void aRowReusedForAnUnseenEpisodeShowsItUnseen() {
        Activity activity = activity();
        List<EpisodeExpandable> episodes = new ArrayList<>();
        for (int i = 1; i <= 2; i++)
            episodes.add(gson.fromJson("{id:" + (210 + i) + ",name:'" + i + "'}", EpisodeExpandable.class));
        EpisodeExpandableAdapter adapter = new EpisodeExpandableAdapter(Collections.singletonList(new Title("Del 2 al 1", episodes)),
                new EpisodeExpandableAdapter.EpisodeListener() {
                    public void onSeenChanged(boolean seen) { }
                    public void onEpisodeAction(EpisodeExpandable episode, int action) { }
                }, 9, activity, false);
        RecyclerView list = show(activity, adapter);
        list.getChildAt(0).performClick();
        layout(list);
        ImageView seen = list.getChildAt(1).findViewById(R.id.iv_seen);
        // Marks the episode in the first episode row as seen.
        seen.performClick();

        // Scrolling reuses the seen episode's row for the unseen one.
        adapter.onBindViewHolder(list.getChildViewHolder(list.getChildAt(1)), 2);
        // Robolectric's drawable shadow gives the resource the icon was made from.
        assertEquals(R.drawable.ic_visibility_off, shadowOf(seen.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void markingSeenOffersThePreviousEpisodesByTheirIndexInTheServerList() {
        Activity activity = activity();
        List<EpisodeDetail> episodes = new ArrayList<>();
        for (int i = 3; i >= 1; i--)
            episodes.add(gson.fromJson("{id:" + (100 + i) + ",name:'" + i + "'}", EpisodeDetail.class));
        List<String> calls = new ArrayList<>();
        RecyclerView list = show(activity, new EpisodeAdapter(new EpisodeAdapter.EpisodeAdapterListener() {
            public void onItemClicked(EpisodeAdapter.EpisodeHolder holder, EpisodeDetail episode, int action) { calls.add(episode.getId() + " " + action); }
            public void onSeenChanged(boolean seen) { calls.add("seen " + seen); }
            public void onPositionChanged(int position) { calls.add("previous from " + position); }
        }, activity, episodes, 9, false, false));

        // Descending: the first row is the last entry of the server's list, the second is index 1.
        list.getChildAt(1).findViewById(R.id.iv_seen).performClick();
        // A second tap on the same row unmarks it; the expected calls show it reports seen false
        // with no offer.
        list.getChildAt(1).findViewById(R.id.iv_seen).performClick();
        // Marking row 0 reports seen true but offers no previous episodes.
        list.getChildAt(0).findViewById(R.id.iv_seen).performClick();
        // A tap on the whole row, not an icon, reports episode 101 with action 2.
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList("seen true", "previous from 1", "seen false", "seen true", "101 2"), calls);
    }

    @Test
    public void emissionCardsShowTheNamesAndReportTheTappedItem() {
        Activity activity = activity();
        ArrayList<AnimeSuggestion> items = new ArrayList<>(Arrays.asList(
                gson.fromJson("{id:5,nombre:'Uno'}", AnimeSuggestion.class), gson.fromJson("{id:6,nombre:'Dos'}", AnimeSuggestion.class)));
        List<Integer> opened = new ArrayList<>();
        // The click lambda records the id of the item that was tapped.
        RecyclerView list = show(activity, new EmissionAdapter((holder, item, position) -> opened.add(item.getId()), activity, items));
        assertEquals("Dos", text(list.getChildAt(1), R.id.nombre));
        // The tap goes to the card view inside the row, which is where the adapter's click
        // listener is checked.
        list.getChildAt(1).findViewById(R.id.cv_row).performClick();
        assertEquals(Collections.singletonList(6), opened);
    }
}
