/*
 * Shows the items of one menu group as list rows, each with a name, an optional price, a quantity
 * counter and optional tag and info views. Each row reads its count from a map that the shared
 * order data holds for the group. Plus and minus clicks change that map, write the new count into
 * the shared order, refresh the enclosing adapter and, for combo groups, report a running
 * main-course count to a listener. Combo groups enforce a per-order main-course limit and a
 * one-stock rule for one channel; à la carte groups enforce a per-item cap.
 */
package com.galvivia.hotpot12.ec;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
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

import com.squareup.picasso.Picasso;
import com.galvivia.hotpot12.ec.OrderMenu.ItemWithDescription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderItemAdapter extends BaseAdapter {
    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView Item;
        TextView Price;
        TextView Unit;
        Button Info;
        ImageView Push;
        TextView Count;
        ImageButton Plus;
        ImageButton Minus;
        RelativeLayout Layout_Description;
        LinearLayout Layout_Price;
    }

    // 當主餐點出現變化的時候的 Listener
    private OnDataChangeListener mOnDataChangeListener;

    /**
     * Receives this adapter's running main-course count after plus or minus clicks in a combo
     * group.
     */
    public interface OnDataChangeListener {
        void onDataChanged(int mainCourseCount);
    }

    /**
     * Set Listener
     *
     * @param listener Listener
     */
    public void setOnDataChangeListener(OnDataChangeListener listener) {
        mOnDataChangeListener = listener;
    }

    private Context context;
    private LayoutInflater myInflater;
    /**
     * Key of the enclosing group, used both to fetch this group's count map and to record stock
     * and main-course changes.
     */
    private String ParentID;
    private int ParentPosition;
    /**
     * Cast to OrderStockAdapter for combo groups and to OrderAlacarteAdapter for à la carte
     * groups, so it must match Type.
     */
    private Object ParentAdapter;
    /**
     * Selects the combo or à la carte behaviour in getView and both click handlers.
     */
    private String Type;
    private List<ItemWithDescription> itemList;
    /**
     * Counts only clicks made through this adapter instance, starting at zero, so it is separate
     * from the order-wide main-course total.
     */
    private int mainCourseCount;

    public OrderItemAdapter(Context context, String Type, String ParentID, int ParentPosition, Object ParentAdapter, List<ItemWithDescription> itemList) {
        myInflater = LayoutInflater.from(context);
        this.context = context;
        this.Type = Type;
        this.ParentID = ParentID;
        this.ParentPosition = ParentPosition;
        this.ParentAdapter = ParentAdapter;
        this.itemList = itemList;

        // 初始化已經加入的主餐點數量。
        mainCourseCount = 0;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public ItemWithDescription getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to this item, so it matches the position
        // unless an earlier element is equal.
        return itemList.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means a new row is inflated and its views cached in the tag;
        // otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.item_list_cell, parent, false);
            holder = new ViewHolder();

            holder.Item = (TextView) convertView.findViewById(R.id.text_item);
            holder.Price = (TextView) convertView.findViewById(R.id.text_price);
            holder.Unit = (TextView) convertView.findViewById(R.id.text_unit);
            holder.Info = (Button) convertView.findViewById(R.id.btn_product_info);
            holder.Push = (ImageView) convertView.findViewById(R.id.image_push);
            holder.Count = (TextView) convertView.findViewById(R.id.text_count);
            holder.Plus = (ImageButton) convertView.findViewById(R.id.btn_plus);
            holder.Minus = (ImageButton) convertView.findViewById(R.id.btn_minus);
            holder.Layout_Description = (RelativeLayout) convertView.findViewById(R.id.layout_description);
            holder.Layout_Price = (LinearLayout) convertView.findViewById(R.id.layout_price);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stays an empty map when Type is neither combo nor à la carte.
        Map<String, Integer> itemCounts = new HashMap<>();
        if (Type.equals(OrderInfo.MENU_TYPE_COMBO)) {
            itemCounts = DataHolder.getInstance().getOrderInfo().getStockMainCourseList(ParentID);
        } else if (Type.equals(OrderInfo.MENU_TYPE_ALACARTE)) {
            itemCounts = DataHolder.getInstance().getOrderInfo().getAlacarteItemList(ParentID);
        }

        // The value is unboxed to int, so the map must hold an entry for every item number in the
        // list.
        int count = itemCounts.get(itemList.get(position).getItem().getNo());
        holder.Count.setText(String.valueOf(count));
        holder.Item.setText(itemList.get(position).getItem().getName());
        if (itemList.get(position).getItem().getIsPriceAdd()) {
            holder.Layout_Price.setVisibility(View.VISIBLE);
            // The cast to int drops any fraction, so a price of 120.5 shows as "$120".
            holder.Price.setText("$" + String.valueOf((int) itemList.get(position).getItem().getPrice()));
            holder.Unit.setText("/" + itemList.get(position).getItem().getUnit());
        } else {
            holder.Layout_Price.setVisibility(View.GONE);
        }

        // The click handlers capture this same map instance, so their puts change the shared order
        // state directly.
        final Map<String, Integer> finalItemCounts = itemCounts;
        holder.Minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the count again at click time, since other rows or earlier clicks may have
                // changed it since binding.
                int count = finalItemCounts.get(itemList.get(position).getItem().getNo());
                // Counts never go below zero, and a click at zero does nothing.
                if (count > 0) {
                    count--;
                    holder.Count.setText(String.valueOf(count));

                    finalItemCounts.put(itemList.get(position).getItem().getNo(), count);
                    // The group key, item number and new count go to the combo detail, which is
                    // also queried below for the order-wide total.
                    if (Type.equals(OrderInfo.MENU_TYPE_COMBO)) {
                        ((OrderStockAdapter) ParentAdapter).notifyDataSetChanged();
                        DataHolder.getInstance().getOrderInfo().getComboOrderDetail().addMainCourse(ParentID, itemList.get(position).getItem().getNo(), count);

                        // On the big channel, once the order's main-course total falls to zero,
                        // the group's stock entry is removed so another stock can be chosen.
                        if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG) && DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount() == 0 && DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getStockList().containsKey(ParentID)) {
                            DataHolder.getInstance().getOrderInfo().getComboOrderDetail().subtractStock(ParentID);
                        }

                        if (mOnDataChangeListener != null)
                            mOnDataChangeListener.onDataChanged(--mainCourseCount);
                    } else if (Type.equals(OrderInfo.MENU_TYPE_ALACARTE)) {
                        ((OrderAlacarteAdapter) ParentAdapter).notifyDataSetChanged();
                        DataHolder.getInstance().getOrderInfo().addAlacarteOrder(itemList.get(position).getItem().getNo(), count);
                    }
                }
            }
        });

        holder.Plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks below run before the increment, so a rejected click leaves the count,
                // map and order unchanged.
                int count = finalItemCounts.get(itemList.get(position).getItem().getNo());

                if (Type.equals(OrderInfo.MENU_TYPE_COMBO)) {
                    // On the big channel, once some main course exists, a group that is not
                    // already the chosen stock is rejected with a reminder.
                    if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG) && DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount() > 0 && !DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getStockList().containsKey(ParentID)) {
                        MessageDialog.showMessage(context, "貼心提醒", "一大鍋只需選一種湯底喔！請重新選擇！");
                        return;
                    }

                    // Compares the order-wide total plus one against the maximum; with a maximum
                    // of 6 and a total of 6, the click is refused.
                    if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount() + 1 > DataHolder.getInstance().getOrderInfo().getMaxMainCourseCount()) {
                        // Takeout orders get a dialog that can dial the store, and dine-in orders
                        // get a plain message; other types only refuse.
                        if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO)) {
                            CommonDialog dialog = new CommonDialog(context, "套餐超過上限", "目前APP僅提供預點6份以內餐點！如超過請致電門市，或重新修改數量！");
                            dialog.setNegativeButton("修改數量", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            dialog.setPositiveButton("撥打門市電話", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ACTION_DIAL opens the dialer with the number filled in and
                                    // does not place the call itself.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + DataHolder.getInstance().getOrderInfo().getStoreTelephone()));
                                    context.startActivity(intent);
                                }
                            });
                            dialog.show();
                        } else if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN)) {
                            MessageDialog.showMessage(context, "套餐超過上限", "您選擇的套餐數量超過用餐人數！請重新選擇！");
                        }

                        // Returns for every order type once the limit is reached, even when no
                        // dialog was shown.
                        return;
                    }
                } else if (Type.equals(OrderInfo.MENU_TYPE_ALACARTE)) {
                    // A MAX_ORDER_ITEM of zero or less turns the cap off; with a cap of 5, a count
                    // of 5 blocks the click.
                    if (AppConfig.MAX_ORDER_ITEM > 0 && count >= AppConfig.MAX_ORDER_ITEM) {
                        MessageDialog.showMessage(context, "貼心提醒", AppConfig.MAX_ORDER_ITEM_MSG);
                        return;
                    }
                }

                count++;
                holder.Count.setText(String.valueOf(count));

                // Updates the shared map before the order is written, so the parent adapter's
                // refresh sees the new count.
                finalItemCounts.put(itemList.get(position).getItem().getNo(), count);

                if (Type.equals(OrderInfo.MENU_TYPE_COMBO)) {
                    ((OrderStockAdapter) ParentAdapter).notifyDataSetChanged();
                    DataHolder.getInstance().getOrderInfo().getComboOrderDetail().addMainCourse(ParentID, itemList.get(position).getItem().getNo(), count);
                    // Off the big channel every group touched is added as stock; on it, only the
                    // first group is added while the stock list is empty.
                    if (!DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG) || DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getStockList().size() <= 0) {
                        DataHolder.getInstance().getOrderInfo().getComboOrderDetail().addStock(ParentID);
                    }

                    // 設定已經加入的主餐點數量。
                    ++mainCourseCount;
                    if (mOnDataChangeListener != null)
                        mOnDataChangeListener.onDataChanged(mainCourseCount);
                } else if (Type.equals(OrderInfo.MENU_TYPE_ALACARTE)) {
                    ((OrderAlacarteAdapter) ParentAdapter).notifyDataSetChanged();
                    DataHolder.getInstance().getOrderInfo().addAlacarteOrder(itemList.get(position).getItem().getNo(), count);
                }
            }
        });

        // The description area shows when the item is tagged "1" or has a description, and hides
        // only when both are absent.
        if (itemList.get(position).getDescription().getTag_type().equals("1") || !itemList.get(position).getDescription().getProduct_desc().equals("")) {
            holder.Layout_Description.setVisibility(View.VISIBLE);
        } else {
            holder.Layout_Description.setVisibility(View.GONE);
        }

        // Tag values other than "0" or "1" leave the image's visibility as it was on the reused
        // row.
        if (itemList.get(position).getDescription().getTag_type().equals("0")) {
            holder.Push.setVisibility(View.GONE);
        } else if (itemList.get(position).getDescription().getTag_type().equals("1")) {
            holder.Push.setVisibility(View.VISIBLE);
        }

        // The info listener is set only for items with a description; otherwise the button is
        // hidden.
        if (itemList.get(position).getDescription().getProduct_desc().equals("")) {
            holder.Info.setVisibility(View.GONE);
        } else {
            holder.Info.setVisibility(View.VISIBLE);
            holder.Info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(R.layout.product_info_dialog);
                    final Dialog dialog = builder.create();
                    // The dialog's views are looked up after show(), when the layout given to
                    // setView has been inflated into the window.
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ImageView imageView = (ImageView) dialog.findViewById(R.id.image_product);
                    // Falls back to the loading placeholder drawable when the image URL fails to
                    // load.
                    Picasso.with(context).load(itemList.get(position).getDescription().getImg_url()).error(R.drawable.pic_product_loading).into(imageView);
                    TextView productName = (TextView) dialog.findViewById(R.id.text_product_name);
                    productName.setText(itemList.get(position).getItem().getName());
                    TextView productPrice = (TextView) dialog.findViewById(R.id.text_price);
                    // The price is truncated to an int the same way as in the row, so 99.9 shows
                    // as "99元".
                    productPrice.setText(String.valueOf((int) itemList.get(position).getItem().getPrice()) + "元");
                    TextView productDescription = (TextView) dialog.findViewById(R.id.text_description);
                    productDescription.setText(itemList.get(position).getDescription().getProduct_desc());

                    Button btn = (Button) dialog.findViewById(R.id.btn_close);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Outside touches are disabled above, so this button, or the back key,
                            // closes the dialog.
                            dialog.dismiss();
                        }
                    });
                }
            });
        }

        return convertView;
    }
}
