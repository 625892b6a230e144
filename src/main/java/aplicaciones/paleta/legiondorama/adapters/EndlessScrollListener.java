package aplicaciones.paleta.legiondorama.adapters;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Infinite scroll: when the last visible row comes within a few rows of the end, asks once for the
 * next page. Page 0 is the first load, so the first call asks for page 1; a list that shrinks starts
 * over from page 1.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private LinearLayoutManager layoutManager;
    private int visibleThreshold = 5, pageCount = 1, previousTotal = 0;
    private boolean loading = true;

    /** A grid manager is a LinearLayoutManager too; its threshold counts whole rows of spans. */
    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager instanceof GridLayoutManager)
            visibleThreshold *= ((GridLayoutManager) layoutManager).getSpanCount();
    }

    /** Marks the pages already loaded, so the next call asks for page number count. */
    public void setPageCount(int count) {
        pageCount = count;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (total < previousTotal) {
            pageCount = 1;
            previousTotal = total;
            loading = total == 0;
        }
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + visibleThreshold > total) {
            loading = true;
            onLoadMore(pageCount++, total, view);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
