package com.valroto.android.foxadhd;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades pages as they move away from the center.
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View view, float position) {

		int pageWidth = view.getWidth();
		int pageHeight = view.getHeight();

		if (position < -1) { // [-Infinity,-1)
			// This page is way off-screen to the left.
			view.setAlpha(0);

		} else if (position <= 1) { // [-1,1]
			// Modify the default slide transition to shrink the page as well
			float scaleFactor = Math.max(0.5f, 1 - Math.abs(position));
			// Scale is clamped to 0.5 or more. At position 0.5, for example, a 1000 px wide page
			// is scaled by 0.5 with a 250 px horizontal margin.
			float verticalMargin = pageHeight * (1 - scaleFactor) / 2;	
			float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;
			if (position < 0) {
				// The horizontal shift pulls the shrunken side pages back toward the center.
				view.setTranslationX(horizontalMargin - verticalMargin / 2);
			} else {
				view.setTranslationX(-horizontalMargin + verticalMargin / 2);
			}

			// Scale the page down (between 0.5 and 1)
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);

			// Fade the page relative to its size.
			view.setAlpha(0.5f + (scaleFactor - 0.5f) / (1 - 0.5f) * (1 - 0.5f));

		} else { // (1,+Infinity]
			// This page is way off-screen to the right.
			view.setAlpha(0);
		}

	}

}
