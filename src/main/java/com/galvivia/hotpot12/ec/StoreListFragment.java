package com.galvivia.hotpot12.ec;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

/**
 * Store list of GetTicketActivity. The list is built from DataHolder's display list in
 * onCreateView, so the activity's detach/attach after changing that list shows the new one.
 */
public class StoreListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_list_fragment, container, false);

        final List<StoreInfo> storeInfoList = DataHolder.getInstance().getStoreListForDisplay();

        ListView listView = (ListView) view.findViewById(R.id.list_store);
        listView.setAdapter(new StoreAdapter(getActivity(), storeInfoList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // StoreInfoActivity reads the store from DataHolder for its title, and reads both
                // extras when a ticket is taken, so they are never left null.
                DataHolder.getInstance().setStoreInfo(storeInfoList.get(position));

                String latitude = ((GetTicketActivity) getActivity()).getLatitude();
                String longitude = ((GetTicketActivity) getActivity()).getLongitude();

                Intent intent = new Intent(getActivity(), StoreInfoActivity.class);
                intent.putExtra("Latitude", latitude == null ? "" : latitude);
                intent.putExtra("Longitude", longitude == null ? "" : longitude);
                startActivity(intent);
            }
        });

        return view;
    }
}
