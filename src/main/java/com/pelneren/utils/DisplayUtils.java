package com.pelneren.utils;

import android.content.Context;

/**
 * Medidas de la pantalla en pixels.
 */
public class DisplayUtils {

	/** Ancho de la pantalla */
	public int x;

	private DisplayUtils(Context ctx) {
		// Read once; the instance does not follow later configuration changes.
		x = ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static DisplayUtils getInstance(Context ctx) {
		return new DisplayUtils(ctx);
	}
}
