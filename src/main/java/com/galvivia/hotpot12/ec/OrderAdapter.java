/*
 * Backs an order-history list: each OrderInfo becomes one order_list_cell row. getView reuses rows
 * through a ViewHolder stored as the view tag, and maps the order type to a label and the status
 * to the button's text and background. Tapping the status button of an order that is not cancelled
 * looks up the full order JSON in the cached order list and opens OrderInfoActivity with it.
 * Whether the network is connected only changes the status text that is shown.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapter extends BaseAdapter {
	/**
	 * String-only row model. Status values are compared against these constants with equals, so
	 * the server text must match them exactly.
	 */
	public static class OrderInfo {
		public static final String ORDER_STATUS_NONE = "暫無狀態";
		public static final String ORDER_STATUS_NOTTAKE = "已點餐";
		public static final String ORDER_STATUS_TAKE = "已取餐";
		public static final String ORDER_STATUS_CANCEL = "已取消";

		private String StoreName;
		private String StoreNo;
		private String OrderNo;
		private String OrderType;
		private String OrderPrice;
		private String CreateTime;
		private String Status;

		public OrderInfo(String storeName, String storeNo, String orderNo, String orderType, String orderPrice, String createTime, String status) {
			this.StoreName = storeName;
			this.StoreNo = storeNo;
			this.OrderNo = orderNo;
			this.OrderType = orderType;
			this.OrderPrice = orderPrice;
			this.CreateTime = createTime;
			this.Status = status;
		}

		public String getStoreName() {
			return StoreName;
		}

		public void setStoreName(String storeName) {
			StoreName = storeName;
		}

		public String getStoreNo() {
			return StoreNo;
		}

		public void setStoreNo(String storeNo) {
			StoreNo = storeNo;
		}

		public String getOrderNo() {
			return OrderNo;
		}

		public void setOrderNo(String orderNo) {
			OrderNo = orderNo;
		}

		public String getOrderType() {
			return OrderType;
		}

		public void setOrderType(String orderType) {
			OrderType = orderType;
		}

		public String getOrderPrice() {
			return OrderPrice;
		}

		public void setOrderPrice(String orderPrice) {
			OrderPrice = orderPrice;
		}

		public String getCreateTime() {
			return CreateTime;
		}

		public void setCreateTime(String createTime) {
			CreateTime = createTime;
		}

		public String getStatus() {
			return Status;
		}

		public void setStatus(String status) {
			Status = status;
		}
	}

	/**
	 * The adapter keeps the caller's list reference, and getCount, getItem and getView all read it
	 * directly.
	 */
	private LayoutInflater myInflater;
	private List<OrderInfo> listOrderInfo;
	private Context context;

	private class ViewHolder {
		TextView storeName;
		TextView createTime;
		TextView orderType;
		TextView orderNo;
		TextView orderPrice;
		Button orderStatus;
	}

	public OrderAdapter(Context context, List<OrderInfo> listOrderInfo) {
		myInflater = LayoutInflater.from(context);
		this.listOrderInfo = listOrderInfo;
		this.context = context;
	}

	@Override
	public int getCount() {
		return listOrderInfo.size();
	}

	@Override
	public OrderInfo getItem(int position) {
		return listOrderInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		// OrderInfo does not override equals, so indexOf finds the object itself. The id equals
		// position unless the same instance also appears earlier in the list.
		return listOrderInfo.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
	    // A null convertView means a fresh row: it is inflated and its child views are cached in a
	    // holder. A recycled row reuses its holder, so every field below must be set again.
	    if (convertView == null) {
	    	holder = new ViewHolder();
	        convertView = myInflater.inflate(R.layout.order_list_cell, parent, false);

			holder.storeName = (TextView) convertView.findViewById(R.id.text_store_name);
			holder.createTime = (TextView) convertView.findViewById(R.id.text_create_time);
			holder.orderType = (TextView) convertView.findViewById(R.id.text_type);
			holder.orderNo = (TextView) convertView.findViewById(R.id.text_order_no);
	        holder.orderPrice = (TextView) convertView.findViewById(R.id.text_order_price);
	        holder.orderStatus = (Button) convertView.findViewById(R.id.btn_order_status);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }

		final OrderInfo orderInfo = listOrderInfo.get(position);

		holder.storeName.setText(orderInfo.getStoreName());
		holder.createTime.setText(orderInfo.getCreateTime());
		// A type other than "dinein" or "togo" shows no type.
		if (orderInfo.getOrderType().equals("dinein")) {
			holder.orderType.setText("內用");
		} else if (orderInfo.getOrderType().equals("togo")) {
			holder.orderType.setText("外帶");
		} else {
			holder.orderType.setText("");
		}
		holder.orderNo.setText(orderInfo.getOrderNo());
		holder.orderPrice.setText("$" + orderInfo.getOrderPrice());
		// Only ORDER_STATUS_NOTTAKE ("已點餐") gets the green background.
		if (orderInfo.getStatus().equals(OrderInfo.ORDER_STATUS_NOTTAKE)) {
			holder.orderStatus.setBackgroundResource(R.drawable.bg_take_order_green);
		} else {
			holder.orderStatus.setBackgroundResource(R.drawable.bg_take_order_brown);
		}
		if (orderInfo.getStatus().equals(OrderInfo.ORDER_STATUS_CANCEL)) {
			holder.orderStatus.setText(orderInfo.getStatus());
			// recycled rows may still carry the listener of another order
			holder.orderStatus.setOnClickListener(null);
		} else {
			// With no connection the button shows ORDER_STATUS_NONE, but the background chosen
			// above and the click listener below still follow the real status.
			if (!isInternetAvailable()) {
				holder.orderStatus.setText(OrderInfo.ORDER_STATUS_NONE);
			} else {
				holder.orderStatus.setText(orderInfo.getStatus());
			}
			holder.orderStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, OrderInfoActivity.class);

					JSONObject orderObj = new JSONObject();
					try {
						// Looks in the cached order list for the first entry whose uid matches the
						// cached member's uid and whose take_no and store_no equal this row's
						// order and store numbers. For example, a row with orderNo "A12" and
						// storeNo "S3" needs take_no "A12" and store_no "S3". If the list is
						// empty, nothing matches, or the JSON fails, "{}" is passed instead.
						if (!PreferenceManager.getOrderList(context).equals("")) {
							JSONObject memberInfo = new JSONObject(PreferenceManager.getMemberInfo(context));
							JSONArray orderArray = new JSONArray(PreferenceManager.getOrderList(context));

							for (int i = 0; i < orderArray.length(); i++) {
								JSONObject jsonObject = orderArray.getJSONObject(i);

								if (jsonObject.getString("uid").equals(memberInfo.getString("uid")) &&
										jsonObject.getString("take_no").equals(orderInfo.getOrderNo()) &&
										jsonObject.getString("store_no").equals(orderInfo.getStoreNo())) {

									orderObj = orderArray.getJSONObject(i);
									break;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					intent.putExtra("order_info", orderObj.toString());
					context.startActivity(intent);
				}
			});
		}

	    return convertView;
	}

	/**
	 * Returns false when there is no active network. Otherwise returns true only when the network
	 * is both connected and available. It is queried on each bind of a row that is not cancelled.
	 */
	private boolean isInternetAvailable() {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return info.isAvailable();
		} else {
			return false;
		}
	}
}
