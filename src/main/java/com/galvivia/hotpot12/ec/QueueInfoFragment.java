/*
 * Fills the queue-status panel from the StoreInfo held by the DataHolder singleton, reading it
 * once when the view is created. For the personal and big-pot queues it shows the current ticket
 * number and the waiting group count. Each queue's button text, colour and clickability follow the
 * QueueStatus enable/disable value. The big-pot section also shows a message based on the table
 * count. The last update time is read from the store list JSON stored by PreferenceManager. Store
 * info must already be loaded, because it is used without a null check.
 */
package com.galvivia.hotpot12.ec;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueInfoFragment extends Fragment {

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.queue_info_fragment, container, false);

        StoreInfo storeInfo = DataHolder.getInstance().getStoreInfo();

        TextView tv;

        // personal table count
        tv = (TextView)view.findViewById(R.id.text_personal_table_count);
        // The personal table count is always blanked; no data is shown there.
        tv.setText("");

        // the status of personal table
        tv = (TextView)view.findViewById(R.id.text_personal_number_value);
        tv.setText(storeInfo.getPersonalPotStatus().getTicketNumber());

        tv = (TextView)view.findViewById(R.id.text_personal_count_value);
        tv.setText(storeInfo.getPersonalPotStatus().getWaitingCount() + "組");

        Button btn;
        btn = (Button) view.findViewById(R.id.btn_personal_ticket);
        // Status values other than ENABLE or DISABLE leave the button as the layout defines it.
        if (storeInfo.getPersonalPotStatus().getStatus() == QueueStatus.STATUS_ENABLE) {
            btn.setText("我要取號");
            btn.setBackgroundColor(Color.rgb(234, 181, 49));
            btn.setClickable(true);
        }
        else if (storeInfo.getPersonalPotStatus().getStatus() == QueueStatus.STATUS_DISABLE){
            btn.setText("暫停取號");
            btn.setBackgroundColor(Color.rgb(170, 170, 170));
            btn.setClickable(false);
        }

        // multiple table count
        tv = (TextView)view.findViewById(R.id.text_big_table_count);
        // A table count of zero shows a fixed notice instead of a count.
        if (storeInfo.getBigPotStatus().getTableCount() == 0){
            tv.setText("本店未提供共鍋桌型");
        }
        else {
            tv.setText("本店共鍋僅" + storeInfo.getBigPotStatus().getTableCount() + "桌");
        }



        // the status of big table
        tv = (TextView)view.findViewById(R.id.text_multiple_number_value);
        tv.setText(storeInfo.getBigPotStatus().getTicketNumber());

        tv = (TextView)view.findViewById(R.id.text_multiple_count_value);
        tv.setText(storeInfo.getBigPotStatus().getWaitingCount() + "組");

        btn = (Button) view.findViewById(R.id.btn_multiple_ticket);
        if (storeInfo.getBigPotStatus().getStatus() == QueueStatus.STATUS_ENABLE){
            btn.setText("我要取號");
            btn.setBackgroundColor(Color.rgb(234, 181, 49));
            btn.setClickable(true);
        }
        else if (storeInfo.getBigPotStatus().getStatus() == QueueStatus.STATUS_DISABLE){
            btn.setText("暫停取號");
            btn.setBackgroundColor(Color.rgb(170, 170, 170));
            btn.setClickable(false);
        }


        // last update time
        tv = (TextView)view.findViewById(R.id.text_last_update_time_value);
        // An empty stored list leaves the time blank. If the JSON does not parse or lacks
        // "update_time", a JSONException is printed and the field keeps its layout text.
        if(PreferenceManager.getStoreList(getActivity()).equals("")) {
            tv.setText("");
        } else {
            try {
                JSONObject jObject = new JSONObject(PreferenceManager.getStoreList(getActivity()));
                tv.setText(jObject.getString("update_time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

		return view;
	}

}
