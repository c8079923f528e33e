/*
 * An ImageView that shows a resource, named in layout attributes or passed to loadImage, and keeps
 * each loaded drawable in an LRU cache keyed by resource id so repeat loads reuse it. A resource
 * is read either as an SVG rendered to a Picture or as an ordinary drawable, whose bitmap is
 * copied before caching. Every constructor calls initAttributes, which builds the cache that
 * loadImage, recycleDrawable and clearCache all use.
 */
package com.zalderio.mahindra.xuv500.greendriveview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.utils.AppLogger;

public class CacheImageView extends ImageView {

	private boolean asPicture;

	private int resourceId;

	/**
	 * Holds the same Drawable object that is set on the view, so a cache hit shows it again
	 * without reloading.
	 */
	private LruCache<Integer, Drawable> drawableCache;

	private Context context;

	public CacheImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	public CacheImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	/**
	 * A view made in code has no attributes; initAttributes still builds drawableCache, which
	 * loadImage, recycleDrawable and clearCache use.
	 */
	public CacheImageView(Context context) {
		super(context);
		this.context = context;
		initAttributes(context, null, 0);
	}

	/**
	 * Returns null after logging when parsing fails; it needs context, which is set during
	 * construction.
	 */
	public Picture loadSvgPicture(int resource) {
		Picture svgPicture = null;
		try {
			SVG svg = SVG.getFromResource(context, resource);
			svgPicture = svg.renderToPicture();
		} catch (SVGParseException e) {
			ALog.logError("CacheImageView", e.getMessage(), e);
		}
		return svgPicture;
	}

	public void recycleDrawable() {
		drawableCache.evictAll();
		// Only a BitmapDrawable has a bitmap to recycle; other drawables, or none, are left as
		// they are.
		Drawable current = getDrawable();
		if (current instanceof BitmapDrawable) {
			BitmapDrawable drawable = (BitmapDrawable) current;
			Bitmap bmp = drawable.getBitmap();
			// The drawable is detached before its bitmap is recycled so the view never draws a
			// recycled bitmap.
			setImageDrawable(null);
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
	}

	/**
	 * On a hit the flag is ignored: whatever was cached for resId is shown.
	 */
	public void loadImage(int resId, boolean asPicture) {
		Drawable drawable = drawableCache.get(resId);
		if (drawable != null) {
			setImageDrawable(drawable);
		} else {
			if (asPicture) {
				drawable = new PictureDrawable(loadSvgPicture(resId));
			} else {
				drawable = getResources().getDrawable(resId);
				if (drawable instanceof BitmapDrawable
						&& ((BitmapDrawable) drawable).getBitmap() != null) {
					// The bitmap is copied, immutable, so recycleDrawable frees only this copy and
					// not the one Resources may give to other drawables; a null config falls back
					// to ARGB_8888.
					Bitmap shared = ((BitmapDrawable) drawable).getBitmap();
					Bitmap.Config config = shared.getConfig() != null ? shared.getConfig()
							: Bitmap.Config.ARGB_8888;
					drawable = new BitmapDrawable(getResources(), shared.copy(config, false));
				}
			}
			if (drawable != null) {
				setImageDrawable(drawable);
				drawableCache.put(resId, drawable);
			}
		}
	}

	public void initAttributes(Context context, AttributeSet attrs,
			int defStyle) {
		try {
			// In the layout editor nothing is set up, so drawableCache stays null there.
			if (!this.isInEditMode()) {
				this.context = context;
				int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
				// LruCache counts each entry as 1 unless sizeOf is overridden, so this caps the
				// number of drawables: a 262144 KB heap (256 MB) gives 32768.
				int cacheSize = maxMemory / 8;
				drawableCache = new LruCache<Integer, Drawable>(cacheSize);
				final TypedArray styledAttrs = getContext().getTheme().obtainStyledAttributes(
						attrs, R.styleable.CacheImageView, defStyle, 0);

				// Read by index within the CacheImageView styleable, 1 for the image and 0 for the
				// flag; -1 means no image was given.
				resourceId = styledAttrs.getResourceId(1, -1);
				asPicture = styledAttrs.getBoolean(0, false);
				styledAttrs.recycle();

				if (resourceId != -1) {
					if (asPicture) {
						loadImage(resourceId, true);
					} else {
						loadImage(resourceId, false);
					}
				}
			}
		} catch (final Exception exc) {
			AppLogger.logError(exc.getMessage());
			recycleDrawable();
		}
	}

	public void clearCache() {
		drawableCache.evictAll();
	}

}
