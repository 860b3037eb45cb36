package android.app.wallpaper;

/**
 * Fills a gap of Robolectric's SDK 35 host: its WallpaperManager shadow names this API 36 class.
 */
public class WallpaperDescription {
}
