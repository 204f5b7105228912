/*
 * Supplies the four feed pages to a ViewPager, building a new list or GIF fragment for a position
 * whenever the state-saving superclass asks for one, and tagging an analytics event named after
 * that page's title each time. It keeps a position-to-fragment map that instantiateItem fills and
 * destroyItem empties, so other code can reach the pages that currently exist. An optional
 * listener receives each fragment that instantiateItem hands back.
 */
package com.valroto.android.foxadhd;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.localytics.android.LocalyticsSession;

public class FeedPagerAdapter extends FragmentStatePagerAdapter {
	private final LocalyticsSession localyticsSession;
	private OnFragmentInstantiatedListener listener;
	
	// instantiated fragments, keyed by pager position
	final SparseArray<Fragment> fragmentsByPosition = new SparseArray<Fragment>();
	
	public FeedPagerAdapter(FragmentManager fm, LocalyticsSession localyticsSession) {
		super(fm);
		this.localyticsSession = localyticsSession;
	}

	@Override
	public Fragment getItem(int position) {
		// Any position outside 0 to 3 matches no case and returns null; getCount keeps the pager
		// inside that range.
		Fragment fragment = null;
		switch (position) {
			case 0:
				// The event is tagged only when the superclass needs a new fragment, not when an
				// existing one is reused.
				localyticsSession.tagEvent(PageTitles.getTitle(ShowsListFragment.class.getSimpleName()));
				fragment = new ShowsListFragment();
				break;
			case 1:
				localyticsSession.tagEvent(PageTitles.getTitle(ShortsListFragment.class.getSimpleName()));
				fragment = new ShortsListFragment();
				break;
			case 2:
				localyticsSession.tagEvent(PageTitles.getTitle(GifsFragment.class.getSimpleName()));
				fragment = new GifsFragment();
				break;
            case 3:
                localyticsSession.tagEvent(PageTitles.getTitle(CacheListFragment.class.getSimpleName()));
                fragment = new CacheListFragment();
                break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Must match the cases in getItem; raising it without adding a case makes getItem return
		// null for the new position.
		return 4;
	}
	
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	// The superclass returns the fragment it already holds for this position, or builds one
    	// through getItem, and the map records whichever comes back.
    	Fragment fragment = (Fragment)super.instantiateItem(container, position);
    	fragmentsByPosition.put(position, fragment);
    	// Runs on every instantiateItem call, so the listener can receive the same fragment more
    	// than once.
    	if (this.listener != null) {
    		listener.onFragmentInstantiated(fragment);
    	}
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    	// Removed before the superclass lets the fragment go, so lookups by position never return
    	// a discarded page.
    	fragmentsByPosition.remove(position);
        super.destroyItem(container, position, object);
    }
    
    public void setListener(OnFragmentInstantiatedListener listener) {
    	this.listener = listener;
    }

	/**
     * Callback from {@link FeedPagerAdapter} with each instantiated Fragment.
     */
    public static interface OnFragmentInstantiatedListener {
    	
        public void onFragmentInstantiated(Fragment fragment);
    }
}
