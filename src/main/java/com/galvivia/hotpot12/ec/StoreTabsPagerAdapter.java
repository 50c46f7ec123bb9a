package com.galvivia.hotpot12.ec;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The two tabs of StoreInfoActivity: page 0 is the queue state, page 1 the store details.
 */
public class StoreTabsPagerAdapter extends FragmentPagerAdapter {

    public StoreTabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return new QueueInfoFragment();
        else
            return new StoreInfoFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Both pages read DataHolder's store only when their view is built, so every
     * notifyDataSetChanged after a reload must rebuild them.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0)
            return "排隊資訊";
        else
            return "門市資訊";
    }
}
