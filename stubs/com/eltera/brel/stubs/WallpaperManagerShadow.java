package com.eltera.brel.stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Stand-in for the device's wallpaper service under Robolectric: getDrawable gives the wallpaper
 * bitmap last set, as a device does (the stock shadow gives null).
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow extends ShadowWallpaperManager {
	@Implementation
	protected Drawable getDrawable() {
		Bitmap bmWall = getBitmap(WallpaperManager.FLAG_SYSTEM);
		return (bmWall == null) ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bmWall);
	}
}
