/*
 * Supplies the three profile pages, namely contributions, favorites and the saved list, to the
 * profile pager. For each position it builds a new list fragment and tags an analytics event named
 * after that page's title. Positions 0 to 2 follow the same order as the profile buttons in
 * ProfileFragment.
 */
package com.valroto.android.foxadhd;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;

import com.localytics.android.LocalyticsSession;

public class ProfilePagerAdapter extends FragmentStatePagerAdapter {
    private final LocalyticsSession localyticsSession;

    public ProfilePagerAdapter(FragmentManager fm,
                               LocalyticsSession localyticsSession) {
        super(fm);
        this.localyticsSession = localyticsSession;
    }

    @Override
    public Fragment getItem(int position) {
        // Declared as ListFragment, so every page must be a list fragment; a position outside 0 to
        // 2 returns null.
        ListFragment fragment = null;
        switch (position) {
            case 0:
                localyticsSession.tagEvent(PageTitles.getTitle(ContributionsFragment.class.getSimpleName()));
                fragment = new ContributionsFragment();
                break;

            case 1:
                localyticsSession.tagEvent(PageTitles.getTitle(FavoritesFragment.class.getSimpleName()));
                fragment = new FavoritesFragment();
                break;

            case 2:
                localyticsSession.tagEvent(PageTitles.getTitle(SavedListFragment.class.getSimpleName()));
                fragment = new SavedListFragment();
                break;

            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match both the cases in getItem and the three buttons in ProfileFragment.
        return 3;
    }
}
