/*
 * Binds a list of stocks to rows of category_list_cell, reading each row's badge count from the
 * order in DataHolder when the row is bound. DataHolder's order info must be set before the list
 * is shown. The screen moves the highlight with setSelectedIndex, which only takes effect when
 * rows are bound again.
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

/**
 * Backs the stock list of the combo tab; each row shows the stock name, the total main courses
 * chosen for that stock, and a highlight on the selected row.
 */
public class OrderStockAdapter extends BaseAdapter {
    private LayoutInflater myInflater;
    /**
     * -1 matches no row, so nothing is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex = -1;
    Context context;
    List<OrderMenu.Stock> stockList;

    public OrderStockAdapter(Context context, List<OrderMenu.Stock> stockList) {
        myInflater = LayoutInflater.from(context);
        this.context = context;
        this.stockList = stockList;
    }

    @Override
    public int getCount() {
        return stockList.size();
    }

    @Override
    public OrderMenu.Stock getItem(int index) {
        return stockList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is the first position holding an equal stock, so equal stocks in the list share
        // an id.
        return stockList.indexOf(getItem(index));
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows reuse the ViewHolder kept in the tag, so every view below is set on each
        // bind to overwrite the previous row's state.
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

        // total number of main courses chosen for this stock; OrderItemAdapter writes this map and
        // calls notifyDataSetChanged, so the badge is read again on every bind.
        int count = 0;
        // The order info and the map it returns for this stock must not be null here. For example,
        // {A: 2, B: 1} gives a badge of 3, and an empty map hides the badge.
        Map<String, Integer> mainCourseList = DataHolder.getInstance().getOrderInfo().getStockMainCourseList(stockList.get(index).getNo());

        for (int itemCount : mainCourseList.values()) {
            count += itemCount;
        }

        if (count > 0) {
            holder.Count.setVisibility(View.VISIBLE);
            holder.Count.setText(String.valueOf(count));
        } else {
            holder.Count.setVisibility(View.GONE);
        }

        holder.Name.setText(stockList.get(index).getName());

        // Both branches set background and text colour, since a recycled row may have been the
        // selected one.
        if (selectedIndex == index) {
            holder.CategoryCellLayout.setBackgroundResource(R.drawable.bg_food_selected);
            holder.Name.setTextColor(Color.WHITE);
        } else {
            holder.CategoryCellLayout.setBackgroundResource(R.drawable.bg_food_unselected);
            holder.Name.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView Name;
        TextView Count;
        RelativeLayout CategoryCellLayout;
    }

    /**
     * Only stores the index; the highlight appears when the rows are bound again.
     */
    public void setSelectedIndex(int Index) {
        selectedIndex = Index;
    }
}
