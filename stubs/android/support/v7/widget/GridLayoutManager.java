/*
 * Stand-in for the support library's android.support.v7.widget.GridLayoutManager (recyclerview-v7
 * is not served here). Only the members the app calls: it keeps the span count, which its
 * constructor sets through setSpanCount as the real one does.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Unlike the real one, accepts below 1.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
