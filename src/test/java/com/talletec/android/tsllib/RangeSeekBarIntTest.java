/*
 * Exercises RangeSeekBarInt over the range 0 to 10, laid out 1000 pixels wide, by feeding it
 * synthetic touch events and recording each range its listener reports as "min-max". One test
 * checks that a min set above the max is clamped to the max, and that dragging the min thumb
 * cannot carry it past the max. The other checks that a drag reports once, on ACTION_UP and not on
 * moves, and that onRangeDragEnded reports the current range again.
 */
package com.talletec.android.tsllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;

import com.valroto.android.foxadhd.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The GIF maker's frame range slider, 0..10 here, as ActivityGifMaker drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RangeSeekBarIntTest {
    private RangeSeekBarInt bar;
    private float padding;
    private final List<String> reported = new ArrayList<>();

    @Before
    public void setUp() {
        bar = new RangeSeekBarInt(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.thumb_normal, "@android:drawable/ic_media_play")
                .addAttribute(R.attr.thumb_pressed, "@android:drawable/ic_media_play")
                .addAttribute(R.attr.min_range_value, "0")
                .addAttribute(R.attr.max_range_value, "10")
                .build());
        bar.layout(0, 0, 1000, 50);
        // The gap between the track's right end at 1000 and the screen position
        // getScreenNormalizedMax returns is taken as the inset at each end, and x() uses it.
        padding = 1000 - bar.getScreenNormalizedMax();
        bar.setOnRangeSeekBarChangeListener((b, min, max) -> reported.add(min + "-" + max));
    }

    /** Screen x of value v; the track is inset by half a thumb at each end. */
    private float x(int v) {
        // For example, with an inset of 20, value 5 maps to 20 + 5 * 960 / 10 = 500, the middle of
        // the bar.
        return padding + v * (1000 - 2 * padding) / 10;
    }

    private void touch(int action, float x) {
        bar.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 25, 0));
    }

    @Test
    public void minNeverPassesMax() {
        bar.setSelectedMaxValue(4);
        bar.setSelectedMinValue(7);
        assertEquals(4, (int) bar.getSelectedMinValue());
        assertEquals(4, (int) bar.getSelectedMaxValue());

        bar.setSelectedMaxValue(8);
        // Min is 4 after the clamp above and max is 8, so a press just left of x(4) grabs the min
        // thumb; the release at x(10) would push it to 10, and the report 8-8 shows it stopped at
        // the max.
        touch(MotionEvent.ACTION_DOWN, x(4) - 1);
        touch(MotionEvent.ACTION_UP, x(10));
        assertEquals("[8-8]", reported.toString());
    }

    @Test
    public void reportsWhenADragEndsOnly() {
        bar.setSelectedMinValue(2);
        bar.setSelectedMaxValue(5);
        // The press lands on the max thumb at 5; the move to 7 reports nothing, and only the
        // release reports 2-7.
        touch(MotionEvent.ACTION_DOWN, x(5));
        touch(MotionEvent.ACTION_MOVE, x(7));
        assertTrue(reported.isEmpty());
        touch(MotionEvent.ACTION_UP, x(7));
        assertEquals("[2-7]", reported.toString());

        bar.onRangeDragEnded();
        assertEquals("[2-7, 2-7]", reported.toString());
    }
}
