/*
 * Supplies the order menu's ViewPager with two fixed pages and their tab titles.
 * FragmentPagerAdapter calls getItem only when it holds no fragment for a position, so each
 * fragment made here is reused afterwards.
 */
package com.galvivia.hotpot12.ec;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The two menu tabs of OrderMenuActivity: page 0 the combos, page 1 the à-la-carte items.
 */
public class OrderTabsPagerAdapter extends FragmentPagerAdapter {

    public OrderTabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Every position other than 0 maps to the à-la-carte page, which is correct because
        // getCount is 2.
        if (position == 0)
            return new OrderComboFragment();
        else
            return new OrderAlacarteFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0)
            return "套餐";
        else
            return "單點";
    }
}
