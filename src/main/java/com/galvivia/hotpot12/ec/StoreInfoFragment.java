/*
 * Fills the store-detail page from the shared StoreInfo each time its view is created, showing the
 * address, phone, hours, parking, transport and memo. Tapping the phone opens the dialer. The
 * values are read only in onCreateView, so new data appears only when the view is created again.
 */
package com.galvivia.hotpot12.ec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StoreInfoFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.store_info_fragment, container, false);

        final StoreInfo storeInfo = DataHolder.getInstance().getStoreInfo();
        TextView tv = (TextView) view.findViewById(R.id.text_address_value);
        tv.setText(storeInfo.getAddress());
        tv = (TextView) view.findViewById(R.id.text_phone_value);
        tv.setText(storeInfo.getTelephone());
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the phone number from StoreInfo at tap time rather than from the label, so
                // it uses whatever number the shared object holds at that moment.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + storeInfo.getTelephone()));
                startActivity(intent);
            }
        });

        tv = (TextView) view.findViewById(R.id.text_open_hours_value);
        tv.setText(storeInfo.getBusinessHours());

        tv = (TextView) view.findViewById(R.id.text_parking_value);
        tv.setText(storeInfo.getParkingInfo());

        tv = (TextView) view.findViewById(R.id.text_bus_value);
        tv.setText(storeInfo.getTransportationInfo());

        tv = (TextView) view.findViewById(R.id.text_memo_value);
        tv.setText(storeInfo.getMemo());
        return view;
    }
}
