/*
 * Row of small round dots showing which page of a looping pager is on screen. setIndicator builds
 * two shared drawables, an outlined dot and a filled one, then adds one ImageView per page with
 * the first one filled. LoopPageChangeListener later reads the same drawables through the getters
 * to move the highlight, so setIndicator has to run before them or they return null.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class LoopViewPagerIndicator extends LinearLayout {

    private GradientDrawable gdNormal;
    private GradientDrawable gdSelected;

	public LoopViewPagerIndicator(Context context) {
		super(context);
	}
	
	public LoopViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setIndicator(int size){
		
		// Stroke width, dot size and margin are all given in dp and converted to pixels for this
		// screen.
		DisplayMetrics dm = getResources().getDisplayMetrics();
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        int strokeColor = Color.rgb(118, 155, 46);
        gdNormal = new GradientDrawable();
        gdNormal.setShape(GradientDrawable.OVAL);
        gdNormal.setColor(Color.TRANSPARENT);
        gdNormal.setStroke(strokeWidth, strokeColor);
        gdSelected = new GradientDrawable();
        gdSelected.setShape(GradientDrawable.OVAL);
        gdSelected.setColor(Color.rgb(118, 155, 46));
        gdSelected.setStroke(strokeWidth, strokeColor);

        // Clears earlier dots so a second call rebuilds the row instead of adding to it.
        this.removeAllViews();

        for (int x=0; x<size; x++){
        	
            // Each dot is 8dp square with 2dp on both sides, so neighbouring dots sit 4dp apart.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
            final LayoutParams params = new LayoutParams(width, width);
            params.setMargins(margin, 0, margin, 0);

            ImageView imgview = new ImageView(this.getContext());
            if (x == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imgview.setBackground(gdSelected);
                } else {
                    imgview.setBackgroundDrawable(gdSelected);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imgview.setBackground(gdNormal);
                } else {
                    imgview.setBackgroundDrawable(gdNormal);
                }
            }
            // The tag holds the dot's index.
            imgview.setTag(x);
            imgview.setLayoutParams(params);
            this.addView(imgview);
        }
	}

    public GradientDrawable getGdNormal(){
        return gdNormal;
    }

    public GradientDrawable getGdSelected(){
        return gdSelected;
    }
}
