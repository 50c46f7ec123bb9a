/*
 * Feeds a list view with one row per OrderMenu.Alacarte entry, showing its name, a badge with the
 * total quantity ordered under that entry's gfs_guid, and a highlighted background on the selected
 * row. Counts are read from the shared DataHolder order info on every getView call, so callers
 * refresh both the badges and the highlight by calling notifyDataSetChanged after changing the
 * order or calling setSelectedIndex.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class OrderAlacarteAdapter extends BaseAdapter
{
	private LayoutInflater myInflater;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex = -1;
    Context context;
    List<OrderMenu.Alacarte> alacarteList;
	
	public OrderAlacarteAdapter(Context context, List<OrderMenu.Alacarte> alacarteList)
    {
	    myInflater = LayoutInflater.from(context);
	    this.context = context;
	    this.alacarteList = alacarteList;
    }

	@Override
    public int getCount() {
	    return alacarteList.size();
    }

	@Override
    public OrderMenu.Alacarte getItem(int index) {
	    return alacarteList.get(index);
    }

	@Override
    public long getItemId(int index) {
	    // indexOf returns the first position holding an equal element, so the id equals the
	    // position unless an equal element appears earlier in the list.
	    return alacarteList.indexOf(getItem(index));
    }

	@Override
    public View getView(int index, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		// Rows are recycled: a view is inflated and its children cached in a ViewHolder tag only
		// when nothing reusable is passed in, so every field below must be set again on each call.
		if (convertView == null) {
			convertView = this.myInflater.inflate(R.layout.category_list_cell, parent, false);
 
			holder = new ViewHolder();
			holder.Name = (TextView) convertView.findViewById(R.id.text_category);
			holder.Count = (TextView) convertView.findViewById(R.id.text_count);
			holder.CategoryCellLayout = (RelativeLayout) convertView.findViewById(R.id.layout_category_cell);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// total number of ordered items in this category
		int count = 0;

		// Sums every quantity for this category, e.g. {a: 2, b: 3} gives a badge of 5, while a
		// total of 0 hides the badge.
		Map<String, Integer> itemList = DataHolder.getInstance().getOrderInfo().getAlacarteItemList(alacarteList.get(index).getGfs_guid());
		
		for (int itemCount : itemList.values()) {
			count += itemCount;
		}
		
		if (count > 0) {
			holder.Count.setVisibility(View.VISIBLE);
			holder.Count.setText(String.valueOf(count));
		}
		else {
			holder.Count.setVisibility(View.GONE);
		}
		
		holder.Name.setText(alacarteList.get(index).getName());
		
		// Both branches set background and colour because a recycled view keeps the previous row's
		// styling.
		if (selectedIndex == index) {
			holder.CategoryCellLayout.setBackgroundResource(R.drawable.bg_food_selected);
			holder.Name.setTextColor(Color.WHITE);
		}
		else
		{
			holder.CategoryCellLayout.setBackgroundResource(R.drawable.bg_food_unselected);
			holder.Name.setTextColor(Color.BLACK);
		}
 
		return convertView;
    }
	
	private class ViewHolder 
	{
		TextView Name;
		TextView Count;
		RelativeLayout CategoryCellLayout;
	}
	
	/**
	 * Takes effect only when the rows are next redrawn, for example after notifyDataSetChanged.
	 */
	public void setSelectedIndex(int Index)
	{
		selectedIndex = Index;
	}
}
