/*
 * Each constructor runs customizeFont after the base TextView has applied its attributes, so the
 * style set in XML decides which font name string is loaded through FontCustomizer.
 */
package nl.raltedor.wego.activities.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import nl.raltedor.wego.R;
import nl.raltedor.wego.util.FontCustomizer;

/**
 * A TextView in the app's own font: the bold, italic or regular font file after its text style.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
		customizeFont();
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		customizeFont();
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		customizeFont();
	}

	private void customizeFont() {
		Typeface typeface = getTypeface();
		int font = R.string.font_name_regular;
		// Bold wins over italic, so a bold italic style gets the bold font. A null typeface gets
		// the regular one.
		if (typeface != null && typeface.isBold()) {
			font = R.string.font_name_bold;
		} else if (typeface != null && typeface.isItalic()) {
			font = R.string.font_name_italic;
		}
		setTypeface(FontCustomizer.getCustomFont(getContext().getAssets(), getContext().getString(font)));
	}
}
