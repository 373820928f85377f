package com.syvavio.alan_walker_all_wallpaper_songs;

import android.content.Context;

/**
 * The display's width in pixels, from the context's display metrics.
 */
public class DisplayUtils
{
    public static boolean hasDisplayWidth(Context context)
    {
        return getDisplayWidth(context) > 0;
    }

    public static int getDisplayWidth(Context context)
    {
        // Taken from the display metrics, not from any view. hasDisplayWidth treats 0 or less as
        // unknown.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
