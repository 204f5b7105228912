/*
 * Span that draws and measures text in a given Typeface while passing the family name to
 * TypefaceSpan. Styles that the text's previous typeface had but the new one lacks are imitated:
 * bold with fake-bold drawing and italic with a -0.25 skew.
 */
package com.talletec.android.tsllib;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
	private final Typeface typeface;

	public CustomTypefaceSpan(String family, Typeface other) {
		super(family);
		typeface = other;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyTypefaceStyle(ds, typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyTypefaceStyle(paint, typeface);
	}

	private static void applyTypefaceStyle(Paint paint, Typeface tf) {
		int oldStyle;

		Typeface old = paint.getTypeface();
		// A paint with no typeface counts as style 0, which is NORMAL.
		if (old == null) {
			oldStyle = 0;
		} else {
			oldStyle = old.getStyle();
		}

		// Example: old BOLD_ITALIC and new NORMAL give fake 3, so both styles are imitated; old
		// BOLD and new BOLD give 0.
		int fake = oldStyle & ~tf.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}

		if ((fake & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}

		paint.setTypeface(tf);
	}
}
