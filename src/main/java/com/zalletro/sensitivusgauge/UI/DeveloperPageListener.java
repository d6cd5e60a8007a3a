/*
 * Keeps at most one pager page receiving broadcasts. When a page is selected, the previously
 * active BroadcastFragment is switched off. The new page, if it is a BroadcastFragment, is
 * switched on and remembered in the activity's clickHandler.
 */
package com.zalletro.sensitivusgauge.UI;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.zalletro.sensitivusgauge.BroadcastFragment;

/** Restarts and ends the broadcast handler for changes to show data on page change */
class DeveloperPageListener implements ViewPager.OnPageChangeListener {
    final DeveloperSettingsActivity activity;

    DeveloperPageListener(final DeveloperSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(final int state) {}

    @Override
    public void onPageSelected(final int position) {
        // For a FragmentPagerAdapter this returns the fragment already added for the position and
        // creates one through getItem only when absent, so it yields the page now shown.
        final Fragment f = (Fragment)activity.pagerAdapter.instantiateItem(activity.pager, position);
        final BroadcastFragment clickHandler = activity.clickHandler;
        if (clickHandler != null) {
            clickHandler.setActive(false);
        }
        if (f instanceof BroadcastFragment) {
            ((BroadcastFragment)f).setActive(true);
            activity.clickHandler = (BroadcastFragment) f;
        } else {
            activity.clickHandler = null;
        }
    }
}
