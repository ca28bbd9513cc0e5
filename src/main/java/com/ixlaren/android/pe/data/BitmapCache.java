/*
 * Process-wide cache that turns drawable names into Bitmaps decoded from the app's resources.
 * getBitmap checks the map first and calls loadDrawable on a miss, storing the result only when
 * keepInCache is set.
 */
package com.ixlaren.android.pe.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

public class BitmapCache {

	private static volatile BitmapCache instance = null;

	public HashMap cache;

	private final Context context;

	private final String packageName;

	private BitmapCache(Context context_) {
		cache = new HashMap();
		context = context_;
		packageName = context.getApplicationContext().getPackageName();
	}

	/**
	 * Returns null until a call with a non-null context has created the instance.
	 */
	public static BitmapCache getInstance() {
		return getInstance(null);
	}

	public static BitmapCache getInstance(Context context_) {
		if (instance == null) {
			synchronized (BitmapCache.class) {
				if (context_ != null) {
					instance = new BitmapCache(context_);
				}
			}
		}
		return instance;
	}

	public Bitmap loadDrawable(String name) {
		Bitmap result = null;
		if (name != null) {
			Resources resources = context.getResources();
			// Name normalisation: "@drawable/icon" and "icon" both become "drawable/icon" and are
			// looked up as packageName:drawable/icon. An unknown name gives id 0 and a null
			// result.
			name = name.replaceFirst("@", ""); // $NON-NLS-1$
			if (!name.contains("drawable")) { // $NON-NLS-1$
				name = "drawable/" + name; // $NON-NLS-1$
			}
			int resourceId = resources.getIdentifier(packageName + ":" + name, //$NON-NLS-1$
					null, null);
			if (resourceId != 0) {
				result = BitmapFactory.decodeResource(resources, resourceId);
			}
		}
		return result;
	}

	public Bitmap getBitmap(String name, boolean keepInCache) {
		Bitmap bitmap = null;
		if (name != null) {
			bitmap = (Bitmap) cache.get(name);
			if (bitmap == null) {
				bitmap = loadDrawable(name);
				// Bitmaps are cached only when keepInCache is set. A cached null still leads
				// to a reload, because get returns null for it.
				if (keepInCache) {
					cache.put(name, bitmap);
				}
			}
		}
		return bitmap;
	}

	public void clear() {
		cache.clear();
	}

}
