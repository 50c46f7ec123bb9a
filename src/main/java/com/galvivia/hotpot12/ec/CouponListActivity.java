/*
 * Lists the member's coupons fetched from the GetCoupon API and builds one grid item per coupon.
 * It runs in two modes, chosen by the "from" intent extra. In "Order" mode, usable coupons get
 * checkboxes pre-ticked from the order held in DataHolder, and the OK button writes the chosen
 * coupons back to that order. In "Main" mode, used coupons are also shown with an overlay, tapping
 * an image opens CouponInfoActivity, and the reload button clears the grid and fetches again.
 * couponArray and selectedCouponList are the state shared between the fetch callback, the checkbox
 * listeners and the OK handler.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListActivity extends AppCompatActivity {
    /**
     * Holds the "result" array from the latest successful fetch. The OK handler resolves selected
     * ids against it, so it is null until the first load succeeds.
     */
    JSONArray couponArray = null;
    GridLayout couponGrid;
    /**
     * Holds the coupon_ids currently ticked in Order mode. Ids are added on check and removed
     * (first occurrence) on uncheck.
     */
    List<String> selectedCouponList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_list);
        couponGrid = (GridLayout)findViewById(R.id.grid_coupon);
        // Every branch in this class compares the "from" extra with equals, so callers must supply
        // it, as "Order" or "Main".
        if(getIntent().getStringExtra("from").equals("Order")) {
            // The new params drop any rules the layout file gave the scroll view, and fix its
            // height at 430dp instead of filling the parent.
            RelativeLayout.LayoutParams rparam_scroll =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rparam_scroll.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    430, getResources().getDisplayMetrics());
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.setLayoutParams(rparam_scroll);

            Button btn_ok = (Button) findViewById(R.id.btn_ok);
            btn_ok.setVisibility(View.VISIBLE);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For each selected id, couponArray is scanned until the first coupon with
                    // that coupon_id, which is turned into a UseCoupon. Ids with no match are
                    // skipped. A JSONException on one coupon is logged and the scan continues with
                    // the next one. Because the map is keyed by coupon_id, a duplicated id yields
                    // one entry. For example, selecting ["A","C"] from coupons A, B, C gives a
                    // two-entry map.
                    Map<String, OrderInfo.UseCoupon> useCouponList = new HashMap<String, OrderInfo.UseCoupon>();
                    for (int i = 0; i < selectedCouponList.size(); i++) {
                        for (int j = 0; j < couponArray.length(); j++) {
                            try {
                                JSONObject coupon = couponArray.getJSONObject(j);
                                if (selectedCouponList.get(i).equals(coupon.getString("coupon_id"))) {
                                    OrderInfo.UseCoupon useCoupon = new OrderInfo.UseCoupon(coupon.getString("coupon_id"),
                                            coupon.getString("coupon_title"), coupon.getString("dcm_no"), coupon.getString("project_code"),
                                            coupon.getString("product_no"), coupon.getDouble("product_price"));
                                    useCouponList.put(coupon.getString("coupon_id"), useCoupon);
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The whole map replaces the order's previous selection, including with an
                    // empty map when nothing is ticked.
                    DataHolder.getInstance().getOrderInfo().setUseCouponList(useCouponList);
                    finish();
                }
            });

        }
        // The title bar is set up before the fetch, so the back and reload handlers are in place
        // while loading.
        initTitleBar();
        getCouponList();
    }

    /**
     * Runs the back button's listener, so the back key either finishes this screen (Order) or
     * starts MainActivity (Main).
     */
    @Override
    public void onBackPressed(){

        //點擊返回鍵，模擬點擊返回按鈕
        Button btn_back = (Button)getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn_back.performClick();
    }


    /**
     * Configures the shared titlebar layout differently per mode. If "from" is neither "Order" nor
     * "Main", only the action bar display flags are set.
     */
    private void initTitleBar(){
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.titlebar);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        // Order mode uses a fixed background and title colour, a small close icon as the back
        // button, and hides both info and reload.
        if(getIntent().getStringExtra("from").equals("Order")) {
            View customView = getSupportActionBar().getCustomView();
            customView.setBackground(null);
            customView.setBackgroundColor(Color.rgb(0xe5,0xe4,0xe3));
            Toolbar parent = (Toolbar) customView.getParent();
            parent.setContentInsetsAbsolute(0,0);
            TextView text_toolbar_title = (TextView) customView.findViewById(R.id.text_toolbar_title);
            text_toolbar_title.setText("使用優惠卷");
            text_toolbar_title.setBackground(null);
            text_toolbar_title.setTextColor(Color.rgb(0x5c,0x5d,0x5d));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            Button btn_back = (Button) customView.findViewById(R.id.btn_back);
            btn_back.setBackgroundResource(R.drawable.btn_webview_close);
            params.addRule(RelativeLayout.ALIGN_PARENT_START, 1);
            params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            // The close icon is 15dp square, pinned to the start edge and centred vertically, with
            // a 10dp start margin.
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            btn_back.setLayoutParams(params);
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            Button btn_info = (Button) customView.findViewById(R.id.btn_info);
            btn_info.setVisibility(View.GONE);
            Button btn_reload = (Button) customView.findViewById(R.id.btn_reload);
            btn_reload.setVisibility(View.GONE);
        }else if(getIntent().getStringExtra("from").equals("Main")){
            View customView = getSupportActionBar().getCustomView();

            Toolbar parent = (Toolbar) customView.getParent();
            parent.setContentInsetsAbsolute(0,0);

            TextView text_toolbar_title = (TextView) customView.findViewById(R.id.text_toolbar_title);
            text_toolbar_title.setText("我的優惠卷");
            text_toolbar_title.setBackground(null);

            Button btn_back = (Button) customView.findViewById(R.id.btn_back);
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // MainActivity is started without finishing this activity, so it stays on the
                    // back stack.
                    Intent intent = new Intent(CouponListActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            });
            Button btn_info = (Button) customView.findViewById(R.id.btn_info);
            btn_info.setVisibility(View.GONE);

            Button btn_reload = (Button) customView.findViewById(R.id.btn_reload);
            btn_reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getCouponList only appends views, so the grid must be emptied first or every
                    // item would appear twice.
                    couponGrid.removeAllViews();
                    getCouponList();
                }
            });
        }
    }

    /**
     * Shows a loading dialog and issues a GET to API.GetCoupon with an empty body. Both callbacks
     * dismiss the dialog first. Success checks the response's "code", then "data.status", and
     * either builds the grid, handles a lost login, or shows the server's message.
     */
    private void getCouponList(){
        final LoadingDialog loadingDialog = new LoadingDialog(CouponListActivity.this);
        loadingDialog.show();
        new RestClient(this, API.GET, APICode.GetCoupon,
                API.GetCoupon, "", new RestClient.Result() {
            @Override
            public void Success(String resultString) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObj = new JSONObject(resultString);
                    // Two levels are checked: the top-level "code" must equal HTTP_Status_OK, and
                    // then data.status picks the branch.
                    if(API.HTTP_Status_OK.equals(jsonObj.get("code").toString())){
                        JSONObject resultData = jsonObj.getJSONObject("data");

                        String status = resultData.getString("status");
                        if(API.API_Status_SUCCESS.equals(status)) {
                            // Each successful fetch replaces the array the OK handler searches.
                            couponArray = resultData.getJSONArray("result");
                            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final RelativeLayout layout_no_Coupon = (RelativeLayout) findViewById(R.id.layout_no_coupon);
                            // The empty-state layout is made visible only when the result has zero
                            // coupons.
                            if(couponArray.length() == 0){
                                layout_no_Coupon.setVisibility(View.VISIBLE);
                            }
                            for (int i = 0; i < couponArray.length(); i++) {

                                final JSONObject coupon = couponArray.getJSONObject(i);
                                View itemView = layoutInflater.inflate(R.layout.coupon_info, null);
                                ImageView imageView = (ImageView) itemView.findViewById(R.id.image_coupon);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                Picasso.with(CouponListActivity.this).load(coupon.getString("image_url")).error(R.drawable.pic_discount_loading).into(imageView);

                                TextView text_coupon_title = (TextView) itemView.findViewById(R.id.text_coupon_title);
                                text_coupon_title.setText(coupon.getString("coupon_title"));

                                TextView text_redeem_date_value = (TextView) itemView.findViewById(R.id.text_redeem_date_value);
                                text_redeem_date_value.setText(coupon.getString("active_date_s") + "-" + coupon.getString("active_date_e"));
                                text_redeem_date_value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                // Status "1" items are always added to the grid. Status "2" items
                                // get the used overlay and are added only in Main mode. Items with
                                // any other status are built but never added.
                                if(coupon.getString("status").equals("1")) {
                                    if (getIntent().getStringExtra("from").equals("Order")) {
                                        final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
                                        checkBox.setVisibility(View.VISIBLE);
                                        checkBox.setTag(coupon.getString("coupon_id"));
                                        // Coupons already in the order's map start ticked. The id
                                        // is added here, before the listener is attached, so
                                        // setChecked(true) does not add it a second time.
                                        if (DataHolder.getInstance().getOrderInfo().getUseCouponList() != null &&
                                                (DataHolder.getInstance().getOrderInfo().getUseCouponList().get(coupon.getString("coupon_id")) != null)) {
                                            checkBox.setChecked(true);
                                            selectedCouponList.add(coupon.getString("coupon_id"));
                                        }

                                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                if (isChecked) {
                                                    // The tag holds the coupon_id set above, so the
                                                    // listener needs no reference to the JSON object.
                                                    selectedCouponList.add(buttonView.getTag().toString());
                                                } else {
                                                    selectedCouponList.remove(buttonView.getTag().toString());
                                                }
                                            }
                                        });


                                    } else if (getIntent().getStringExtra("from").equals("Main")) {
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The extra keys match what CouponInfoActivity
                                                // reads. If a field is missing, the extras set
                                                // before it are kept and the activity still starts.
                                                Intent intent = new Intent(CouponListActivity.this, CouponInfoActivity.class);
                                                try {
                                                    intent.putExtra("title", coupon.getString("coupon_title"));
                                                    intent.putExtra("redeem_date", coupon.getString("active_date_s") + "-" + coupon.getString("active_date_e"));
                                                    intent.putExtra("image_url", coupon.getString("image_url"));
                                                    intent.putExtra("description", coupon.getString("description"));
                                                    intent.putExtra("remark", coupon.getString("remark"));
                                                    intent.putExtra("coupon_id", coupon.getString("coupon_id"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                    couponGrid.addView(itemView);
                                } else if(coupon.getString("status").equals("2")){
                                    RelativeLayout layoutUsed = (RelativeLayout) itemView.findViewById(R.id.layout_used);
                                    layoutUsed.setVisibility(View.VISIBLE);
                                    if (getIntent().getStringExtra("from").equals("Main")) {
                                        couponGrid.addView(itemView);
                                    }
                                }
                            }
                        }else if(API.API_Status_NONLOGIN.equals(status)){       //身分驗證失敗
                            CommonDialog dialog = new CommonDialog(CouponListActivity.this, "系統通知", "非登入狀態或已於其他裝置登入");
                            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferenceManager.setMemberToken(CouponListActivity.this,"");
                                    PreferenceManager.setMemberInfo(CouponListActivity.this,"");
                                    Intent intent = new Intent(CouponListActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);

                                }
                            });
                            dialog.show();
                        }
                        else{
                            // Any other data.status shows the server-supplied message.
                            MessageDialog.showMessage(CouponListActivity.this, "系統通知",resultData.getString("message"));
                        }
                    }
                    else{
                        // A non-OK top-level code shows the response's "error" field.
                        MessageDialog.showMessage(CouponListActivity.this, "系統通知",jsonObj.get("error").toString());
                    }
                }catch (JSONException e) {
                    // A parse error midway leaves the grid items added so far in place and shows
                    // the exception text.
                    MessageDialog.showMessage(CouponListActivity.this, "系統通知",e.toString());
                }
            }

            @Override
            public void Fail(String errorString) {
                loadingDialog.dismiss();
                // The network error dialog is posted to the UI thread through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(CouponListActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        }).execute();
    }

}
