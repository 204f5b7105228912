/*
 * Drives a PagingAdapter whose loadMore only records the offset it is asked for, so the test can
 * see when the adapter asks for another page. The first page holds three items; drawing row 1 asks
 * for nothing, and drawing the last row twice asks only once. A second page of two items is then
 * loaded with its second flag true, after which drawing the new last row asks for nothing more.
 */
package com.talletec.android.tsllib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The next page is asked for when the list's last row is drawn, until the adapter is finished. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PagingAdapterTest {

    private final List<Integer> offsets = new ArrayList<>();

    private final PagingAdapter<String> adapter = new PagingAdapter<String>(RuntimeEnvironment.getApplication()) {
        @Override
        protected View createView(LayoutInflater inflater, ViewGroup parent, int type) {
            return new View(getContext());
        }

        @Override
        protected void bindView(int position, View view, String item) {
        }

        @Override
        protected void loadMore(int offset, PageLoadListener listener) {
            // Records the offset and never calls the listener back, so each page reaches the
            // adapter only through the test's own onPageLoaded calls.
            offsets.add(offset);
        }
    };

    @Test
    public void reachingTheEndAsksForTheNextPageOnlyUntilFinished() {
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
        adapter.onPageLoaded(false, false, new ArrayList<>(Arrays.asList("a", "b", "c")));

        adapter.getView(1, null, parent);
        assertEquals(Arrays.asList(), offsets);
        adapter.getView(2, null, parent);
        adapter.getView(2, null, parent);
        // Offset 3 equals the count of items loaded so far (a, b and c), and the second draw of
        // row 2 added no second request.
        assertEquals(Arrays.asList(3), offsets);

        adapter.onPageLoaded(false, true, new ArrayList<>(Arrays.asList("d", "e")));
        adapter.getView(4, null, parent);
        // Row 4 is now the last of five items, yet no offset 5 was asked for, so the list is still
        // [3].
        assertEquals(Arrays.asList(3), offsets);
    }
}
