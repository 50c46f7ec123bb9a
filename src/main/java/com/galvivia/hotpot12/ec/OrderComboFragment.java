/*
 * Builds the combo ordering screen. It shows a list of stocks chosen by order type and channel, a
 * detail panel for the tapped stock's additional item with plus and minus buttons and an info
 * dialog, and a button that opens a side-dish dialog. Quantities live in the shared DataHolder
 * combo order detail. The fields stockNo, itemCount and layoutAddlStock remember the last tapped
 * stock so that updateButton can refresh the button and the additional-item count. updateButton
 * runs when the item adapter reports a change and after side-dish choices are saved, so it relies
 * on onCreateView having assigned btn_next and layoutAddlStock first.
 */
package com.galvivia.hotpot12.ec;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class OrderComboFragment extends Fragment {
	
	private Button btn_next;
	private RelativeLayout layoutAddlStock;
	/**
	 * Shared by the plus and minus handlers and by updateButton, which all write the
	 * additional-item count here.
	 */
	private TextView itemCount;
	/**
	 * Number of the most recently tapped stock; it stays null until the first tap, and
	 * updateButton uses it to look up the additional-item count.
	 */
	private String stockNo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_combo_fragment, container, false);
		ListView stockListView = (ListView) view.findViewById(R.id.list_category);
		final ListView itemListView = (ListView) view.findViewById(R.id.list_item);
		
		final List<OrderMenu.Stock> stockList = new ArrayList<OrderMenu.Stock>();
		
		// Dine-in takes single or multi combo stocks by channel name, and to-go always takes
		// single combo stocks; any other type or channel leaves the list empty. The stocks are
		// copied one by one into a new list.
		if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN)) {
			if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_SINGLE)) {
				for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().size(); i++) {
					stockList.add(DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i));
				}
			}
			else if (DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)) {
				for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().size(); i++) {
					stockList.add(DataHolder.getInstance().getOrderMenu().getMulti_combo().getStocks().get(i));
				}
			}
		}
		else if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO)) {
			for (int i = 0; i < DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().size(); i++) {
				stockList.add(DataHolder.getInstance().getOrderMenu().getSingle_combo().getStocks().get(i));
			}
		}
		
		final OrderStockAdapter stockAdapter = new OrderStockAdapter(getActivity(), stockList);
		
		final TextView specialDescText = (TextView) view.findViewById(R.id.text_description);
		layoutAddlStock = (RelativeLayout) view.findViewById(R.id.layout_addl_stock);
		final RelativeLayout layoutDescription = (RelativeLayout) view.findViewById(R.id.layout_description);
		final LinearLayout layoutPrice = (LinearLayout) view.findViewById(R.id.layout_price);
		final TextView itemName = (TextView) view.findViewById(R.id.text_item);
		final TextView itemPrice = (TextView) view.findViewById(R.id.text_price);
		final TextView itemUnit = (TextView) view.findViewById(R.id.text_unit);
		itemCount = (TextView) view.findViewById(R.id.text_count);
		final Button btnInfo = (Button) view.findViewById(R.id.btn_product_info);
		final ImageView imagePush = (ImageView) view.findViewById(R.id.image_push);
		final ImageButton btnPlus = (ImageButton) view.findViewById(R.id.btn_plus);
		final ImageButton btnMinus = (ImageButton) view.findViewById(R.id.btn_minus);
		
		stockListView.setAdapter(stockAdapter);
		
		stockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position,
					long arg3) {
				
				// Recorded before the item adapter is attached, so any later updateButton call
				// reads the count for this stock.
				stockNo = stockList.get(position).getNo();
				stockAdapter.setSelectedIndex(position);
				stockAdapter.notifyDataSetChanged();
				OrderItemAdapter itemAdapter = new OrderItemAdapter(getActivity(), OrderInfo.MENU_TYPE_COMBO, stockList.get(position).getNo(), position, stockAdapter, stockList.get(position).getMain_course());
				itemListView.setAdapter(itemAdapter);
				// The reported mainCourseCount is not read here; updateButton takes both counts
				// from DataHolder itself.
				itemAdapter.setOnDataChangeListener(new OrderItemAdapter.OnDataChangeListener() {
					@Override
					public void onDataChanged(int mainCourseCount) {
						updateButton();
					}
		        });
				
				// An empty special description hides the text instead of showing a blank line.
				if (stockList.get(position).getSpecial_desc().equals("")) {
					specialDescText.setVisibility(View.GONE);
				} else {
					specialDescText.setVisibility(View.VISIBLE);
					specialDescText.setText(stockList.get(position).getSpecial_desc());
				}
				
				// A null additional stock hides the whole panel. Otherwise the plus, minus and
				// info listeners are set again on each tap, replacing those of the previously
				// tapped stock and capturing this position.
				if (stockList.get(position).getAddl_stock() == null) {
					layoutAddlStock.setVisibility(View.GONE);
				} else {
					layoutAddlStock.setVisibility(View.VISIBLE);
					itemName.setText(stockList.get(position).getAddl_stock().getItem().getName());
					// Shows the stored count, or 0 when this stock has no entry yet.
					if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getAddlStockList().get(stockList.get(position).getNo()) != null) {
						itemCount.setText(String.valueOf(DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getAddlStockList().get(stockList.get(position).getNo())));
					} else {
						itemCount.setText("0");
					}
					
					btnPlus.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Reads the current count from the displayed text, increments it and
							// stores it, so a shown value of 2 stores and shows 3.
							int count = Integer.valueOf(itemCount.getText().toString());
							DataHolder.getInstance().getOrderInfo().getComboOrderDetail().addAddlStock(stockList.get(position).getNo(), ++count);
							itemCount.setText(String.valueOf(count));
						}
					});
					
					btnMinus.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Acts only when the stock already has an entry, and lowers the stored
							// value by one, e.g. from 3 to 2.
							if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getAddlStockList().get(stockList.get(position).getNo()) != null) {
								int count = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getAddlStockList().get(stockList.get(position).getNo());
								DataHolder.getInstance().getOrderInfo().getComboOrderDetail().addAddlStock(stockList.get(position).getNo(), --count);
								itemCount.setText(String.valueOf(count));
							}
						}
					});
					
					if (stockList.get(position).getAddl_stock().getItem().getIsPriceAdd()) {
						layoutPrice.setVisibility(View.VISIBLE);
						// The cast to int drops any fractional part of the price before it is
						// shown.
						itemPrice.setText("$" + String.valueOf((int) stockList.get(position).getAddl_stock().getItem().getPrice()));
						itemUnit.setText("/" + stockList.get(position).getAddl_stock().getItem().getUnit());
					} else {
						layoutPrice.setVisibility(View.GONE);
					}
					
					// The description panel appears when the tag type is "1" or the product
					// description is non-empty. Tag "0" hides the push image, tag "1" shows it,
					// and any other tag leaves its visibility as it was. The info button appears
					// only when there is a description.
					if (stockList.get(position).getAddl_stock().getDescription().getTag_type().equals("1")
						|| !stockList.get(position).getAddl_stock().getDescription().getProduct_desc().equals("")) {
						layoutDescription.setVisibility(View.VISIBLE);
					
						if (stockList.get(position).getAddl_stock().getDescription().getTag_type().equals("0")) {
							imagePush.setVisibility(View.GONE);
						} else if (stockList.get(position).getAddl_stock().getDescription().getTag_type().equals("1")) {
							imagePush.setVisibility(View.VISIBLE);
						}
						
						if (stockList.get(position).getAddl_stock().getDescription().getProduct_desc().equals("")) {
							btnInfo.setVisibility(View.GONE);
						} else {
							btnInfo.setVisibility(View.VISIBLE);
							btnInfo.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// show() comes before the findViewById lookups because the
									// dialog's layout is installed when it is first shown. The
									// transparent window background lets the layout's own
									// background show through.
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setView(R.layout.product_info_dialog);
									final Dialog dialog = builder.create();
									dialog.show();
									dialog.setCanceledOnTouchOutside(false);
									dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
									
									ImageView imageView = (ImageView) dialog.findViewById(R.id.image_product);
									// Picasso loads the image URL asynchronously and puts
									// pic_product_loading in the view if the load fails.
									Picasso.with(getActivity())
										   .load(stockList.get(position).getAddl_stock().getDescription().getImg_url())
									       .error(R.drawable.pic_product_loading)
									       .into(imageView);
									
									TextView productName = (TextView) dialog.findViewById(R.id.text_product_name);
									productName.setText(stockList.get(position).getAddl_stock().getItem().getName());

									TextView productPrice = (TextView) dialog.findViewById(R.id.text_price);
									productPrice.setText(String.valueOf((int)stockList.get(position).getAddl_stock().getItem().getPrice()) + "元");
									
									TextView productDescription = (TextView) dialog.findViewById(R.id.text_description);
									productDescription.setText(stockList.get(position).getAddl_stock().getDescription().getProduct_desc());
									
									Button btn = (Button) dialog.findViewById(R.id.btn_close);
									btn.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
								}
							});
					}
				} else {
						// With neither a push tag nor a description, the whole description panel
						// is hidden.
						layoutDescription.setVisibility(View.GONE);
					}
				}
			}
		});
		
		btn_next = (Button) view.findViewById(R.id.btn_next);
		
		// When this flag is set the button starts hidden, and updateButton makes it visible again
		// once the counts are non-zero.
		if (AppConfig.HideSideDishButtonWhenNotUsed) {
			btn_next.setVisibility(View.INVISIBLE);
		}
		
		// The same text that updateButton sets when both counts are equal and non-zero.
		btn_next.setText("修改副食");
		btn_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog opens only when at least one main course or side dish has been
				// counted; otherwise the tap does nothing.
				if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount() > 0 || DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getSideDishCount() > 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setView(R.layout.side_dish_dialog);
					final Dialog dialog = builder.create();
					dialog.show();
					dialog.setCanceledOnTouchOutside(false);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					
					TextView mainCourseCountText = (TextView) dialog.findViewById(R.id.text_main_course_count);
					mainCourseCountText.setText("您點了" + String.valueOf(DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount()) + "份套餐");
					
					TextView sideDishCountText = (TextView) dialog.findViewById(R.id.text_side_dish_count);
					// Both texts use the main-course count, so the dialog asks for as many side
					// dishes as there are main courses.
					sideDishCountText.setText("請選擇" + String.valueOf(DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount()) + "份副食");
					
					ListView listView = (ListView) dialog.findViewById(R.id.list_side_dish);
					// Side-dish options always come from the single combo, whatever the channel.
					final SideDishAdapter adapter = new SideDishAdapter(getActivity(), DataHolder.getInstance().getOrderMenu().getSingle_combo().getSide_dish());
					listView.setAdapter(adapter);
		            
					Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
					btnOk.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							List<Integer> countList = adapter.getCountList();
							
							// Pairs countList entry i with single-combo side dish i, so both lists
							// must be in the same order. Each count is stored under the item
							// number, and then the button is refreshed.
							for (int i = 0; i < countList.size(); i++) {
								OrderMenu.ItemWithDescription item = DataHolder.getInstance().getOrderMenu().getSingle_combo().getSide_dish().get(i);
								DataHolder.getInstance().getOrderInfo().getComboOrderDetail().addSideDish(item.getItem().getNo(), countList.get(i));
							}
							
							updateButton();
							
							dialog.dismiss();
						}
					});
				}
			}
		});
		
		return view;
	}

	/**
	 * Compares the stored side-dish and main-course counts to choose the button's state. Both zero
	 * either hides the button or shows a prompt with the plain background. Equal counts restore
	 * the default text. With main 3 and side 5 the text asks to cancel 2, and with main 3 and side
	 * 1 it asks for 2 more; both of these use the finger background.
	 */
	public void updateButton() {
		int sideDishCount = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getSideDishCount();
		int mainCourseCount = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount();
		
		// Given that mainCourseCount is 0, this holds only when the side-dish count is also 0.
		if (mainCourseCount == 0 && sideDishCount == mainCourseCount) {
			
			if (AppConfig.HideSideDishButtonWhenNotUsed) {
				btn_next.setVisibility(View.INVISIBLE);
			}
			else {
				btn_next.setBackgroundResource(R.drawable.btn_next_step_bg);
				btn_next.setText("請先點餐");
			}
		} else if (sideDishCount == mainCourseCount) {
			btn_next.setVisibility(View.VISIBLE);
			btn_next.setBackgroundResource(R.drawable.btn_next_step_bg);
			btn_next.setText("修改副食");
		} else if (sideDishCount > mainCourseCount) {
			btn_next.setVisibility(View.VISIBLE);
			btn_next.setBackgroundResource(R.drawable.btn_next_step_bg_finger);
			int excessCount = sideDishCount - mainCourseCount;
			btn_next.setText("請取消" + String.valueOf(excessCount) + "份副食");
		} else {
			btn_next.setVisibility(View.VISIBLE);
			btn_next.setBackgroundResource(R.drawable.btn_next_step_bg_finger);
			int missingCount = mainCourseCount - sideDishCount;
			btn_next.setText("請選" + String.valueOf(missingCount) + "份副食");
		}
		
		// While the panel is shown, the count is refreshed from storage for the last tapped stock,
		// falling back to 0 when it has no entry.
		if (layoutAddlStock.getVisibility() == View.VISIBLE) {
			if (DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getAddlStockList().get(stockNo) != null) {
				itemCount.setText(String.valueOf(DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getAddlStockList().get(stockNo)));
			} else {
				itemCount.setText("0");
			}
		}
	}
}
