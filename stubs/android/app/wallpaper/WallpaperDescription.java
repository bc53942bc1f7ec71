package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class: Robolectric 4.18.1's wallpaper shadow names it, and the
 * Android 15 framework that the tests run on lacks it, so WallpaperManager could not load.
 * Empty on purpose: nothing here calls it.
 */
public class WallpaperDescription {
}
