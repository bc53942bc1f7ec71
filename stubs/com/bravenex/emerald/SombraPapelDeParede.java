/*
 * Shadows WallpaperManager so that set bitmaps are copied and colours are computed from them.
 */
package com.bravenex.emerald;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Stand-in for the system's wallpaper service behind WallpaperManager, on top of Robolectric's
 * own shadow: setting a bitmap keeps a copy of its pixels (the caller may recycle it, as on a
 * phone), and the wallpaper's colours are computed from the image set for that screen.
 */
@Implements(WallpaperManager.class)
public class SombraPapelDeParede extends ShadowWallpaperManager {

    @Implementation
    @Override protected int setBitmap(Bitmap b, Rect corte, boolean backup, int onde) {
        return super.setBitmap(b.copy(Bitmap.Config.ARGB_8888, false), corte, backup, onde);
    }

    @Implementation
    protected WallpaperColors getWallpaperColors(int onde) {
        Bitmap b = getBitmap(onde);
        return b == null ? null : WallpaperColors.fromBitmap(b);
    }
}
