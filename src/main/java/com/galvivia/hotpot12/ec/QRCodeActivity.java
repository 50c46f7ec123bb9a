/*
 * Scans QR codes with a continuously decoding barcode view and sorts each decoded URL by its
 * trailing 14 digits. Order codes open an order screen, and ticket codes already scanned today are
 * rejected. Other ticket codes are looked up on the server, saved to the local ticket list and
 * shown on a ticket screen. The store list is shared through DataHolder (in memory) and
 * PreferenceManager (a cached JSON copy). It is fetched at creation when memory is empty, and
 * again before a fetched ticket is shown if memory is still empty, so the ticket can carry its
 * store name. Every decode pauses the scanner, and scanning restarts from a message dialog's
 * button or from onResume when a launched screen returns.
 */
package com.galvivia.hotpot12.ec;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeActivity extends AppCompatActivity
{
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 1;
    private CompoundBarcodeView barcodeView;
    /**
     * Built during instance construction, before onCreate runs; only the no-argument getStoreList
     * shows and dismisses it.
     */
    LoadingDialog loadingDialog = new LoadingDialog(this);


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        initTitleBar();
        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);
        // Without camera permission, setting up the decode callback is deferred to
        // onRequestPermissionsResult. If the user denies it, the view never gets a callback and
        // nothing is decoded.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        }
        else
        {
            setupBarcodeScanner();
        }
        // Runs on both permission branches: the viewfinder overlay and the library's status text
        // are hidden, leaving only the camera preview.
        barcodeView.getViewFinder().setVisibility(View.GONE);
        TextView tv = (TextView) findViewById(R.id.zxing_status_view);
        tv.setVisibility(View.GONE);
        // Prefetches stores so a later ticket lookup can take its store name from memory instead
        // of calling getStoreList(ticketInfo).
        List<StoreInfo> list = DataHolder.getInstance().getStoreInfoList();
        if (list == null || list.size() == 0)
        {
            getStoreList();
        }
    }


    @Override
    public void onBackPressed()
    {
        // Sends the system back key through the title bar's back button, so both paths run the
        // same listener set in initTitleBar, which calls finish(). This relies on initTitleBar
        // having installed the custom view.
        Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn.performClick();
    }


    @Override
    public void onResume()
    {
        // Besides following the lifecycle, this restarts a scan that a decode paused before
        // launching QRCodeOrderActivity or TicketInfoActivity, once the user comes back.
        barcodeView.resume();
        super.onResume();
    }


    @Override
    public void onPause()
    {
        barcodeView.pause();
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // Only the camera request is handled. An empty grantResults, as when the request is
        // interrupted, is treated like a denial and leaves the scanner without a callback.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setupBarcodeScanner();
                }
                return;
        }
    }


    /**
     * Replaces the action bar's title and home display with the shared titlebar layout and leaves
     * only its back button in use.
     */
    private void initTitleBar()
    {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setCustomView(R.layout.titlebar);
            bar.setDisplayShowCustomEnabled(true);
        }
        View v = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) v.getParent();
        // Clears the toolbar's content insets so the custom view can span the bar's full width.
        parent.setContentInsetsAbsolute(0, 0);
        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        tv.setText(R.string.main_qrcode);
        tv.setBackground(null);
        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        // The shared layout's info and reload buttons have no use on this screen, so both are
        // hidden.
        btn = (Button) v.findViewById(R.id.btn_info);
        btn.setVisibility(View.GONE);
        btn = (Button) v.findViewById(R.id.btn_reload);
        btn.setVisibility(View.GONE);
    }


    /**
     * Installs the callback that handles each decoded code. Called from onCreate or
     * onRequestPermissionsResult only once camera permission is granted.
     */
    void setupBarcodeScanner()
    {
        barcodeView.decodeContinuous(new BarcodeCallback()
        {
            @Override
            public void barcodeResult(BarcodeResult result)
            {
                // Pausing first stops further results while this one is handled. Each branch below
                // either starts another activity, which onResume undoes on return, or ends in
                // showMessageResumingScan, whose button resumes.
                barcodeView.pause();
                // The last 14 characters hold the store number (112xxx), the ticket number and the code;
                // a code of 9999 marks an order instead of a ticket.
                Pattern ticketPattern = Pattern.compile("^http+.*(112\\d{3})(\\d{4})(\\d{4})$");
                Matcher ticketMatch = ticketPattern.matcher(result.toString());
                // Checked before the ticket pattern because any order string also matches it, as
                // 9999 is four digits. A URL ending 11200512349999 matches both and goes to the
                // order screen; one ending 11200512345678 matches only the ticket pattern. Either
                // pattern needs the text to start with http and end in 14 digits.
                Pattern orderPattern = Pattern.compile("^http+.*(112\\d{3})(\\d{4})(9999)$");
                Matcher orderMatch = orderPattern.matcher(result.toString());
                if (orderMatch.matches())
                {
                    // A match guarantees at least 14 trailing digits, so these offsets are in
                    // range. For suffix 11200512349999, storeno is 112005, ticket_no is 1234 and
                    // ticket_code is 9999.
                    String suffix = result.toString().substring(result.toString().length() - 14);
                    Intent intent = new Intent(QRCodeActivity.this, QRCodeOrderActivity.class);
                    intent.putExtra("storeno", suffix.substring(0, 6));
                    intent.putExtra("ticket_no", suffix.substring(6, 10));
                    intent.putExtra("ticket_code", suffix.substring(10, 14));
                    startActivity(intent);
                }
                else if (ticketMatch.matches())
                {
                    String suffix = result.toString().substring(result.toString().length() - 14);
                    // Only entries saved today count, so a ticket from an earlier day is fetched
                    // again and its stored entry is replaced by addTicketList.
                    if (isTicketExist(suffix.substring(0, 6), suffix.substring(6, 10), suffix.substring(10, 14)))
                    {
                        showMessageResumingScan("貼心提醒", "此QRcode已掃描過！");
                    }
                    else
                    {
                        getTicket(suffix.substring(0, 6), suffix.substring(6, 10), suffix.substring(10, 14));
                    }
                }
                else
                {
                    showMessageResumingScan("貼心提醒", "此QRcode錯誤無法掃描！");
                }
            }


            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints)
            {
            }
        });
    }


    /**
     * Sends a GET with the three parts in the query string; the code goes out as random_code. A
     * success takes three checks in turn: the top-level code must equal HTTP_Status_OK,
     * data.status must equal API_Status_SUCCESS, and then data.result is read. Failing either
     * check, or the JSON parse, shows the server's error, the server's message or the exception
     * text through showMessageResumingScan, so scanning can resume.
     */
    private void getTicket(final String storeNo, final String ticketNo, final String randomCode)
    {
        RestClient client = new RestClient(this, API.GET, APICode.GetTicketStatusByQRCode,
                API.GetTicketStatusByQRCode + "store_no=" + storeNo +
                        "&ticket_no=" + ticketNo + "&random_code=" + randomCode,
                "", new RestClient.Result()
        {
            @Override
            public void Success(String data)
            {
                try
                {
                    JSONObject json = new JSONObject(data);
                    if (API.HTTP_Status_OK.equals(json.get("code").toString()))
                    {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status))
                        {
                            JSONObject result = result_data.getJSONObject("result");
                            // The constructor's blank arguments are not filled by this method; the
                            // store name is set below once the store is found.
                            TicketInfo ticketInfo = new TicketInfo("", storeNo, "", ticketNo, randomCode, "");
                            ticketInfo.setAdultNumber(result.getInt("adult_num"));
                            ticketInfo.setChildNumber(result.getInt("child_num"));
                            // channel_no arrives as a JSON string and is parsed to an int here.
                            ticketInfo.setChannelNumber(Integer.valueOf(result.getString("channel_no")));
                            ticketInfo.setChannelName(result.getString("channel_name"));
                            // With no stores in memory, saving and navigation move to
                            // getStoreList(ticketInfo), which sets the store name from the fetched
                            // list first.
                            if (DataHolder.getInstance().getStoreInfoList() == null ||
                                    DataHolder.getInstance().getStoreInfoList().size() <= 0)
                            {
                                getStoreList(ticketInfo);
                            }
                            else
                            {
                                // Linear search by store ID that stops at the first match. If no
                                // store matches, the ticket keeps the store name it was
                                // constructed with.
                                for (int i = 0; i < DataHolder.getInstance().getStoreInfoList().size(); i++)
                                {
                                    StoreInfo storeInfo = DataHolder.getInstance().getStoreInfoList().get(i);
                                    if (storeInfo.getID().equals(storeNo))
                                    {
                                        ticketInfo.setStoreName(storeInfo.getName());
                                        break;
                                    }
                                }
                                // Saved before the ticket screen opens, so scanning the same code
                                // again today is caught by isTicketExist.
                                addTicketList(ticketInfo);
                                Intent intent = new Intent(QRCodeActivity.this, TicketInfoActivity.class);
                                intent.putExtra("ticket", ticketInfo);
                                intent.putExtra("from", "QRCode");
                                startActivity(intent);
                            }
                        }
                        else
                        {
                            showMessageResumingScan("系統通知", result_data.getString("message"));
                        }
                    }
                    else
                    {
                        showMessageResumingScan("系統通知", json.get("error").toString());
                    }
                }
                catch (JSONException e)
                {
                    showMessageResumingScan("系統通知", e.toString());
                }
            }


            @Override
            public void Fail(String error)
            {
                // The connection error dialog is posted to the UI thread; its button also resumes
                // scanning.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showMessageResumingScan("連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        client.execute();
    }


    /**
     * Same fetch and cache as the no-argument getStoreList, but with no loading dialog. It also
     * names, saves and shows the given ticket, and reports errors with dialogs that resume
     * scanning.
     */
    private void getStoreList(final TicketInfo ticketInfo)
    {
        JSONObject postData = new JSONObject();
        try
        {
            // Sends the cached update_time, or an empty string when nothing is cached. If the
            // cached JSON lacks update_time, the exception is printed and the request goes out
            // without that key.
            if (PreferenceManager.getStoreList(this).equals(""))
            {
                postData.put("update_time", "");
            }
            else
            {
                JSONObject storeDataJo = new JSONObject(PreferenceManager.getStoreList(this));
                postData.put("update_time", storeDataJo.getString("update_time"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        RestClient client = new RestClient(this, API.POST, APICode.GetStore,
                API.GetStore,
                postData.toString(), new RestClient.Result()
        {
            @Override
            public void Success(String data)
            {
                try
                {
                    JSONObject json = new JSONObject(data);
                    if (API.HTTP_Status_OK.equals(json.get("code").toString()))
                    {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status))
                        {
                            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                            JSONObject storeData = new JSONObject();
                            // An empty result leaves the existing cache untouched and the list
                            // below is rebuilt from it. With no cache at all, parsing the empty
                            // cached string throws JSONException, and the catch below shows its
                            // text.
                            if (result_data.getJSONArray("result").length() > 0)
                            {
                                // update_time is written in yyyy/MM/dd HH:mm:ss local time, a
                                // different format from the tickets' create_time.
                                storeData.put("update_time", dateFormat.format(new Date()));
                                storeData.put("store_list", result_data.getJSONArray("result"));
                                PreferenceManager.setStoreList(QRCodeActivity.this, storeData.toString());
                            }
                            // Reads back from the cache rather than the response, so the same code
                            // serves a fresh list and an unchanged cached one.
                            JSONObject cachedStoreData = new JSONObject(PreferenceManager.getStoreList(QRCodeActivity.this));
                            JSONArray storeArray = cachedStoreData.getJSONArray("store_list");
                            List<StoreInfo> storeList = new ArrayList<>();
                            for (int i = 0; i < storeArray.length(); i++)
                            {
                                JSONObject store = storeArray.getJSONObject(i);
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
                                // This loop does not stop at a match, so if two stores share a
                                // storeNo, the later one's name wins.
                                if (ticketInfo.getStoreNumber().equals(store.getString("storeNo")))
                                {
                                    ticketInfo.setStoreName(store.getString("storeName"));
                                }
                            }
                            // The ticket is saved first, then the list is put in DataHolder for
                            // later lookups, and only then does the ticket screen open.
                            addTicketList(ticketInfo);
                            DataHolder.getInstance().setStoreInfoList(storeList);
                            Intent intent = new Intent(QRCodeActivity.this, TicketInfoActivity.class);
                            intent.putExtra("ticket", ticketInfo);
                            intent.putExtra("from", "QRCode");
                            startActivity(intent);
                        }
                        else
                        {
                            showMessageResumingScan("系統通知", result_data.getString("message"));
                        }
                    }
                    else
                    {
                        showMessageResumingScan("系統通知", json.get("error").toString());
                    }
                }
                catch (JSONException e)
                {
                    showMessageResumingScan("系統通知", e.toString());
                }
            }


            @Override
            public void Fail(String error)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showMessageResumingScan("連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        client.execute();
    }


    /**
     * Shows a message whose button resumes scanning, which a scan paused. Every outcome of a scan
     * that stays on this screen ends here.
     */
    private void showMessageResumingScan(String title, String message)
    {
        // The only button resumes the scanner that the decode paused; nothing resumes it if the
        // dialog is dismissed another way.
        CommonDialog dialog = new CommonDialog(QRCodeActivity.this, title, message);
        dialog.setPositiveButton("確定",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        barcodeView.resume();
                    }
                });
        dialog.show();
    }


    /**
     * Writes a record stamped with the current time and an empty order_no into the JSON array kept
     * by PreferenceManager. It replaces a matching entry in place or appends a new one, and starts
     * a new array when none is stored. On JSONException the error is printed and nothing is
     * written.
     */
    private void addTicketList(TicketInfo ticketInfo)
    {
        JSONObject ticket = new JSONObject();
        // This pattern must stay identical to the one isTicketExist parses with, or reading
        // create_time back fails.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String create_time = sdf.format(new Date());
        try
        {
            ticket.put("create_time", create_time);
            ticket.put("store_no", ticketInfo.getStoreNumber());
            ticket.put("store_name", ticketInfo.getStoreName());
            ticket.put("ticket_no", ticketInfo.getTicketNumber());
            ticket.put("ticket_code", ticketInfo.getTicketCode());
            ticket.put("order_no", "");
            ticket.put("channel_no", ticketInfo.getChannelNumber());
            ticket.put("adult_count", ticketInfo.getAdultNumber());
            ticket.put("child_count", ticketInfo.getChildNumber());
            // An empty stored string means no tickets yet; that case takes the else branch and
            // starts a one-element array.
            if (!PreferenceManager.getTicketList(this).equals(""))
            {
                boolean found = false;
                JSONArray ticketList = new JSONArray(PreferenceManager.getTicketList(this));
                for (int i = 0; i < ticketList.length(); i++)
                {
                    // Duplicates are matched on store_no, ticket_no and ticket_code only, whatever
                    // their create_time. Callers come here only when isTicketExist found no such
                    // ticket today, so a match is an earlier day's entry and is replaced by this
                    // one.
                    if (ticket.getString("ticket_no").equals(
                            ticketList.getJSONObject(i).getString("ticket_no")) &&
                            ticket.getString("store_no").equals(
                                    ticketList.getJSONObject(i).getString("store_no")) &&
                            ticket.getString("ticket_code").equals(
                                    ticketList.getJSONObject(i).getString("ticket_code")))
                    {
                        ticketList.put(i, ticket);
                        PreferenceManager.setTicketList(this, ticketList.toString());
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    ticketList.put(ticket);
                    PreferenceManager.setTicketList(this, ticketList.toString());
                }
            }
            else
            {
                JSONArray ticketList = new JSONArray();
                ticketList.put(ticket);
                PreferenceManager.setTicketList(this, ticketList.toString());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Returns true only when an entry matches all three fields and its create_time falls on
     * today's date in the device's time zone. Empty storage returns false.
     */
    private boolean isTicketExist(String storeNo, String ticketNo, String ticketCode)
    {
        boolean isFound = false;
        if (!PreferenceManager.getTicketList(this).equals(""))
        {
            try
            {
                JSONArray ticketList = new JSONArray(PreferenceManager.getTicketList(this));
                for (int i = 0; i < ticketList.length(); i++)
                {
                    String createTime = ticketList.getJSONObject(i).getString("create_time");
                    // If this parse or any JSON read throws, the loop ends with isFound still
                    // false, so the scan is treated as a new ticket.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    if (DateUtils.isToday(sdf.parse(createTime).getTime()) &&
                            ticketList.getJSONObject(i).getString("store_no").equals(storeNo) &&
                            ticketList.getJSONObject(i).getString("ticket_no").equals(ticketNo) &&
                            ticketList.getJSONObject(i).getString("ticket_code").equals(ticketCode))
                    {
                        isFound = true;
                        break;
                    }
                }
            }
            catch (JSONException | ParseException e)
            {
                e.printStackTrace();
            }
        }
        return isFound;
    }


    /**
     * Loads stores into DataHolder in the background at screen start, showing a loading dialog. It
     * does not save or show any ticket, and reports errors with plain message and network dialogs
     * that do not touch the scanner.
     */
    private void getStoreList()
    {
        JSONObject postData = new JSONObject();
        try
        {
            if (PreferenceManager.getStoreList(this).equals(""))
            {
                postData.put("update_time", "");
            }
            else
            {
                JSONObject storeDataJo = new JSONObject(PreferenceManager.getStoreList(this));
                postData.put("update_time", storeDataJo.getString("update_time"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Shown just before the request; both callbacks dismiss it first, before anything else.
        loadingDialog.show();
        RestClient client = new RestClient(this, API.POST, APICode.GetStore,
                API.GetStore,
                postData.toString(), new RestClient.Result()
        {
            @Override
            public void Success(String data)
            {
                loadingDialog.dismiss();
                try
                {
                    JSONObject json = new JSONObject(data);
                    if (API.HTTP_Status_OK.equals(json.get("code").toString()))
                    {
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");
                        if (API.API_Status_SUCCESS.equals(status))
                        {
                            // A non-empty result replaces the cached list and its update_time; an
                            // empty one keeps the cache, and with no cache the parse below throws
                            // and its text is shown.
                            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                            JSONObject storeData = new JSONObject();
                            if (result_data.getJSONArray("result").length() > 0)
                            {
                                storeData.put("update_time", dateFormat.format(new Date()));
                                storeData.put("store_list", result_data.getJSONArray("result"));
                                PreferenceManager.setStoreList(QRCodeActivity.this, storeData.toString());
                            }
                            JSONObject cachedStoreData = new JSONObject(PreferenceManager.getStoreList(QRCodeActivity.this));
                            JSONArray storeArray = cachedStoreData.getJSONArray("store_list");
                            List<StoreInfo> storeList = new ArrayList<>();
                            for (int i = 0; i < storeArray.length(); i++)
                            {
                                JSONObject store = storeArray.getJSONObject(i);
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
                            // Fills memory for getTicket's store-name lookup; this version does
                            // not search the list for a ticket.
                            DataHolder.getInstance().setStoreInfoList(storeList);
                        }
                        else
                        {
                            MessageDialog.showMessage(QRCodeActivity.this, "系統通知",
                                    result_data.getString("message"));
                        }
                    }
                    else
                    {
                        MessageDialog.showMessage(QRCodeActivity.this, "系統通知",
                                json.get("error").toString());
                    }
                }
                catch (JSONException e)
                {
                    MessageDialog.showMessage(QRCodeActivity.this, "系統通知", e.toString());
                }
            }


            @Override
            public void Fail(String error)
            {
                loadingDialog.dismiss();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NetworkDialog.show(QRCodeActivity.this, "連線異常",
                                "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        client.execute();
    }
}
