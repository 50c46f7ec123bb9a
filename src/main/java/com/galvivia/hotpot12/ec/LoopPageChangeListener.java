/*
 * Keeps a looping ViewPager in step with its dot indicator, for an adapter whose first and last
 * pages are copies of the last and first real items. onPageSelected maps the pager position to a
 * real item index, highlights that dot and records the position. Once scrolling goes idle,
 * onPageScrollStateChanged jumps without animation from a copy page to the matching real page. The
 * pageChanged flag links the two so the jump happens once per selection.
 */
package com.galvivia.hotpot12.ec;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

public class LoopPageChangeListener implements ViewPager.OnPageChangeListener {

    private ViewPager viewpager;
    private LoopViewPagerIndicator indicator;
    /**
     * Set by onPageSelected and cleared at the next idle state, so idle events with no new
     * selection do nothing.
     */
    private boolean pageChanged = false;
    private int selectedIndex;

    public LoopPageChangeListener(ViewPager viewpager, LoopViewPagerIndicator indicator) {
        this.viewpager = viewpager;
        this.indicator = indicator;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                break;

            case ViewPager.SCROLL_STATE_SETTLING:
                break;

            case ViewPager.SCROLL_STATE_IDLE:
                if (pageChanged) {
                    pageChanged = false;

                    PagerAdapter pa = viewpager.getAdapter();
                    // The real item count leaves out the two padding pages, e.g. a count of 5
                    // means 3 real items at positions 1 to 3.
                    final int itemCount = pa.getCount() - 2;
                    // With 3 real items, landing on position 0 (copy of the last) jumps to 3 and
                    // landing on 4 (copy of the first) jumps to 1; passing false skips the
                    // animation so the swap is not seen.
                    if (selectedIndex == 0) {
                        viewpager.setCurrentItem(itemCount, false);
                    } else if (selectedIndex == itemCount + 1) {
                        viewpager.setCurrentItem(1, false);
                    }
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        PagerAdapter pa = viewpager.getAdapter();
        final int itemCount = pa.getCount() - 2;
        selectedIndex = position;
        pageChanged = true;

        // A copy page lights the dot of the item it duplicates: position 0 gives dot itemCount -
        // 1, position itemCount + 1 gives dot 0, and other positions shift down by one.
        if (position == 0) {
            setSelectedIndicator(itemCount - 1);
        } else if (position == itemCount + 1) {
            setSelectedIndicator(0);
        } else if (position >= 1 && position <= itemCount) {
            setSelectedIndicator(position - 1);
        }
    }

    /**
     * Gives dot selectedPosition the filled drawable and every other dot the outlined one, both
     * taken from the indicator; does nothing when no indicator was given.
     */
    private void setSelectedIndicator(int selectedPosition) {

        if (indicator != null){
            final int childCount = indicator.getChildCount();
            for (int i = 0; i < childCount; i++){
                ImageView imgview = (ImageView) indicator.getChildAt(i);
                if (selectedPosition == i) {
                    GradientDrawable gd = indicator.getGdSelected();
                    // setBackground exists from API 16; older versions use setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imgview.setBackground(gd);
                    } else {
                        imgview.setBackgroundDrawable(gd);
                    }
                } else {
                    GradientDrawable gd = indicator.getGdNormal();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imgview.setBackground(gd);
                    } else {
                        imgview.setBackgroundDrawable(gd);
                    }
                }
            }
        }
    }
}
