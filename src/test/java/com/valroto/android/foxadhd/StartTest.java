/*
 * Launches the app from its manifest and checks the first screen: the four navigation labels among
 * the visible texts, one show title from the server, and exactly three shows in the list.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app launched from its manifest shows its four pages' buttons and the server's shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theLauncherShowsTheNavButtonsAndTheServersShows() throws Exception {
        try (AppRun app = AppRun.launch()) {
            assertTrue(app.activity.getApplication() instanceof FoxAdhdApplication);
            app.waitForShows();
            List<String> texts = app.visibleTexts();
            assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Shows", "Shorts", "GIFs", "Cache")));
            assertTrue(texts.toString(), texts.contains(" Sock Opera "));
            // The adapter's count includes header and footer rows, so both are subtracted to leave
            // the shows alone.
            assertEquals(3, app.showsList().getAdapter().getCount() - app.showsList().getHeaderViewsCount() - app.showsList().getFooterViewsCount());
        }
    }
}
