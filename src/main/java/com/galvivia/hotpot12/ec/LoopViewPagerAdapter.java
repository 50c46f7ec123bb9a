/*
 * Supplies one image page per entry of a list of JSON strings, each holding an "image" address and
 * a click "url". With more than one entry the constructor wraps the list as last, items, first, so
 * a pager can slide past either end onto a copy, which is the layout LoopPageChangeListener
 * expects. setImageList then builds every ImageView up front, and instantiateItem and destroyItem
 * only attach and detach those prebuilt views.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoopViewPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * A padded copy of the caller's list when it has two or more entries; otherwise the caller's
     * list itself.
     */
    private List<String> dataList;
    private List<ImageView> imageList;

    public LoopViewPagerAdapter(Context context, List<String> dataList) {
        this.context = context;
        if (dataList.size() > 1){
            this.dataList = new ArrayList<>();
            // Padding example: [A, B, C] becomes [C, A, B, C, A], five pages, with each copy a
            // separate entry and later its own ImageView.
            for (int x=0; x<dataList.size()+2; x++){
                if (x == 0){
                    this.dataList.add(dataList.get(dataList.size()-1));
                } else if (x == dataList.size()+2-1){
                    this.dataList.add(dataList.get(0));
                } else {
                    this.dataList.add(dataList.get(x-1));
                }
            }
        } else {
            this.dataList = dataList;
        }
        setImageList();
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its own ImageView, since instantiateItem returns that view as the
        // object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Object object = null;
        if (imageList != null){
            ImageView imgview = imageList.get(position);
            object = imgview;
            container.addView(imgview);
        } else {
            object = super.instantiateItem(container, position);
        }

        return object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (imageList != null){
            ImageView imgview = imageList.get(position);
            // The view stays in imageList, so the same position reuses it when it is instantiated
            // again.
            container.removeView(imgview);
        }
    }

    /**
     * Parses the entries in order; a JSONException, such as a missing key, is printed and ends the
     * loop, keeping the views built before it.
     */
    private void setImageList() {
        imageList = new ArrayList<>();

        if (dataList != null){
            try {
                for (int x=0; x<dataList.size(); x++){
                    JSONObject json_data = new JSONObject(dataList.get(x));
                    final String url = json_data.getString("url");
                    String image = json_data.getString("image");

                    ImageView imgview = new ImageView(context);
                    ViewGroup.LayoutParams viewPagerImageViewParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    imgview.setLayoutParams(viewPagerImageViewParams);
                    imgview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // A click handler is added only when url is neither empty nor the text "null";
                    // a click opens ADWebViewActivity with that url.
                    if (!url.equals("") && !url.equals("null")) {
                        imgview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ADWebViewActivity.class);
                                intent.putExtra("url", url);
                                context.startActivity(intent);
                            }
                        });
                    }

                    // Picasso loads the image into the view asynchronously and shows the
                    // preparation_ad drawable if loading fails.
                    Picasso.with(context)
                            .load(image)
                            .error(R.drawable.preparation_ad)
                            .into(imgview);

                    imageList.add(imgview);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
