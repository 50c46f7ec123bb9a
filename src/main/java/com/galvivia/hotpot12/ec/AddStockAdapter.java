/*
 * List adapter for the à la carte add-on items. Each row shows an item's name and optional
 * surcharge, plus plus and minus buttons. Starting counts come from the shared order's stock map,
 * keyed by item number. Edits change only this adapter's countList, which the caller reads through
 * getCountList. The buttons work only for dine-in single-channel orders, and the total across all
 * rows is capped by the order's add-stock limit.
 */
package com.galvivia.hotpot12.ec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AddStockAdapter extends BaseAdapter {
    private LayoutInflater myInflater;
    private List<OrderMenu.Item> itemList = null;
    private List<Integer> countList;
    private Context context;

    /**
     * countList runs parallel to listData index by index; items missing from the shared map start
     * at 0. For example, a map holding item number 7 with count 2 and items [7, 9] gives [2, 0].
     */
    public AddStockAdapter(Context context, List<OrderMenu.Item> listData) {
        this.myInflater = LayoutInflater.from(context);
        this.context = context;
        this.itemList = listData;
        countList = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            if (DataHolder.getInstance().getOrderInfo().getAlacarteStockOrderList().get(listData.get(i).getNo()) != null) {
                countList.add(DataHolder.getInstance().getOrderInfo().getAlacarteStockOrderList().get(listData.get(i).getNo()));
            }
            else
                countList.add(0);
        }
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public OrderMenu.Item getItem(int position) {
        return itemList.get(position);
    }

    /**
     * indexOf returns the first equal entry, so duplicate items share one id.
     */
    @Override
    public long getItemId(int position) {
        return itemList.indexOf(getItem(position));
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        /***custom handler for listView***/
        final ViewHolder holder;
        // Row views are recycled, and the ViewHolder caches child lookups in the view's tag.
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.item_list_cell, parent, false);
            holder = new ViewHolder();

            /***set the link between viewHolder and xml items***/
            holder.Item = (TextView) convertView.findViewById(R.id.text_item);
            holder.Price = (TextView) convertView.findViewById(R.id.text_price);
            holder.Unit = (TextView) convertView.findViewById(R.id.text_unit);
            holder.Info = (Button) convertView.findViewById(R.id.btn_product_info);
            holder.Push = (ImageView) convertView.findViewById(R.id.image_push);
            holder.Count = (TextView) convertView.findViewById(R.id.text_count);
            holder.Plus = (ImageButton) convertView.findViewById(R.id.btn_plus);
            holder.Minus = (ImageButton) convertView.findViewById(R.id.btn_minus);
            holder.Layout_Price = (LinearLayout) convertView.findViewById(R.id.layout_price);
            holder.Layout_Description = (RelativeLayout) convertView.findViewById(R.id.layout_description);
            holder.Layout_Add_Sub = (LinearLayout) convertView.findViewById(R.id.layout_add_sub);

            convertView.setTag(holder);
        }
        else{
            /***call the viewHolder***/
            holder = (ViewHolder) convertView.getTag();
        }

        // Takeout or big-channel orders get a green row with no add or subtract controls.
        if(DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO) || DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)) {
            convertView.setBackgroundColor(Color.rgb(142, 195, 31));
            holder.Layout_Add_Sub.setVisibility(View.GONE);
            holder.Item.setTextColor(Color.WHITE);
        }

        /***matching the data with each item***/
        final OrderMenu.Item itemData = itemList.get(position);

        /***set each item data***/
        holder.Item.setText(itemData.getName());
        holder.Item.setPadding((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10,
                context.getResources().getDisplayMetrics()), 0,0,0);

        // The surcharge row appears only for surcharge items with a positive price, and the cast
        // drops any fraction, so 35.9 shows as 35.
        if(itemData.getIsPriceAdd() && itemData.getPrice() > 0) {
            holder.Layout_Price.setVisibility(View.VISIBLE);
            holder.Price.setText("加價$" + String.valueOf((int)itemData.getPrice()));
        }
        else
            holder.Layout_Price.setVisibility(View.GONE);

        holder.Layout_Description.setVisibility(View.GONE);

        // The count shown is the row's edited one, which the shared map gets only when the caller
        // writes countList back.
        holder.Count.setText(String.valueOf(countList.get(position)));

        // Listeners are reattached on each bind, so they capture this bind's position and holder.
        holder.Minus.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                if(DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN) && DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_SINGLE)) {
                    // Counts never go below 0.
                    if(countList.get(position) > 0) {
                        int count = countList.get(position);
                        holder.Count.setText(String.valueOf(--count));
                        countList.set(position, count);
                    }
                }
            }
        });

        holder.Plus.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                int totalCount = 0;
                int count = countList.get(position);

                if(DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN) && DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_SINGLE)) {
                    // The limit applies to the sum over every row, not to each item alone.
                    for(int i = 0; i < countList.size(); i++) {
                        totalCount += countList.get(i);
                    }

                    // With a limit of 3 and counts [1, 2, 0], the total is 3 and 3 + 1 exceeds 3,
                    // so the click is ignored.
                    if((totalCount + 1) <= DataHolder.getInstance().getOrderInfo().getAddStockCount()) {
                        holder.Count.setText(String.valueOf(++count));
                        countList.set(position, count);
                    }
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
        Button Info;
        ImageView Push;
        ImageButton Plus;
        ImageButton Minus;
        LinearLayout Layout_Price;
        RelativeLayout Layout_Description;
        LinearLayout Layout_Add_Sub;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller also change what the rows
     * show.
     */
    public List<Integer> getCountList() {
        return countList;
    }
}
