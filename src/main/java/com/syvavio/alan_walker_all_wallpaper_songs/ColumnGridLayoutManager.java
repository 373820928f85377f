/*
 * A GridLayoutManager that, once attached to a RecyclerView, chooses its column count so that each
 * column is about as wide as the display width divided by the requested count. The requested count
 * stays in the spanCount field and is always the starting point for the search. If the view has no
 * width yet, the computation is repeated once from a one-shot global layout listener. The view is
 * held weakly and cleared on detach.
 */
package com.syvavio.alan_walker_all_wallpaper_songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * While detached this holds null, and computeSpanCount then returns the requested count
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Only counts from spanCount up to spanCount plus 8 are tried, so the result is never below
     * the request. Example: display width 1080 and spanCount 3 give a target of 360. A view 2160
     * wide gives differences of 360, 180, 72 and 0 for counts 3 to 6, then 52 for count 7, which
     * ends the search, so 6 is returned.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView view = recyclerView.get();

        if (view == null)
        {
            return spanCount;
        }

        // Before the first layout the width is 0, so the requested count is used for now and the
        // listener recomputes once the width is known.
        if (view.getWidth() == 0)
        {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(view));
            return spanCount;
        }

        Context context = view.getContext();
        if (DisplayUtils.hasDisplayWidth(context))
        {
            int bestSize =
                DisplayUtils.getDisplayWidth(context) / spanCount;
            int candidateSize = view.getWidth();

            int bestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;

            int bestSpanCount = spanCount;
            int candidateSpanCount = spanCount;

            int maxSpanCount = spanCount + 9;

            // Pick the span count whose column width comes closest to the target size
            while (candidateSpanCount < maxSpanCount)
            {
                int candidateDiff =
                    Math.abs((candidateSize / candidateSpanCount) - bestSize);

                if (candidateDiff < bestDiff)
                {
                    bestDiff = candidateDiff;
                    bestSpanCount = candidateSpanCount;
                }
                else if (candidateDiff > prevDiff)
                {
                    break;
                }

                prevDiff = candidateDiff;
                candidateSpanCount++;
            }

            return bestSpanCount;
        }
        else
        {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<>(view);
        // The search starts from the stored request, not from the count currently in use.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);

        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
    }

    protected final class GlobalLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout()
        {
            // The listener removes itself first, so it runs only once; before Jelly Bean only the
            // deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().
                removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager =
                (GridLayoutManager)recyclerView.getLayoutManager();
            // The spanCount field keeps the requested count, so every computation starts from it.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
