/*
 * Button that turns on linear text and anti-aliased drawing in every constructor. When it is built
 * from XML attributes, it reads a font asset path and applies the typeface that TypefaceCache
 * returns for it. A button made in code keeps its default typeface until setFont is called.
 */
package com.talletec.android.tsllib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button whose typeface is loaded from the font path given in its XML
 * attributes.
 */

public class CustomFontButton extends Button {
	public CustomFontButton(Context context) {
		super(context);
		applyFontAttributes(context, null, 0);
	}

	public CustomFontButton(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyFontAttributes(context, attrs, defStyleAttr);
	}

	public CustomFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontAttributes(context, attrs, 0);
	}

	/**
	 * attrs is null only from the one-argument constructor, which skips the attribute lookup;
	 * defStyleAttr lets a theme style supply the font name.
	 */
	private void applyFontAttributes(Context context, AttributeSet attrs,
			int defStyleAttr) {
		// Turn on linear text and anti-aliasing
		setPaintFlags(getPaintFlags() | Paint.LINEAR_TEXT_FLAG
				| Paint.ANTI_ALIAS_FLAG);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					LibraryResources.StyleableAttrs.CustomFontButton, defStyleAttr, 0);

			// getString returns null when the attribute is absent, and that null is passed on to
			// setFont.
			String typefaceAssetPath = a.getString(LibraryResources.StyleableAttrs.CustomFontButton_font_asset_name);

			// The string is read before recycling; the TypedArray must not be used afterwards.
			a.recycle();
			setFont(typefaceAssetPath);
		}
	}

	public void setFont(String fontPath) {
		// Sets whatever TypefaceCache returns for this path and context.
		setTypeface(TypefaceCache.loadTypeface(getContext(), fontPath));
	}
}
