package com.pelneren.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

public class ViewsUtils {

	/**
	 * Muestra el texto como un enlace: subrayado y en el color de los enlaces.
	 */
	public static void makeTextViewHyperlink(TextView tv) {
		SpannableString text = new SpannableString(tv.getText());
		// The span covers the whole current text; text set later loses it.
		text.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(text);
		// The text only looks like a link; no click handling is set here.
		tv.setTextColor(tv.getLinkTextColors());
	}
}
