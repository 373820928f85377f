/*
 * Robolectric tests for ColumnGridLayoutManager on a display 360dp wide at xxhdpi, which is 1080
 * px. Each grid asks for 3 spans. The tests expect 3 columns when the grid is 720 px wide and 4
 * when it is 1440 px wide. The count is expected to survive removing the grid from its window and
 * adding it back. A grid first laid out with no width is expected to take its count from the
 * window's later layout.
 */
package com.syvavio.alan_walker_all_wallpaper_songs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColumnGridLayoutManagerTest
{
    private FrameLayout window;

    @Before
    public void setUp()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        window = new FrameLayout(activity);
        activity.setContentView(window);
        // At xxhdpi, 360 dp × 3 = 1080 px.
        assertEquals(1080, DisplayUtils.getDisplayWidth(activity));
    }

    /** Attaches a grid of 3 requested spans to the window, laid out first at the given width when above 0. */
    private ColumnGridLayoutManager attach(int width)
    {
        RecyclerView view = new RecyclerView(window.getContext());
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(window.getContext(), 3);
        view.setLayoutManager(layout);
        // This layout happens before the grid is added to the window. A width of 0 leaves the
        // count unset until the window lays the grid out at its 1440 px parameters.
        view.layout(0, 0, width, 100);
        window.addView(view, new FrameLayout.LayoutParams(1440, 100));
        return layout;
    }

    @Test
    public void keepsColumnsNearDisplayWidthOverRequestedSpans()
    {
        assertEquals(3, attach(720).getSpanCount());

        ColumnGridLayoutManager wide = attach(1440);
        assertEquals(4, wide.getSpanCount());

        RecyclerView view = (RecyclerView)window.getChildAt(1);
        window.removeView(view);
        window.addView(view);
        assertEquals(4, wide.getSpanCount());
    }

    @Test
    public void countsAfterFirstLayoutWhenAttachedWithoutWidth()
    {
        ColumnGridLayoutManager layout = attach(0);
        assertEquals(3, layout.getSpanCount());

        // Idle runs the pending layout pass at 1440 px, which moves the count from 3 to 4.
        Host.idle();

        assertEquals(4, layout.getSpanCount());
    }
}
