/*
 * Home screen: checks connectivity, sets up the title bar and loads a list of banner ads from the
 * server, then shows them in an auto-advancing looping pager. The ad response is turned into JSON
 * strings holding "url" and "image", the format LoopViewPagerAdapter reads. A Handler posts a
 * Runnable that moves one page every 3000 ms and reposts itself; onResume, onPause and touches on
 * the pager start and stop that chain. onClick sends each feature button to its screen or, when no
 * member token is stored, to a login screen tagged with the feature to open next.
 */
package com.galvivia.hotpot12.ec;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Ad entries as JSON strings; null until a successful response has been parsed.
     */
    private List<String> activityList;
    private LoopViewPager viewPager;
    /**
     * Created in setActivities; startTimer and stopTimer use it together with update.
     */
    private Handler handler;
    private Runnable update;
    /**
     * Set by the first back press so the second press exits.
     */
    private boolean exit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        LinearLayout networkLayout = (LinearLayout) findViewById(R.id.network_alert);
        // The alert is shown only when no connected, available network is found at creation.
        networkLayout.setVisibility(isInternetAvailable()?View.GONE:View.VISIBLE);

        initTitleBar();

        getActivityAdv();

        exit = false;
    }

    private void initTitleBar() {
        ActionBar actionbar = this.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setCustomView(R.layout.titlebar);
            actionbar.setDisplayShowCustomEnabled(true);
        }

        // The title bar on this screen shows no back, info or reload button.
        View v = this.getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setVisibility(View.GONE);

        btn = (Button) v.findViewById(R.id.btn_info);
        btn.setVisibility(View.GONE);

        btn = (Button) v.findViewById(R.id.btn_reload);
        btn.setVisibility(View.GONE);
    }

    private boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Returns false when there is no active network or it is not connected.
        if (networkInfo != null && networkInfo.isConnected()) {
            return networkInfo.isAvailable();
        } else {
            return false;
        }
    }

    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.btn_qrcode:
                // An empty stored token means the user is not logged in; the NextView extra tells
                // LoginActivity which screen to open afterwards.
                if (PreferenceManager.getMemberToken(this).equals("")) {
                    intent = new Intent(MainActivity.this, LoginActivity.class);
                    intent.putExtra("NextView", "QRCode");
                } else {
                    intent = new Intent(MainActivity.this, QRCodeActivity.class);
                }
                startActivity(intent);
                break;

            case R.id.btn_get_ticket:
                intent = new Intent(MainActivity.this, GetTicketActivity.class);
                startActivity(intent);
                break;

            case R.id.btn_query_ticket:
                intent = new Intent(MainActivity.this, TicketListActivity.class);
                startActivity(intent);
                break;

            case R.id.btn_member:
                if (PreferenceManager.getMemberToken(this).equals("")) {
                    intent = new Intent(MainActivity.this, LoginActivity.class);
                    intent.putExtra("NextView", "Member");
                } else {
                    intent = new Intent(MainActivity.this, MemberInfoActivity.class);
                }
                startActivity(intent);
                break;

            case R.id.btn_coupon:
                if (PreferenceManager.getMemberToken(this).equals("")) {
                    // Coupons go through LoginHintActivity instead; FLAG_ACTIVITY_NO_HISTORY keeps
                    // that hint screen out of the back stack once it is left.
                    intent = new Intent(MainActivity.this, LoginHintActivity.class);
                    intent.putExtra("NextView", "Coupon");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else {
                    intent = new Intent(MainActivity.this, CouponListActivity.class);
                    intent.putExtra("from", "Main");
                }
                startActivity(intent);
                break;

            case R.id.btn_order:
                // Ordering is reachable only when AppConfig.TakeOutEnable is set; otherwise the
                // click does nothing.
                if (AppConfig.TakeOutEnable) {
                    if (PreferenceManager.getMemberToken(this).equals("")) {
                        intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra("NextView", "Order_togo");
                    } else {
                        intent = new Intent(MainActivity.this, OrderStoreActivity.class);
                    }
                    startActivity(intent);
                }
                break;

            case R.id.btn_history:
                if (PreferenceManager.getMemberToken(this).equals("")) {
                    intent = new Intent(MainActivity.this, LoginActivity.class);
                    intent.putExtra("NextView", "OrderList");
                } else {
                    intent = new Intent(MainActivity.this, OrderListActivity.class);
                }
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only warns with a toast; the second press ends the whole process through
        // System.exit(1).
        if (exit) {
            System.exit(1);
        } else {
            exit = true;
            Toast.makeText(this, "再按一次返回鍵退出石二鍋", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        // The timer runs only with more than one ad, the same condition setActivities uses to
        // start it.
        if (activityList != null && activityList.size() > 1) {
            startTimer();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (activityList != null && activityList.size() > 1) {
            stopTimer();
        }
        super.onPause();
    }

    private void getActivityAdv() {

        // The loading dialog is dismissed on both success and failure.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        RestClient rest = new RestClient(this, API.GET, APICode.GetActivityAdv,
                API.GetActivityAdv, "",
                new RestClient.Result() {
                    @Override
                    public void Success(String result) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(result);
                            // Two checks: the response code must equal API.HTTP_Status_OK and
                            // data.status must equal API.API_Status_SUCCESS; each failure shows
                            // the server's message, and a parse error shows the exception text.
                            if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                                JSONObject result_data = json.getJSONObject("data");
                                String status = result_data.getString("status");

                                if (API.API_Status_SUCCESS.equals(status)) {
                                    JSONArray array = result_data.getJSONArray("result");

                                    activityList = new ArrayList<>();
                                    for (int x = 0; x<array.length(); x++) {
                                        // Renames the server fields link and img_url to url and
                                        // image, the keys the adapter reads.
                                        JSONObject data = new JSONObject();
                                        data.put("url", array.getJSONObject(x).getString("link"));
                                        data.put("image", array.getJSONObject(x).getString("img_url"));
                                        activityList.add(data.toString());
                                    }
                                    setActivities();
                                } else {
                                    MessageDialog.showMessage(MainActivity.this, "系統通知", result_data.getString("message"));
                                }
                            } else {
                                MessageDialog.showMessage(MainActivity.this, "系統通知", json.get("error").toString());
                            }
                        } catch (JSONException e) {
                            MessageDialog.showMessage(MainActivity.this, "系統通知", e.toString());
                        }
                    }

                    @Override
                    public void Fail(String error) {
                        loadingDialog.dismiss();
                        // The network dialog is shown on the UI thread through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NetworkDialog.show(MainActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                            }
                        });
                    }
                });
        rest.execute();
    }

    /**
     * Builds the banner from activityList: zero ads reveal the default image, one ad gets a plain
     * adapter with no timer or indicator, and more than one also gets the indicator, touch
     * handling and the timer.
     */
    private void setActivities() {

        viewPager = (LoopViewPager) findViewById(R.id.loopPager);
        LoopViewPagerIndicator indicator = (LoopViewPagerIndicator) findViewById(R.id.pagerIndicator);
        LoopViewPagerAdapter adapter = new LoopViewPagerAdapter(this, activityList);

        if (activityList.size() == 0) {
            ImageView imgview = (ImageView) findViewById(R.id.image_default_ad);
            imgview.setVisibility(View.VISIBLE);
        }

        handler = new Handler();
        update = new Runnable() {
            @Override
            public void run() {
                // Each run moves one page with animation and schedules the next run 3000 ms later,
                // so a single post keeps the chain going until removeCallbacks.
                viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
                handler.postDelayed(this, 3000);
            }
        };

        if (activityList.size() > 1) {
            viewPager.setAdapter(adapter, indicator);
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touch down pauses auto-advance, and lifting or cancelling restarts it with a
                    // full delay; returning false leaves the touch for the pager to handle as a
                    // swipe.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.d("test", "down");
                            stopTimer();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            Log.d("test", "up");
                            startTimer();
                            break;
                    }
                    return false;
                }
            });
            startTimer();
        } else {
            viewPager.setAdapter(adapter);
        }
    }

    /**
     * The first page change comes 3000 ms after this call.
     */
    private void startTimer() {
        // A chain already running (started while the screen was away) is replaced, not doubled.
        handler.removeCallbacks(update);
        handler.postDelayed(update, 3000);
        Log.d("test", "start");
    }

    private void stopTimer() {
        // Removing the pending post ends the chain, since update only reposts itself when it runs.
        handler.removeCallbacks(update);
        Log.d("test", "stop");
    }

    /**
     * Requests the LOG endpoint and checks the same code and status fields as getActivityAdv; the
     * result array and any failure are not acted on.
     */
    private void getLog() {

        RestClient rest = new RestClient(this, API.GET, APICode.LOG,
                API.LOG, "",
                new RestClient.Result() {
                    @Override
                    public void Success(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                                JSONObject result_data = json.getJSONObject("data");
                                String status = result_data.getString("status");

                                if (API.API_Status_SUCCESS.equals(status)) {
                                    JSONArray array = result_data.getJSONArray("result");

                                }
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void Fail(String error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                });
        rest.execute();
    }
}
