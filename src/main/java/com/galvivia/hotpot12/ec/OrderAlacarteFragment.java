/*
 * Shows the à la carte categories in one list and, when a category is tapped, moves the selection
 * highlight in the category adapter and fills a second list with that category's items. The item
 * list gets a new OrderItemAdapter on every tap, built from the category's gfs_guid, its position,
 * its items and the shared category adapter.
 */
package com.galvivia.hotpot12.ec;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class OrderAlacarteFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_alacarte_fragment, container, false);
		final ListView categoryListView = (ListView) view.findViewById(R.id.list_category);
		final ListView itemListView = (ListView) view.findViewById(R.id.list_item);
		
		final OrderAlacarteAdapter alacarteAdapter = new OrderAlacarteAdapter(getActivity(), DataHolder.getInstance().getOrderMenu().getAlacarte());

		categoryListView.setAdapter(alacarteAdapter);

		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long arg3) {
				alacarteAdapter.setSelectedIndex(position);
				// Redraws the category rows so the highlight moves to the tapped position.
				alacarteAdapter.notifyDataSetChanged();
				// The category adapter and position are passed along with the category's gfs_guid
				// and items.
				itemListView.setAdapter(new OrderItemAdapter(getActivity(),
						OrderInfo.MENU_TYPE_ALACARTE, DataHolder.getInstance().getOrderMenu().getAlacarte().get(position).getGfs_guid(), position, alacarteAdapter, DataHolder.getInstance().getOrderMenu().getAlacarte().get(position).getItems()));
			}
		});

		return view;
	}

}
