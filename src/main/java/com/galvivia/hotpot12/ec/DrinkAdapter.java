/*
 * Lists the drinks that can go with a combo order, showing each drink's name, an optional extra
 * price and how many are chosen, with plus and minus buttons. The chosen counts sit in a drink map
 * keyed by item number. That map is inside the combo order detail of the order info from
 * DataHolder.getInstance(), so each bind reads the count again from there. Plus adds a drink only
 * while the total of all chosen drinks stays within a limit set by whether the order is takeaway
 * or dine-in. Minus has no such check, and neither button changes any price.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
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

import java.util.List;
import java.util.Map;

public class DrinkAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater myInflater;
    /**
     * Held by reference, not copied, so changes made by the caller show after
     * notifyDataSetChanged.
     */
    private List<OrderMenu.ItemWithDescription> itemList;

    /**
     * Caches the cell's child views and is kept in the row's tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder{
        TextView Item;
        TextView Price;
        TextView Unit;
        ImageView Push;
        Button Info;
        TextView Count;
        ImageButton Plus;
        ImageButton Minus;
        LinearLayout Layout_Price;
        RelativeLayout Layout_Description;
    }

    public DrinkAdapter(Context context,List<OrderMenu.ItemWithDescription> itemList) {
        this.myInflater = LayoutInflater.from(context);
        this.context = context;
        this.itemList = itemList;
    }

    @Override
    public int getCount() {
        return this.itemList.size();
    }

    @Override
    public OrderMenu.ItemWithDescription getItem(int position) {
        return this.itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf gives the first matching entry, so for a list without repeated items the id
        // equals position.
        return this.itemList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder cellHolder = null;

        // Inflates and looks up views only when there is no row to reuse; a reused row brings its
        // holder in the tag.
        if (convertView == null) {

            convertView = myInflater.inflate(R.layout.item_list_cell, parent, false);

            cellHolder = new ViewHolder();
            cellHolder.Item = (TextView) convertView.findViewById(R.id.text_item);
            cellHolder.Price = (TextView) convertView.findViewById(R.id.text_price);
            cellHolder.Unit = (TextView) convertView.findViewById(R.id.text_unit);
            cellHolder.Info = (Button) convertView.findViewById(R.id.btn_product_info);
            cellHolder.Push = (ImageView) convertView.findViewById(R.id.image_push);
            cellHolder.Count = (TextView) convertView.findViewById(R.id.text_count);
            cellHolder.Plus = (ImageButton) convertView.findViewById(R.id.btn_plus);
            cellHolder.Minus = (ImageButton) convertView.findViewById(R.id.btn_minus);
            cellHolder.Layout_Price = (LinearLayout) convertView.findViewById(R.id.layout_price);
            cellHolder.Layout_Description = (RelativeLayout) convertView.findViewById(R.id.layout_description);

            convertView.setTag(cellHolder);
        } else {
            cellHolder = (ViewHolder) convertView.getTag();
        }
        final OrderMenu.ItemWithDescription itemWithDescription = this.itemList.get(position);
        cellHolder.Item.setText(itemWithDescription.getItem().getName());

        // Only items flagged by getIsPriceAdd show the price section. The text is "$" plus the
        // price cast to int, which drops any fraction, followed by "/" and the unit. The else
        // branch hides the section again because a recycled cell may still show an earlier row's
        // price.
        if (itemWithDescription.getItem().getIsPriceAdd()) {
            cellHolder.Layout_Price.setVisibility(View.VISIBLE);
            cellHolder.Price.setText("$" + String.valueOf((int) itemWithDescription.getItem().getPrice()));
            cellHolder.Unit.setText("/" + itemWithDescription.getItem().getUnit());
        } else {
            cellHolder.Layout_Price.setVisibility(View.GONE);
        }

        // The description section is hidden for every drink row, on each bind.
        cellHolder.Layout_Description.setVisibility(View.GONE);

        // A drink with no map entry shows 0.
        if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList().get(itemWithDescription.getItem().getNo()) == null)
            cellHolder.Count.setText("0");
        else
            cellHolder.Count.setText(String.valueOf(DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList().get(itemWithDescription.getItem().getNo())));

        // The listeners need a final holder reference. They are reattached on every bind so a
        // recycled row's buttons act on the drink at its current position.
        final ViewHolder finalCellHolder = cellHolder;
        cellHolder.Minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Integer> drinkMap = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList();

                // Minus acts only on a drink that already has an entry; for example, a stored 2
                // becomes 1.
                if (drinkMap.get(itemWithDescription.getItem().getNo()) != null) {
                    int count = drinkMap.get(itemWithDescription.getItem().getNo()) - 1;
                    DataHolder.getInstance().getOrderInfo().getComboOrderDetail().addDrink(itemWithDescription.getItem().getNo(), count);
                    finalCellHolder.Count.setText(String.valueOf(count));
                }
            }
        });

        cellHolder.Plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Integer> drinkMap = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList();

                // Sums the counts of every drink in the map and picks out this drink's own count
                // in the same pass. The total is then raised by one to test whether one more drink
                // would still fit.
                int totalCount = 0;
                int count = 0;

                for (String key : drinkMap.keySet()) {
                    totalCount += drinkMap.get(key);

                    if (key.equals(itemWithDescription.getItem().getNo())) {
                        count = drinkMap.get(key);
                    }
                }

                ++totalCount;

                // Takeaway orders cap drinks at the combo's main course count, and dine-in orders
                // cap them at the order's maximum main course count. Example: with a limit of 3
                // and counts {A:1, B:1}, a press on A stores 2 (total 3). With {A:1, B:2} the
                // total would be 4, so the press changes nothing. Any other order type never adds
                // a drink.
                if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO)){
                    // 外帶
                    if (totalCount <= DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount()) {
                        DataHolder.getInstance().getOrderInfo().getComboOrderDetail().addDrink(itemWithDescription.getItem().getNo(), ++count);
                        finalCellHolder.Count.setText(String.valueOf(count));
                    }

                } else if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN)) {
                    // 內用
                    if (totalCount <= DataHolder.getInstance().getOrderInfo().getMaxMainCourseCount()) {
                        DataHolder.getInstance().getOrderInfo().getComboOrderDetail().addDrink(itemWithDescription.getItem().getNo(), ++count);
                        finalCellHolder.Count.setText(String.valueOf(count));
                    }

                }
            }
        });
        return convertView;
    }
}
