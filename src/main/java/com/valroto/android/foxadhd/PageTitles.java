/*
 * Static lookup that maps a screen key to its display title. The map is filled once in the static
 * initializer and only read after that.
 */
package com.valroto.android.foxadhd;

import com.valroto.android.foxadhd.login.LoginFragment;
import com.valroto.android.foxadhd.login.PostRegistrationFragment;
import com.valroto.android.foxadhd.login.RegistrationFragment;
import com.valroto.android.foxadhd.login.ForgotPasswordFragment;

import java.util.HashMap;

public class PageTitles {

    /**
     * Most keys come from getSimpleName(), so renaming a fragment class changes its key. Two
     * classes with the same simple name would share one entry.
     */
    private static final HashMap<String, String> titles = new HashMap<String, String>();

    static {
        titles.put(GifsFragment.class.getSimpleName(), "Gifs");
        titles.put(ShortsListFragment.class.getSimpleName(), "Shorts");
        titles.put(ShowsListFragment.class.getSimpleName(), "Shows / Episodes");
        titles.put(CacheListFragment.class.getSimpleName(), "Cache");
        // A literal key, tied to no class.
        titles.put("episodes", "Episodes");
        titles.put(FavoritesFragment.class.getSimpleName(), "User Profile - Likes");
        titles.put(ContributionsFragment.class.getSimpleName(), "User Profile - Posts");
        titles.put(SavedListFragment.class.getSimpleName(), "User Profile - Saved");
        titles.put(LoginFragment.class.getSimpleName(), "Sign-In");
        titles.put(PostRegistrationFragment.class.getSimpleName(), "Register Confirmation");
        titles.put(RegistrationFragment.class.getSimpleName(), "Register");
        titles.put(ForgotPasswordFragment.class.getSimpleName(), "Forgot Password");

    }

    /**
     * Returns null for any key not put above, since HashMap.get returns null when a key is
     * missing.
     */
    public static String getTitle(String key) {
        return titles.get(key);
    }
}
