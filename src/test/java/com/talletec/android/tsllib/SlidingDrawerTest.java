/*
 * Builds a SlidingDrawer whose handle and content are plain views carrying the ids its attributes
 * name. A receiver registered for the drawer's state broadcast records each isOpen extra. Opening
 * twice and then closing yields exactly two broadcasts, true and then false, so a repeated open
 * sends nothing. The main looper is idled after each change so that queued broadcasts reach the
 * receiver before the assertions run.
 */
package com.talletec.android.tsllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valroto.android.foxadhd.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The login drawer, and the state broadcast the list fragments listen to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlidingDrawerTest {

    @Test
    public void openAndCloseBroadcastEachChangeOfState() {
        Context context = RuntimeEnvironment.getApplication();
        SlidingDrawer drawer = new SlidingDrawer(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.handle, "@id/title_bar")
                .addAttribute(R.attr.content, "@id/login_view")
                .build());
        View handle = new View(context);
        handle.setId(R.id.title_bar);
        drawer.addView(handle);
        View content = new View(context);
        content.setId(R.id.login_view);
        drawer.addView(content);
        // Called by hand because no layout inflation runs here; both children with the named ids
        // are added first, as inflation would have them.
        drawer.onFinishInflate();

        final List<Boolean> states = new ArrayList<>();
        SlidingDrawer.registerStateReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getBooleanExtra("isOpen", false));
            }
        });

        drawer.open();
        // A second open of a drawer that is already open must not broadcast again, which the
        // expected [true, false] confirms.
        drawer.open();
        // Robolectric delivers the broadcasts through the main looper, so idling it is what runs
        // the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isOpened());
        drawer.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isOpened());
        assertEquals("[true, false]", states.toString());
    }
}
