/*
 * Supplies the five activity tabs of a pager. Each page gets a new ActivityTypeFragment built from
 * a fixed key, and each tab gets a localized title from string resources.
 */
package com.taldalio.mikucare.ui.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.fragments.ActivityTypeFragment;

public class ActivityFragmentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keys passed to each fragment; their order must match tabTitles, since both arrays are
     * indexed by the same page position and getCount reads only this one.
     */
    private final static String[] TABS = {"All", "Movement", "Sound", "No Movement", "Starred"};
    private final String tabTitles[];
    public ActivityFragmentPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        // Titles are read once here from the context's resources, so they follow the locale in
        // effect when the adapter is built.
        tabTitles = new String[]{
                context.getResources().getString(R.string.activity_all),
                context.getResources().getString(R.string.activity_movement),
                context.getResources().getString(R.string.activity_sound),
                context.getResources().getString(R.string.activity_no_movement),
                context.getResources().getString(R.string.activity_starred)
        };
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment for the requested page; position must be within 0 to 4.
        return ActivityTypeFragment.newInstance(TABS[position]);
    }

    @Override
    public int getCount() {
        return TABS.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }
}
