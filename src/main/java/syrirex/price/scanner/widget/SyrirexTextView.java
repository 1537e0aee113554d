package syrirex.price.scanner.widget;

import android.content.Context;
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
	 * Applies no font and always reports success.
	 */
	public boolean setTextCustomFont(Context ctx, String ruta)
	{
		return true;
	}

	/**
	 * Does nothing with the given name.
	 */
	public void setFont(String nombre) {
	}
}
