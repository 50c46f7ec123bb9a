package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the side-dish dialog. countList buffers the quantity edited per row position;
 * nothing is written to the order until the dialog's OK button does so with getCountList().
 */
public class SideDishAdapter extends BaseAdapter {
    private LayoutInflater myInflater;
    private List<OrderMenu.ItemWithDescription> itemList;
    private List<Integer> countList;

    public SideDishAdapter(Context context, List<OrderMenu.ItemWithDescription> listData) {
        this.myInflater = LayoutInflater.from(context);
        this.itemList = listData;
        countList = new ArrayList<>();
        // countList starts from the side dishes already in the combo, 0 where the map has no
        // entry, and stays index-aligned with itemList.
        for (int i = 0; i < listData.size(); i++) {
            Integer count = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getSideDishList().get(listData.get(i).getItem().getNo());
            if (count != null)
                countList.add(count);
            else
                countList.add(0);
        }
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public OrderMenu.ItemWithDescription getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return itemList.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.item_list_cell, parent, false);
            holder = new ViewHolder();

            holder.Item = (TextView) convertView.findViewById(R.id.text_item);
            holder.Price = (TextView) convertView.findViewById(R.id.text_price);
            holder.Unit = (TextView) convertView.findViewById(R.id.text_unit);
            holder.Count = (TextView) convertView.findViewById(R.id.text_count);
            holder.Plus = (ImageButton) convertView.findViewById(R.id.btn_plus);
            holder.Minus = (ImageButton) convertView.findViewById(R.id.btn_minus);
            holder.Layout_Price = (LinearLayout) convertView.findViewById(R.id.layout_price);
            holder.Layout_Description = (RelativeLayout) convertView.findViewById(R.id.layout_description);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final OrderMenu.ItemWithDescription itemData = itemList.get(position);
        holder.Item.setText(itemData.getItem().getName());

        // The price panel appears only for side dishes that add to the price, as in DrinkAdapter.
        if (itemData.getItem().getIsPriceAdd()) {
            holder.Layout_Price.setVisibility(View.VISIBLE);
            holder.Price.setText("$" + String.valueOf((int) itemData.getItem().getPrice()));
            holder.Unit.setText("/" + itemData.getItem().getUnit());
        } else {
            holder.Layout_Price.setVisibility(View.GONE);
        }

        holder.Layout_Description.setVisibility(View.GONE);

        holder.Count.setText(String.valueOf(countList.get(position)));

        holder.Minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countList.get(position) > 0) {
                    int count = countList.get(position);
                    holder.Count.setText(String.valueOf(--count));
                    countList.set(position, count);
                }
            }
        });

        holder.Plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One side dish per main course: a plus is accepted only while the buffered total
                // stays within the combo's main-course count.
                int totalCount = 0;
                for (int i = 0; i < countList.size(); i++) {
                    totalCount += countList.get(i);
                }

                if ((totalCount + 1) <= DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount()) {
                    int count = countList.get(position);
                    holder.Count.setText(String.valueOf(++count));
                    countList.set(position, count);
                }
            }
        });

        return convertView;
    }

    /*** Objects for a single cell***/
    private class ViewHolder {
        TextView Item;
        TextView Price;
        TextView Unit;
        TextView Count;
        ImageButton Plus;
        ImageButton Minus;
        LinearLayout Layout_Price;
        RelativeLayout Layout_Description;
    }

    /**
     * Returns the live list itself, index-aligned with the list given to the constructor.
     */
    public List<Integer> getCountList() {
        return countList;
    }
}
