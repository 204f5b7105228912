/*
 * Checks under Robolectric that UserSession's stored log-in survives a simulated restart and that
 * logout clears it, and that seen episodes are kept separately for each username. Both tests go
 * through startAgain, which re-runs init and loadCredentials on the same application context. The
 * singleton is therefore rebuilt only from what the previous session wrote to shared preferences,
 * as a new process would rebuild it. The second test also reads FoxAdhdUtils.getUserState(), which
 * is expected to follow whichever user the session last logged in.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.valroto.android.foxadhd.data.json.ResponseProfile;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The session as the next process finds it, and the seen episodes kept per user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSessionIsRestoredByTheNextStartUntilLoggedOut() {
        // The login flag here is true, and the restore below is expected to report isFbLinked; the
        // second test passes false.
        startAgain().login("8d1f02ab", "signature", 1700000000, true, profile("Ann"));
        // Friends and profile are written after login, so the restore also checks that later
        // writes reach storage.
        UserSession.getInstance().setFriends(new HashSet<String>(Collections.singleton("fb-1")));
        UserSession.getInstance().setProfile(profile("Ann"));
        // A second startAgain builds a fresh singleton, so these values can only come from what
        // was persisted.
        UserSession restored = startAgain();
        assertEquals("8d1f02ab", restored.getUsername());
        assertTrue(restored.isProfileLoaded());
        assertTrue(restored.isFbLinked());
        assertEquals("Ann", restored.getDisplayName());

        restored.logout();
        // her stored friends are kept for her next log-in
        assertEquals(Collections.singleton("fb-1"), context.getSharedPreferences(
                context.getString(R.string.user_shared_pref, "8d1f02ab"), Context.MODE_PRIVATE).getStringSet("friends", null));
        // Restarting after logout finds no credentials, so logout clears the stored copy and not
        // only the one in memory.
        assertFalse(startAgain().hasCredentials());
        assertFalse(UserSession.getInstance().isProfileLoaded());
    }

    @Test
    public void eachUserHasTheirOwnSeenEpisodes() {
        startAgain().login("8d1f02ab", "signature", 1, false, profile("Ann"));
        // The episode is recorded in Ann's state, because she is the user logged in at this point.
        FoxAdhdUtils.getUserState().addSeenEpisodeId(101);
        // Bob logs in without Ann logging out first; his state must not show her episode.
        UserSession.getInstance().login("3c9e77d0", "signature", 1, false, profile("Bob"));
        assertFalse(FoxAdhdUtils.getUserState().hasSeenEpisode(101));
        // A restart with Bob as the stored user still loads Bob's state.
        startAgain();
        assertFalse(FoxAdhdUtils.getUserState().hasSeenEpisode(101));
        // Logging Ann in again must bring back the episode she saw before Bob's session and the
        // restart.
        UserSession.getInstance().login("8d1f02ab", "signature", 1, false, profile("Ann"));
        assertTrue(FoxAdhdUtils.getUserState().hasSeenEpisode(101));
    }

    /** The session as the application's start creates it (the plain application here has none). */
    private UserSession startAgain() {
        // init must come first, because loadCredentials is called on the instance that init
        // creates.
        UserSession.init(context);
        UserSession.getInstance().loadCredentials();
        return UserSession.getInstance();
    }

    /**
     * Builds the smallest successful profile: a username, which getDisplayName is expected to
     * return, and an empty Likes object.
     */
    private static ResponseProfile profile(String name) {
        ResponseProfile profile = new ResponseProfile();
        profile.success = true;
        profile.user = new ResponseProfile.User();
        profile.user.username = name;
        profile.user.likes = new ResponseProfile.Likes();
        return profile;
    }
}
