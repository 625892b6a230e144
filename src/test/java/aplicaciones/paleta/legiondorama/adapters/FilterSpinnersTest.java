/*
 * Tests the filter spinners and the endless scroll listener without the app's screens. Each
 * spinner is built on a plain themed activity and filled by setItems with its items, the text for
 * nothing picked, a listener and a starting selection. The choice is then made through the
 * spinner's dialog or by calling onItemSelected directly. The scroll listener is fed a layout
 * manager whose item count and last visible row the test sets by hand.
 */
package aplicaciones.paleta.legiondorama.adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import aplicaciones.paleta.legiondorama.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterSpinnersTest {

    private Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        return activity;
    }

    @Test
    public void genreChoiceRestoresCodesAndReportsTheNewSelection() {
        MultiChoiceSpinnerAdapter spinner = new MultiChoiceSpinnerAdapter(activity(), null);
        List<Object> reported = new ArrayList<>();
        // Items are written as name-code; the starting selection 11 picks Artes Marciales by its
        // code. The spinner is also passed as the view that the listener reports.
        spinner.setItems(Arrays.asList("Acción-1", "Artes Marciales-11", "Aventuras-21"), "Todos", spinner,
                (selected, view, result) -> reported.addAll(Arrays.asList(selected, view, result)), 1, "11");
        assertEquals("Artes Marciales", spinner.getSelectedItem());

        spinner.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // A tap on the first item, Acción, adds it to the selection that is already there.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The report is sent when the dialog closes; the looper idle below delivers it.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new boolean[]{true, true, false}, (boolean[]) reported.get(0));
        assertSame(spinner, reported.get(1));
        // The listener gets the checked flags per item, the spinner itself and the picked codes
        // joined by commas.
        assertEquals("1,11", reported.get(2));
        // The spinner's text joins the picked names with a comma and a space.
        assertEquals("Acción, Artes Marciales", spinner.getSelectedItem());
    }

    @Test
    public void yearsWithNothingPickedShowTheAllText() {
        MultiSpinnerAdapter spinner = new MultiSpinnerAdapter(activity(), null);
        // An empty starting selection leaves nothing picked, so the text for nothing picked is
        // shown.
        spinner.setItems(Arrays.asList("2020", "2019"), "Todos", (selected, result) -> { }, "");
        assertEquals("Todos", spinner.getSelectedItem());
    }

    @Test
    public void singleChoiceReportsOnlyAChange() {
        SingleSpinnerAdapter spinner = new SingleSpinnerAdapter(activity(), null);
        List<Integer> reported = new ArrayList<>();
        // The list starts at position 2.
        spinner.setItems(Arrays.asList("A", "B", "C"), "Todas", spinner, (pos, view) -> reported.add(pos), 2);
        // Selecting position 2, which is already current, must not reach the listener.
        spinner.onItemSelected(null, null, 2, 2);
        spinner.onItemSelected(null, null, 0, 0);
        // Only the change to position 0 is reported.
        assertEquals(Arrays.asList(0), reported);
    }

    /** A manager that reports a fixed item count and last visible row, as a laid-out list would. */
    private static class FixedManager extends LinearLayoutManager {
        /**
         * Set directly by the test between scroll calls, instead of through a real layout.
         */
        int count, last;

        FixedManager(Activity activity) {
            super(activity);
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public int findLastVisibleItemPosition() {
            return last;
        }
    }

    @Test
    public void endlessScrollAsksEachNextPageOnceAndResumesFromARestoredCount() {
        Activity activity = activity();
        FixedManager manager = new FixedManager(activity);
        List<Integer> pages = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                pages.add(page);
            }
        };
        RecyclerView view = new RecyclerView(activity);
        // With 24 items and row 5 the last one visible, the first scroll asks for nothing.
        manager.count = 24;
        manager.last = 5;
        listener.onScrolled(view, 0, 10);
        manager.last = 20;
        // At row 20 the listener asks for page 1; the identical scroll after it asks for nothing
        // more, so each page is asked for only once.
        listener.onScrolled(view, 0, 10);
        listener.onScrolled(view, 0, 10);
        assertEquals(Arrays.asList(1), pages);

        manager.count = 48;
        // After the count is restored to 3 and the list has grown to 48 items, the next load asks
        // for page 3.
        listener.setPageCount(3);
        manager.last = 45;
        listener.onScrolled(view, 0, 10);
        assertEquals(Arrays.asList(1, 3), pages);
    }
}
