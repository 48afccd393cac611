package android.app.wallpaper;

/**
 * Stand-in for the API 36 class that Robolectric's wallpaper shadow refers to and android-all 15
 * lacks; without it WallpaperManager.getInstance fails under Robolectric.
 */
public class WallpaperDescription {
}
