/*
 * Feeds a ListView with discount rows, each showing the discount's name and how many of it are
 * ordered, with plus and minus buttons that change that count. The counts live in a map keyed by
 * dcm number inside the order info returned by DataHolder.getInstance(), not in the adapter. Each
 * time a row is bound, the displayed number is read again from that map. A click updates the map
 * and the row's count text. When an OnDataChangeListener is set, the click also shifts the order's
 * total price by the discount's product price and notifies the listener.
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

public class DiscountAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater myInflater;
    /**
     * Held by reference, not copied, so changes the caller makes to this list appear after
     * notifyDataSetChanged.
     */
    private List<DiscountOrder> discountList;

    /**
     * Pairs a discount with a source string; the adapter code here reads only the discount.
     */
    public static class DiscountOrder
    {
        OrderMenu.Discount Discount;
        String Source;

        public DiscountOrder(OrderMenu.Discount discount, String source){
            this.Discount = discount;
            this.Source = source;
        }

        public OrderMenu.Discount getDiscount() {
            return Discount;
        }

        public void setDiscount(OrderMenu.Discount discount) {
            Discount = discount;
        }

        public String getSource() {
            return Source;
        }

        public void setSource(String source) {
            Source = source;
        }
    }

    /**
     * Caches a cell's child views and is stored in the row with setTag, so a recycled row skips
     * the findViewById lookups.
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

    /**
     * Called after a plus or minus click has changed a count and the total price. If none is set,
     * counts still change but the total price is left as it was.
     */
    public interface OnDataChangeListener {
        void onDataChanged();
    }
    private OnDataChangeListener mOnDataChangeListener;
    public void setOnDataChangeListener(OnDataChangeListener onDataChangeListener) {
        mOnDataChangeListener = onDataChangeListener;
    }

    public DiscountAdapter(Context context,List<DiscountOrder> discountList) {
        this.myInflater = LayoutInflater.from(context);
        this.context = context;
        this.discountList = discountList;
    }

    @Override
    public int getCount() {
        return this.discountList.size();
    }

    @Override
    public DiscountOrder getItem(int position) {
        return this.discountList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first matching entry, so for a list with no repeated entries the id
        // equals position.
        return this.discountList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder cellHolder = null;

        // A null convertView means there is no row to reuse, so a cell is inflated and its views
        // are looked up once. Otherwise the holder kept in the tag is reused.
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
        final OrderMenu.Discount discount = this.discountList.get(position).getDiscount();
        cellHolder.Item.setText(discount.getDcm_name());

        // Discount rows show neither the price nor the description section. Visibility is set on
        // every bind, so the row does not depend on the layout's defaults.
        cellHolder.Layout_Price.setVisibility(View.GONE);
        cellHolder.Layout_Description.setVisibility(View.GONE);

        // A discount with no map entry yet shows 0.
        if (DataHolder.getInstance().getOrderInfo().getDiscountOrderList().get(discount.getDcm_no()) == null)
            cellHolder.Count.setText("0");
        else
            cellHolder.Count.setText(String.valueOf(DataHolder.getInstance().getOrderInfo().getDiscountOrderList().get(discount.getDcm_no())));

        // The anonymous listeners need a final reference to the holder. They are set again on
        // every bind, so a recycled row's buttons act on the discount at its current position, not
        // the one the row showed before.
        final ViewHolder finalCellHolder = cellHolder;
        cellHolder.Minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Integer> discountMap = DataHolder.getInstance().getOrderInfo().getDiscountOrderList();

                // Minus does nothing until the discount has an entry, which happens after the
                // first plus. For example, a stored 2 becomes 1, and with a listener set the total
                // drops by one product price.
                if (discountMap.get(discount.getDcm_no()) != null) {
                    int count = discountMap.get(discount.getDcm_no()) - 1;
                    DataHolder.getInstance().getOrderInfo().addDiscountOrderList(discount.getDcm_no(), count);
                    finalCellHolder.Count.setText(String.valueOf(count));

                    if (mOnDataChangeListener != null) {
                        DataHolder.getInstance().getOrderInfo().setTotalPrice(DataHolder.getInstance().getOrderInfo().getTotalPrice() - discount.getProduct_price());
                        mOnDataChangeListener.onDataChanged();
                    }
                }
            }
        });

        cellHolder.Plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Integer> discountMap = DataHolder.getInstance().getOrderInfo().getDiscountOrderList();

                // Plus starts from 0 when there is no entry, so the first press stores 1. A stored
                // 1 becomes 2, and the total rises by one product price when a listener is set.
                int count = 0;

                if (discountMap.get(discount.getDcm_no()) != null)
                    count = discountMap.get(discount.getDcm_no());

                DataHolder.getInstance().getOrderInfo().addDiscountOrderList(discount.getDcm_no(), ++count);
                finalCellHolder.Count.setText(String.valueOf(count));

                if (mOnDataChangeListener != null) {
                    DataHolder.getInstance().getOrderInfo().setTotalPrice(DataHolder.getInstance().getOrderInfo().getTotalPrice() + discount.getProduct_price());
                    mOnDataChangeListener.onDataChanged();
                }
            }
        });

        return convertView;
    }
}
