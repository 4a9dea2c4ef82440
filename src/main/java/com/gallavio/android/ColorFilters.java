/*
 * Supplies color filters for drawables: a tint in any color, a cached tint in the app's accent
 * color, and a shared grayscale filter. Only the accent filter needs the singleton from
 * getInstance, which holds the context used to read the color.
 */
package com.gallavio.android;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.gallavio.androidsync.R;

public class ColorFilters {
	private static ColorFilters instance = null;

	private Context context;
	
	private ColorFilters() {
	}

	/**
	 * Only the first call's context is kept; later calls ignore their argument.
	 */
	public static ColorFilters getInstance(Context context) {
		if(instance == null ) {
			instance = new ColorFilters();
			instance.setContext(context.getApplicationContext());
		}
		return instance;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	public static ColorFilter getColorFilter(int color) {
		// SRC_ATOP paints the color only over the drawable's opaque pixels.
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	private ColorFilter accentColorFilter = null;
	public ColorFilter getAccentColorFilter() {
		// Built once on first call, then reused.
		if(accentColorFilter == null ) {
			int accent = context.getResources().getColor(R.color.accent);
			accentColorFilter = new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_ATOP);
		}
		return accentColorFilter;
	}


	private static final ColorMatrix desaturateMatrix = new ColorMatrix();
	static {
		// Saturation 0 maps each pixel to its gray level.
		desaturateMatrix.setSaturation(0.0f);
	}
	private static final ColorMatrixColorFilter desaturateFilter = new ColorMatrixColorFilter(desaturateMatrix);
	public static ColorFilter getDesaturateColorFilter() {
		return desaturateFilter;
	}

}
