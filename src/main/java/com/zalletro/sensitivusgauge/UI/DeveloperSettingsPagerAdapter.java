/*
 * Supplies the three developer settings pages (sensor readings, firmware update and factory
 * settings) by position 0 to 2, with titles taken from string resources.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.res.Resources;
import android.support.v4.app.Fragment;

import com.zalletro.sensitivusgauge.FactorySettingsFragment;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SensorFragment;

/** Pager adapter for DeveloperSettingsActivity */
public class DeveloperSettingsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private Resources resources;

    public DeveloperSettingsPagerAdapter(android.support.v4.app.FragmentManager fm, final Resources resources) {
        super(fm);
        this.resources = resources;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem and getPageTitle. A larger count makes getItem throw.
        return 3;
    }

    @Override
    public Fragment getItem(final int position) {
        // The pager calls this only when no fragment exists yet for the position, so each call
        // builds a fresh fragment.
        switch (position) {
            case 0:
                return SensorFragment.newInstance();
            case 1:
                return DeveloperUpdateFragment.newInstance();
            case 2:
                return FactorySettingsFragment.newInstance();
        }
        throw new IllegalArgumentException("Bad value of position");
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        switch (position) {
            case 0:
                return resources.getString(R.string.power_meters);

            case 1:
                return resources.getString(R.string.update_from_channel);

            case 2:
                return resources.getString(R.string.factory_settings);
        }
        // Positions outside 0 to 2 fall back to the base class title.
        return super.getPageTitle(position);
    }
}
