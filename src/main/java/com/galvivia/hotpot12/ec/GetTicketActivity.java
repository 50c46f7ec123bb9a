/*
 * Shows the online ticket screen. It loads the store list, works out each store's distance from
 * the device, fetches live queue counts, and shows the stores in one fragment container as a list,
 * a map or a no-location notice. On start it asks for fine location only when neither location
 * permission is held, and it then calls getStoreList in every case. getStoreList caches any new
 * list in PreferenceManager and fills DataHolder, then builds the city spinner, sets distances and
 * starts a queue request. The queue callbacks filter and sort the stores with setDisplayList and
 * show them through setUpFragment. DataHolder's full list and display list are shared state, and
 * each change to the display list is followed by a detach and reattach of the current fragment.
 */
package com.galvivia.hotpot12.ec;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener only so calculateDistance can register this activity for location
 * updates; the listener callbacks at the end of the class do nothing.
 */
public class GetTicketActivity extends AppCompatActivity implements LocationListener {
    LoadingDialog loadingDialog = new LoadingDialog(this);
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int PERMISSIONS_REQUEST_FINE_LOCATION = 1;
    int StoreCount = 0;
    /**
     * Last known position as text, set by calculateDistance. It is an empty string when a
     * permission is held but no fix exists, and it is left untouched (null at first) when no
     * location permission is held.
     */
    String Latitude;
    String Longitude;
    Button btnSearchByLocation;
    Spinner spinnerCity;
    /**
     * Counts the queue requests still outstanding in getWaitingCount. Each callback decrements it,
     * and the callback that brings it to zero rebuilds the display. Every reload assigns it afresh
     * before sending.
     */
    int updateCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_ticket);
        initTitleBar();

        // Init
        btnSearchByLocation = (Button) findViewById(R.id.btn_location);
        // Holds the city filter; it stays empty until initButtonAndSpinner fills it after the
        // store list arrives.
        spinnerCity = (Spinner) findViewById(R.id.spinner_district);

        // The store list is fetched either way; when neither permission is held, the fetch waits
        // until the user answers the prompt in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_FINE_LOCATION);
        } else {
            getStoreList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // The grant result is not inspected, so loading goes ahead whether or not permission was
        // given. A missing permission shows up later as the no-location fragment that
        // setUpFragment picks.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FINE_LOCATION: {
                getStoreList();
            }
        }
    }

    /**
     * Replaces the action bar title with the custom titlebar layout and wires its back, info and
     * reload buttons.
     */
    private void initTitleBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.titlebar);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        View v = getSupportActionBar().getCustomView();

        // Zero insets let the custom view span the full toolbar width instead of starting after
        // the default left inset.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        tv.setText("線上取號");
        tv.setBackground(null);

        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back opens MainActivity as a new activity rather than finishing this one;
                // onBackPressed routes the system back key here as well.
                Intent intent = new Intent(GetTicketActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        Button btnInfo = (Button) v.findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GetTicketActivity.this, GetTicketNoticeActivity.class);
                startActivity(intent);
            }
        });

        Button btnReload = (Button) v.findViewById(R.id.btn_reload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment frg = getFragmentManager().findFragmentById(R.id.fragment);

                // Fragment tags are always one of "store_list", "map" or "nogps", as set by this
                // class. Reload is a no-op on the no-location screen, and before the store list
                // has loaded, when no fragment is shown.
                if (frg == null) return;
                switch (frg.getTag()) {
                    case "store_list":
                        // Re-queries each displayed store one by one, unlike the single batched
                        // request made on first load.
                        getWaitingCount();
                        break;
                    case "map":
                        ((MapFragment)frg).reloadClicked();
                        break;
                    case "nogps": {
                        break;
                    }

                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location updates that calculateDistance asks for end with this screen.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onBackPressed() {
        // Delegates to the title bar's back button so both ways of going back behave the same.
        Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn.performClick();
    }

    /**
     * Click handler for the store list and map switch buttons. It is public and takes a View, the
     * signature a layout click binding needs; no listener for these ids is set in this class.
     * Choosing a city skips the permission check, since a city filter works without location.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_store_list: {
                // The hint entry is compared by reference. It matches because the hint added to
                // the adapter is this same literal, and Java interns string literals. With the
                // hint showing, the no-location screen appears when no permission is held;
                // otherwise every queue-enabled store is listed.
                if (spinnerCity.getSelectedItem() == "選擇縣市") {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Fragment newFragment = new NoGPSFragment();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment, newFragment, "nogps");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    } else {
                        Fragment newFragment = new StoreListFragment();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // The display list is filled before the transaction is committed, so it is
                        // ready before the new fragment's view is created.
                        setDisplayList("all");
                        ft.replace(R.id.fragment, newFragment, "store_list");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                } else {
                    Fragment newFragment = new StoreListFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    setDisplayList(spinnerCity.getSelectedItem().toString());
                    ft.replace(R.id.fragment, newFragment, "store_list");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                }
                break;
            }
            case R.id.btn_map: {
                // The map is shown without a permission check and keeps whatever display list is
                // current.
                Fragment newFragment = new MapFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment, newFragment, "map");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
                break;
            }
        }
    }

    /**
     * The request body carries the update time of the cached list, or an empty string when nothing
     * is cached yet. The cache is a JSON object holding update_time and store_list.
     */
    private void getStoreList() {
        //POST
        JSONObject postData = new JSONObject();
        try {
            // A cached value that does not parse, or lacks update_time, throws JSONException. The
            // exception is only printed, and the request goes out without update_time.
            if(PreferenceManager.getStoreList(this).equals(""))
                postData.put("update_time", "");
            else {
                JSONObject cachedStoreData = new JSONObject(PreferenceManager.getStoreList(this));
                postData.put("update_time", cachedStoreData.getString("update_time"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Dismissed again in both Success and Fail.
        loadingDialog.show();
        RestClient client = new RestClient(this, API.POST, APICode.GetStore, API.GetStore, postData.toString(), new RestClient.Result() {
            @Override
            public void Success(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    // Two levels of status apply: the envelope code must equal HTTP_Status_OK,
                    // then data.status must equal API_Status_SUCCESS. A failure at either level
                    // shows the server's message or error text instead of loading.
                    if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status)) {
                            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                            JSONObject storeData = new JSONObject();

                            // Only a non-empty result replaces the cache, stamped with the
                            // device's current time in yyyy/MM/dd HH:mm:ss. An empty result leaves
                            // the previous cache and its update_time in place.
                            if(result_data.getJSONArray("result").length()>0) {
                                storeData.put("update_time", dateFormat.format(new Date()));
                                storeData.put("store_list", result_data.getJSONArray("result"));

                                PreferenceManager.setStoreList(GetTicketActivity.this, storeData.toString());
                            }

                            // The list is always rebuilt from preferences, so fresh and cached
                            // data take the same path. If the stored value is still the empty
                            // string (no cache and an empty result), parsing fails and control
                            // lands in the JSONException branch.
                            JSONObject storedListData = new JSONObject(PreferenceManager.getStoreList(GetTicketActivity.this));
                            JSONArray storeListFromPreference = storedListData.getJSONArray("store_list");
                            List<StoreInfo> storeList = new ArrayList<>();

                            // A store missing any of these keys throws JSONException, which
                            // abandons the whole list and skips every step below.
                            for (int i = 0; i < storeListFromPreference.length(); i++) {
                                JSONObject store = storeListFromPreference.getJSONObject(i);
                                StoreInfo storeInfo = new StoreInfo(store.getString("storeNo"),
                                        store.getString("storeName"),
                                        store.getString("zipCode"),
                                        store.getString("city"),
                                        store.getString("address"),
                                        store.getDouble("lat"),
                                        store.getDouble("lng"),
                                        store.getString("biz_hours_desc"),
                                        store.getString("tel"),
                                        store.getString("parking"),
                                        store.getString("trans"),
                                        store.getString("content"),
                                        store.getString("is_qms_device"));
                                storeList.add(storeInfo);
                            }

                            // 全部店家
                            DataHolder.getInstance().setStoreInfoList(storeList);

                            // Order matters here. The spinner must hold its hint selection before
                            // getWaitingCountWithCareer reads it, and distances must be set before
                            // setDisplayList sorts by them in the queue callbacks.
                            initButtonAndSpinner();
                            calculateDistance();
                            getWaitingCountWithCareer();
                        } else {
                            MessageDialog.showMessage(GetTicketActivity.this, "系統通知", result_data.getString("message"));
                        }
                    } else {
                        MessageDialog.showMessage(GetTicketActivity.this, "系統通知", json.get("error").toString());
                    }
                } catch (JSONException e) {
                    MessageDialog.showMessage(GetTicketActivity.this, "系統通知", e.toString());
                }
            }

            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(GetTicketActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        client.execute();
    }

    /**
     * Builds the city spinner from stores whose is_qms_device flag is Y, then wires the location
     * button and the city selection listener. Each city appears once, in the order of its first
     * store.
     */
    private void initButtonAndSpinner() {

        List<StoreInfo> storeList = DataHolder.getInstance().getStoreInfoList();
        List<String> cityList = new ArrayList<>();

        for (int i = 0; i < storeList.size(); i++) {
            StoreInfo storeinfo = storeList.get(i);
            if (storeinfo.getIsQMSDevice().equals("Y")) {
                if (!cityList.contains(storeinfo.getCity()))
                    cityList.add(storeinfo.getCity());
            }
        }

        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, R.layout.spinner_city) {
            // Hide the trailing hint item from the dropdown
            @Override
            public int getCount() {
                // Example: three cities plus the hint make four items, so the count reported is
                // three and the hint at index 3 never shows in the dropdown. An empty adapter
                // returns 0 unchanged.
                return super.getCount() > 0 ? super.getCount() - 1 : super.getCount();
            }
        };


        btnSearchByLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reselects the hint. The adapter reports one less than its item total, so
                // getCount() is exactly the hint's index.
                view.setBackgroundResource(R.drawable.btn_search_bygps_dark);
                spinnerCity.setSelection(spinnerCity.getAdapter().getCount());
                Fragment frg = getFragmentManager().findFragmentById(R.id.fragment);

                // The location search re-sorts all queue-enabled stores by a fresh distance and
                // rebuilds the current list or map in place. On the no-location screen it does
                // nothing.
                switch (frg.getTag()) {
                    case "store_list":
                    case "map":
                        if (ActivityCompat.checkSelfPermission(GetTicketActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(GetTicketActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            Fragment newFragment = new NoGPSFragment();
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.fragment, newFragment, "nogps");
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            ft.commit();
                        } else {
                            // Distances are recomputed before setDisplayList so the sort uses the
                            // current position.
                            calculateDistance();
                            setDisplayList("all");
                            refreshFragment(frg);
                        }
                        break;
                    case "nogps": {
                        break;
                    }
                }
            }
        });

        // The hint goes in last, after the cities, which is what the getCount override above
        // relies on to hide it.
        cityAdapter.addAll(cityList);
        cityAdapter.add("選擇縣市");
        spinnerCity.setAdapter(cityAdapter);
        // getCount() already excludes the hint here, so it names the hint's index; false
        // suppresses the selection animation.
        spinnerCity.setSelection(cityAdapter.getCount(), false);
        // The first child is the view of the item shown in the closed spinner. Orange text is used
        // for the hint state and white text for a chosen city.
        TextView tv = (TextView) spinnerCity.getChildAt(0);
        tv.setTextColor(Color.rgb(245, 168, 38));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        spinnerCity.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Hint selected: restore the light look and stop. The display list and the
                        // fragment are left as they are.
                        if (parent.getItemAtPosition(position) == "選擇縣市") {
                            parent.setBackgroundResource(R.drawable.btn_search_bylocation_light_notext);
                            TextView tv = (TextView) parent.getChildAt(0);
                            tv.setTextColor(Color.rgb(245, 168, 38));
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            return;
                        }

                        btnSearchByLocation.setBackgroundResource(R.drawable.btn_search_bygps_light);
                        parent.setBackgroundResource(R.drawable.bg_search_bylocation_dark);
                        TextView tv = (TextView) parent.getChildAt(0);
                        tv.setTextColor(Color.WHITE);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                        Fragment frg = getFragmentManager().findFragmentById(R.id.fragment);

                        // From the no-location screen, a city choice replaces it with the store
                        // list, since filtering by city needs no location. From the list or the
                        // map, the display list is narrowed to the city and the fragment is
                        // rebuilt.
                        switch (frg.getTag()) {
                            case "nogps": {
                                Fragment newFragment = new StoreListFragment();
                                setDisplayList(parent.getItemAtPosition(position).toString());
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.replace(R.id.fragment, newFragment,"store_list");
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                ft.commit();
                                break;
                            }
                            case "store_list": {
                                setDisplayList(parent.getItemAtPosition(position).toString());
                                refreshFragment(frg);
                                // falls through: the list is refreshed once more
                            }
                            // The map keeps its fragment instance and is rebuilt against the
                            // chosen city's stores.
                            case "map": {
                                setDisplayList(parent.getItemAtPosition(position).toString());
                                refreshFragment(frg);

                                break;
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }

    /**
     * Shows the fetched stores. With the container still empty, it adds the store list, or the
     * no-location screen when neither location permission is held. Otherwise it rebuilds the
     * fragment already there. Callers set the display list first.
     */
    private void setUpFragment() {
        Fragment frg = getFragmentManager().findFragmentById(R.id.fragment);
        if (frg == null) {
           if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Fragment newFragment = new NoGPSFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Uses add rather than replace because the container holds nothing yet.
                ft.add(R.id.fragment, newFragment, "nogps");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            } else {
                Fragment newFragment = new StoreListFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.fragment, newFragment, "store_list");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        } else {
            refreshFragment(frg);
        }
    }

    /**
     * Detaching and attaching the same fragment rebuilds its view after the display list in
     * DataHolder has changed. From Android 8 on, only without reordering (on by default above
     * targetSdkVersion 25) are the two kept apart.
     */
    private void refreshFragment(Fragment frg) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // setReorderingAllowed exists on the framework FragmentTransaction only from API level 26,
        // hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ft.setReorderingAllowed(false);
        ft.detach(frg);
        ft.attach(frg);
        ft.commit();
    }

    /**
     * First-load queue fetch: a single GET covering all stores, sent only while the hint is
     * selected, which initButtonAndSpinner has just set. Each returned channel is matched back to
     * its store by store_no, and channels with no matching store are dropped.
     */
    private void getWaitingCountWithCareer() {
        try {
            loadingDialog.show();

            final List<StoreInfo> storeList = DataHolder.getInstance().getStoreInfoList();

            if (spinnerCity.getSelectedItem() == "選擇縣市") {
                // The URL ends in the first three characters of the first store's ID. An empty
                // store list or a shorter ID throws here, and the outer catch only dismisses the
                // dialog, so no fragment is shown.
                RestClient client = new RestClient(GetTicketActivity.this, API.GET, APICode.GetQueueForAllStore, API.GetQueueForAllStore + storeList.get(0).getID().substring(0, 3), "", new RestClient.Result() {
                    @Override
                    public void Success(String data) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(data);
                            if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                                JSONObject result_data = json.getJSONObject("data");
                                String status = result_data.getString("status");
                                if (API.API_Status_SUCCESS.equals(status)) {
                                    JSONArray channelArray = result_data.getJSONArray("result");
                                    for (int i = 0; i < channelArray.length(); i++) {
                                        StoreInfo storeinfo = null;
                                        JSONObject channel = channelArray.getJSONObject(i);
                                        String store_no = channel.getString("store_no");
                                        // Linear search per channel, so the work grows with
                                        // channels times stores.
                                        for (int j = 0; j < storeList.size(); j++) {
                                            if (storeList.get(j).getID().equals(store_no)) {
                                                storeinfo = storeList.get(j);
                                                break;
                                            }
                                        }
                                        if (storeinfo != null) {
                                            QueueStatus queueStatus = new QueueStatus(channel.getInt("status"),
                                                    channel.getInt("waitingCount"),
                                                    channel.getInt("tab_count"),
                                                    channel.getString("ticket_no"));
                                            // channel_no chooses which queue status is set; any
                                            // other channel number is ignored.
                                            if (channel.getInt("channel_no") == TicketInfo.CHANNEL_PERSONAL) {
                                                storeinfo.setPersonalPotStatus(queueStatus);
                                            } else if (channel.getInt("channel_no") == TicketInfo.CHANNEL_BIG) {
                                                storeinfo.setBigPotStatus(queueStatus);
                                            }
                                        }
                                    }
                                } else {
                                    MessageDialog.showMessage(GetTicketActivity.this, "系統通知", result_data.getString("message"));
                                }
                            } else {
                                MessageDialog.showMessage(GetTicketActivity.this, "系統通知", json.get("error").toString());
                            }
                        } catch (JSONException e) {
                            MessageDialog.showMessage(GetTicketActivity.this, "系統通知", e.toString());
                        }

                        // Runs after every outcome, parse errors included, so stores are shown
                        // even when their queue data did not update.
                        if (spinnerCity.getSelectedItem() == "選擇縣市") {
                            setDisplayList("all");
                        } else {
                            setDisplayList(spinnerCity.getSelectedItem().toString());
                        }
                        setUpFragment();
                    }

                    // On a network failure the stores are still shown, with whatever queue data
                    // they had, before the connection dialog appears.
                    @Override
                    public void Fail(String error) {
                        loadingDialog.dismiss();
                        if (spinnerCity.getSelectedItem() == "選擇縣市") {
                            setDisplayList("all");
                        } else {
                            setDisplayList(spinnerCity.getSelectedItem().toString());
                        }
                        setUpFragment();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NetworkDialog.show(GetTicketActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                            }
                        });
                    }
                });
                client.execute();
            }
        } catch (Exception e) {
            loadingDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Reload for the store list. It sends one GET per queue-enabled store in the selected city, or
     * in every city while the hint is selected, and rebuilds the display once every reply has come
     * back.
     */
    private void getWaitingCount() {
        List<StoreInfo> storeList = DataHolder.getInstance().getStoreInfoList();

        // updateCount must equal the number of requests sent below, or no reply would bring it to
        // zero. With the hint, it counts every queue-enabled store. For a city, it counts the
        // current display list, which setDisplayList filtered to that city. Example: five Y stores
        // in the city give five requests and updateCount 5.
        if (spinnerCity.getSelectedItem() == "選擇縣市") {
            updateCount = 0;
            for(int j=0; j<DataHolder.getInstance().getStoreInfoList().size(); j++) {
                if(DataHolder.getInstance().getStoreInfoList().get(j).getIsQMSDevice().equals("Y")) {
                    updateCount ++;
                }
            }
        } else {
            updateCount = 0;
            for(int k=0; k<DataHolder.getInstance().getStoreListForDisplay().size(); k++) {
                if(DataHolder.getInstance().getStoreListForDisplay().get(k).getIsQMSDevice().equals("Y")) {
                    updateCount ++;
                }
            }
        }
        loadingDialog.show();
        for (int i = 0; i < storeList.size(); i++) {
            final StoreInfo storeinfo = storeList.get(i);
            if (spinnerCity.getSelectedItem() == "選擇縣市" || storeinfo.getCity().equals(spinnerCity.getSelectedItem())) {
                if(storeinfo.getIsQMSDevice().equals("Y")) {
                    // Here the URL ends in the full store ID, and storeinfo is final, so each
                    // callback writes into its own store.
                    RestClient client = new RestClient(GetTicketActivity.this, API.GET, APICode.GetQueueForAllStore, API.GetQueueForAllStore + storeinfo.getID(), "", new RestClient.Result() {
                        @Override
                        public void Success(String data) {
                            // Decremented before parsing, so the count stays right even when the
                            // body fails to parse.
                            updateCount--;

                            if (updateCount == 0) {
                                loadingDialog.dismiss();
                            }

                            try {
                                JSONObject json = new JSONObject(data);
                                if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
                                    JSONObject result_data = json.getJSONObject("data");
                                    String status = result_data.getString("status");
                                    if (API.API_Status_SUCCESS.equals(status)) {
                                        JSONArray channelArray = result_data.getJSONArray("result");
                                        for (int i = 0; i < channelArray.length(); i++) {
                                            JSONObject channel = channelArray.getJSONObject(i);
                                            QueueStatus queueStatus = new QueueStatus(channel.getInt("status"),
                                                    channel.getInt("waitingCount"),
                                                    channel.getInt("tab_count"),
                                                    channel.getString("ticket_no"));
                                            if (channel.getInt("channel_no") == TicketInfo.CHANNEL_PERSONAL) {
                                                storeinfo.setPersonalPotStatus(queueStatus);
                                            } else if (channel.getInt("channel_no") == TicketInfo.CHANNEL_BIG) {
                                                storeinfo.setBigPotStatus(queueStatus);
                                            }
                                        }
                                    } else {
                                        MessageDialog.showMessage(GetTicketActivity.this, "系統通知", result_data.getString("message"));
                                    }
                                } else {
                                    MessageDialog.showMessage(GetTicketActivity.this, "系統通知", json.get("error").toString());
                                }
                            } catch (JSONException e) {
                                MessageDialog.showMessage(GetTicketActivity.this, "系統通知", e.toString());
                            }

                            // Only the last reply rebuilds the display, so the list is sorted and
                            // refreshed once per reload.
                            if (updateCount == 0) {
                                if (spinnerCity.getSelectedItem() == "選擇縣市") {
                                    setDisplayList("all");
                                } else {
                                    setDisplayList(spinnerCity.getSelectedItem().toString());
                                }
                                setUpFragment();
                            }

                        }

                        @Override
                        public void Fail(String error) {
                            // Failures count down too, so a failed store does not stop the display
                            // from being rebuilt; the connection dialog appears once for each
                            // failed request.
                            updateCount--;
                            if (updateCount == 0) {
                                if (spinnerCity.getSelectedItem() == "選擇縣市") {
                                    setDisplayList("all");
                                } else {
                                    setDisplayList(spinnerCity.getSelectedItem().toString());
                                }
                                setUpFragment();
                                loadingDialog.dismiss();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NetworkDialog.show(GetTicketActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                                }
                            });
                        }
                    });
                    client.execute();
                }
            }
        }
    }

    /**
     * Sets each store's straight-line distance in meters from the device. Both providers are
     * registered for updates and their last fixes are read, and a GPS fix, when there is one,
     * overrides the network fix.
     */
    private void calculateDistance() {
        // A distance of 0 means no location was available
        List<StoreInfo> storeList = DataHolder.getInstance().getStoreInfoList();

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // A zero interval and zero distance ask for every update; the registration stays
                // until onDestroy removes it.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
                    location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            // Without any location permission this block is skipped, location stays null, and the
            // strings keep their earlier values.
            if (location == null) {
                Latitude = "";
                Longitude = "";
            } else {
                Latitude = String.valueOf(location.getLatitude());
                Longitude = String.valueOf(location.getLongitude());
            }
        }

        for (int i = 0; i < storeList.size(); i++) {
            StoreInfo storeinfo = storeList.get(i);
            if (location == null)
                storeinfo.setDistance(0);
            else {
                float[] distance = new float[1];
                // distanceBetween writes the distance in meters into the first slot of its result
                // array.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), storeinfo.getLatitude(), storeinfo.getLongitude(), distance);
                storeinfo.setDistance(distance[0]);
            }
        }
    }

    /**
     * Builds the display list from queue-enabled stores (is_qms_device Y): all of them for the
     * value all, otherwise only those whose city equals the argument. The list is then sorted
     * nearest first and stored in DataHolder.
     */
    private void setDisplayList(String city) {
        List<StoreInfo> listForDisplay = new ArrayList<>();
        List<StoreInfo> storeInfoList = DataHolder.getInstance().getStoreInfoList();
        for (int i = 0; i < storeInfoList.size(); i++) {
            if(city.equals("all")) {
                if(storeInfoList.get(i).getIsQMSDevice().equals("Y")) {
                    listForDisplay.add(storeInfoList.get(i));
                }
            } else {
                if(storeInfoList.get(i).getCity().equals(city)) {
                    if(storeInfoList.get(i).getIsQMSDevice().equals("Y")) {
                        listForDisplay.add(storeInfoList.get(i));
                    }
                }
            }
        }

        // Collections.sort is stable, so when every distance is 0 the stores keep their server
        // order. Otherwise the nearest comes first, e.g. 300 m before 1200 m.
        Collections.sort(listForDisplay, new Comparator<StoreInfo>() {
            @Override
            public int compare(StoreInfo storeInfo0, StoreInfo storeInfo1) {
                return Float.compare(storeInfo0.getDistance(), storeInfo1.getDistance());
            }
        });
        DataHolder.getInstance().setStoreListForDisplay(listForDisplay);

    }

    /**
     * Null until calculateDistance runs with a location permission, and empty when it found no
     * fix.
     */
    public String getLatitude() {
        return this.Latitude;
    }

    public String getLongitude() {
        return this.Longitude;
    }

    /**
     * Updates are not used. Distances come only from the last known fix read in calculateDistance,
     * so a later fix counts only once that method runs again.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
