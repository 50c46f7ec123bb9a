package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager for a LoopViewPagerAdapter padded as [last, items..., first]. The two-argument
 * setAdapter wires the indicator dots and the LoopPageChangeListener, and starts on the first real
 * page. The auto-advance timer is left to the screen.
 */
public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For an adapter padded with two copies, i.e. more than one real page.
     */
    public void setAdapter(PagerAdapter adapter, LoopViewPagerIndicator indicator) {
        indicator.setIndicator(adapter.getCount() - 2);
        addOnPageChangeListener(new LoopPageChangeListener(this, indicator));
        super.setAdapter(adapter);
        setCurrentItem(1, false);
    }
}
