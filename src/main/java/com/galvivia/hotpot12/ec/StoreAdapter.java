/*
 * Supplies store rows to a list view, reusing row views through a holder kept as the view tag.
 * Each bind writes the store name and shows a distance only when location permission is granted
 * and a network or GPS provider is on. It then writes each queue state as a waiting count or a
 * fixed paused label. The list passed in is held by reference and read on every call, so changes
 * to it show once the view rebinds.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class StoreAdapter extends BaseAdapter {
    private LayoutInflater myInflater;
    private List<StoreInfo> listStoreInfo;
    private Context context;

    public StoreAdapter(Context context, List<StoreInfo> list) {
        myInflater = LayoutInflater.from(context);
        listStoreInfo = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return listStoreInfo.size();
    }

    @Override
    public StoreInfo getItem(int i) {
        return listStoreInfo.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the first index holding the same object. That equals i unless the object also
        // sits earlier in the list, because StoreInfo keeps Object's identity-based equals.
        return listStoreInfo.indexOf(getItem(i));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available. A row is inflated, its child
        // views are looked up once and stored as the tag, and later binds reuse them.
        if(convertView == null) {
            convertView = myInflater.inflate(R.layout.store_listview_item, parent, false);
            holder = new ViewHolder();

            holder.storeName = (TextView)convertView.findViewById(R.id.text_store_name);
            holder.personalQueueValue = (TextView)convertView.findViewById(R.id.text_personal_queue_value);
            holder.bigQueueValue = (TextView)convertView.findViewById(R.id.text_big_queue_value);
            holder.distanceValue = (TextView)convertView.findViewById(R.id.text_distance_value);
            holder.layoutDistance = (LinearLayout)convertView.findViewById(R.id.layout_distance);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        StoreInfo storeInfo = getItem(position);
        holder.storeName.setText(storeInfo.getName());

        // The distance row is hidden unless fine or coarse location is granted.
        if(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            holder.layoutDistance.setVisibility(View.GONE);
        }
        else {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // With permission granted, the distance is still hidden when both the network and GPS
            // providers are off.
            if(!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                holder.layoutDistance.setVisibility(View.GONE);
            }
            else {
                holder.layoutDistance.setVisibility(View.VISIBLE);

                //計錄距目前位置
                if(storeInfo.getDistance() < 1000) {
                    // Values under 1000 are truncated to a whole number, so 850.7 shows as 850
                    // with the first unit suffix.
                    holder.distanceValue.setText((int) storeInfo.getDistance() + "\u516c\u5c3a");
                }
                else {
                    // From 1000 up the value is divided by 1000 and rounded to one decimal: 1234
                    // becomes 1.234, times 10 is 12.34, rounded to 12, and is shown as 1.2 with
                    // the second suffix.
                    float distance = storeInfo.getDistance() / 1000;
                    holder.distanceValue.setText((Math.round(distance * 10d) / 10d) + "\u516c\u91cc");
                }
            }
        }

        //個鍋排隊狀態計錄
        if(storeInfo.getPersonalPotStatus().getStatus() == QueueStatus.STATUS_ENABLE) {
            // Only STATUS_ENABLE and STATUS_DISABLE write text: enabled shows the waiting count
            // with a suffix, disabled a fixed label, and any other status writes nothing.
            holder.personalQueueValue.setText(storeInfo.getPersonalPotStatus().getWaitingCount() + "\u7d44");
        }
        else if(storeInfo.getPersonalPotStatus().getStatus() == QueueStatus.STATUS_DISABLE) {
            holder.personalQueueValue.setText("\u66ab\u505c\u53d6\u865f");
        }

        //大鍋排隊狀態計錄
        if(storeInfo.getBigPotStatus().getStatus() == QueueStatus.STATUS_ENABLE) {
            holder.bigQueueValue.setText(storeInfo.getBigPotStatus().getWaitingCount() + "\u7d44");
        }
        else if(storeInfo.getBigPotStatus().getStatus() == QueueStatus.STATUS_DISABLE) {
            holder.bigQueueValue.setText("\u66ab\u505c\u53d6\u865f");
        }

        return convertView;
    }

    /**
     * Keeps the child views found for one inflated row so later binds skip findViewById.
     */
    private class ViewHolder {
        TextView storeName;
        TextView personalQueueValue;
        TextView bigQueueValue;
        TextView distanceValue;
        LinearLayout layoutDistance;
    }
}
