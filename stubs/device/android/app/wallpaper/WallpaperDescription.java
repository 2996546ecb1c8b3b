/*
 * Host stand-in: Robolectric's WallpaperManager shadow names this Android 16 class, which the
 * SDK 35 framework jar lacks; without it WallpaperManager cannot load. Only what the shadow
 * calls is here.
 */
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {
	public SparseArray<Rect> getCropHints() {
		return new SparseArray<Rect>();
	}
}
