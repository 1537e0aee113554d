package syrirex.price.scanner.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class SyrirexTextView extends TextView {

	public SyrirexTextView(Context context) {
		super(context);
	}
	
	public SyrirexTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SyrirexTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Loads the font at that path in the assets and applies it; false when it can't be loaded.
	 */
	public boolean setTextCustomFont(Context ctx, String ruta)
	{
		try {
			setTypeface(Typeface.createFromAsset(ctx.getAssets(), ruta));
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Applies the font of that name in the assets.
	 */
	public void setFont(String nombre) {
		setTextCustomFont(getContext(), nombre);
	}
}
