/*
 * Shows one queue ticket handed over in the launching Intent, refreshes it from the server and
 * offers actions for pre-ordering, showing a QR code and opening system settings. onCreate reads
 * the "from" extra before building the title bar, then either renders the Intent data right away
 * (offline) or calls getData. getData stores the currently called number and chains to
 * getQRCodeTicket or getTicketInfo, depending on "from"; each of those updates ticketInfo and
 * LastUpdateTime and then calls setUpUI. The shared loadingDialog is shown once at the start of
 * the chain and dismissed by whichever callback ends it.
 */
package com.galvivia.hotpot12.ec;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays and refreshes a single ticket; ticketInfo is mutated in place by the network callbacks
 * and read by setUpUI and the click handlers.
 */
public class TicketInfoActivity extends AppCompatActivity {
    private TicketInfo ticketInfo;
    /**
     * The "from" Intent extra; the value "QRCode" selects both the back-button behaviour and which
     * status query getData chains to.
     */
    private String PrevActivity;
    /**
     * Number currently being called for the ticket's store and channel, set only by a successful
     * getData; it stays "" when the screen is rendered offline.
     */
    private String nowTicketNo = "";
    /**
     * Set only after a successful status query, so the label built in setUpUI shows just its
     * prefix until the first refresh succeeds.
     */
    private String LastUpdateTime = "";
    /**
     * Shared across the request chain: getData shows it and dismisses it only on its own error
     * paths, leaving it visible until the chained request's callback dismisses it.
     */
    LoadingDialog loadingDialog = new LoadingDialog(TicketInfoActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_info);

        // Must be read before initTitleBar, which branches on this value when wiring the back
        // button.
        PrevActivity = getIntent().getStringExtra("from");
        initTitleBar();
        ticketInfo = (TicketInfo)getIntent().getSerializableExtra("ticket");

        // Online, the no-network banner is hidden and the UI is built only after the requests
        // finish; offline, the banner stays and the UI is built at once from the Intent data.
        if(isInternetAvailable()){
            RelativeLayout layoutTicketStatusNoNetwork = (RelativeLayout) findViewById(R.id.layout_ticket_status_no_network);
            layoutTicketStatusNoNetwork.setVisibility(View.GONE);
            getData();
        }else{
            setUpUI();
        }

    }

    @Override
    public void onBackPressed(){
        // Routes the hardware back key through the title-bar button, so both paths either finish
        // or open TicketListActivity, as chosen in initTitleBar.
        View tb = getSupportActionBar().getCustomView();
        Button btn_back = (Button) tb.findViewById(R.id.btn_back);
        btn_back.performClick();
    }

    private void initTitleBar(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.titlebar);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        //remove default titlebar padding
        View tb = getSupportActionBar().getCustomView();
        // The custom view sits inside the support Toolbar; zeroing that parent's content insets
        // lets the custom title bar span the full width.
        Toolbar parent = (Toolbar) tb.getParent();
        parent.setContentInsetsAbsolute(0,0);

        TextView text_title = (TextView) tb.findViewById(R.id.text_toolbar_title);
        text_title.setText("我的取號單");
        text_title.setBackground(null);

        Button btn_back = (Button) tb.findViewById(R.id.btn_back);
        // Coming from the QR flow, back simply finishes this screen; from anywhere else it starts
        // TicketListActivity as a new screen, without finishing this one.
        if(PrevActivity.equals("QRCode")){
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }else{
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent(TicketInfoActivity.this,TicketListActivity.class);
                    startActivity(it);
                }
            });
        }

        Button btn_info = (Button) tb.findViewById(R.id.btn_info);
        btn_info.setVisibility(View.GONE);

        // Reload reruns the whole getData chain, but only when a network is available; offline the
        // tap does nothing.
        Button btn_reload = (Button) tb.findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isInternetAvailable()){
                    getData();
                }
            }
        });
    }

    /**
     * True only when an active network exists, reports connected, and is also reported available.
     */
    private boolean isInternetAvailable(){
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if(info != null && info.isConnected()){
            return info.isAvailable();
        }
        return false;
    }

    /**
     * Dispatches on the clicked view's id: btn_order opens login, the order details or the menu;
     * btn_qecode shows a QR dialog; btn_setting opens system settings.
     */
    public void onClick(View v){
        switch (v.getId()){
            case R.id.btn_order:

                Intent it;
                // Without a stored member token, the user goes to login with NextView
                // "Order_dinein", and still receives the ticket extras added below.
                if(PreferenceManager.getMemberToken(TicketInfoActivity.this).equals("")){
                    it = new Intent(TicketInfoActivity.this,LoginActivity.class);
                    it.putExtra("NextView","Order_dinein");
                }else if(!ticketInfo.getOrderNo().equals("")){
                    it = new Intent(TicketInfoActivity.this,OrderInfoActivity.class);
                    JSONObject orderObj = new JSONObject();
                    try {
                        if(!PreferenceManager.getOrderList(TicketInfoActivity.this).equals("")){
                            JSONObject memberObj = new JSONObject(PreferenceManager.getMemberInfo(TicketInfoActivity.this));
                            JSONArray orderArr = new JSONArray(PreferenceManager.getOrderList(TicketInfoActivity.this));
                            for(int i = 0;i < orderArr.length();i++){
                                JSONObject obj = orderArr.getJSONObject(i);
                                if(obj.getString("uid").equals(memberObj.getString("uid")) && obj.getString("take_no").equals(ticketInfo.getOrderNo()) && obj.getString("store_no").equals(ticketInfo.getStoreNumber())){
                                    orderObj = obj;
                                    break;
                                }
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    it.putExtra("order_info",orderObj.toString());
                    startActivity(it);
                    // This break leaves the switch early, so the order-details Intent gets only
                    // "order_info" and none of the ticket extras below.
                    break;
                }else{
                    // With no order yet, the menu opens in dine-in mode.
                    it = new Intent(TicketInfoActivity.this,OrderMenuActivity.class);
                    it.putExtra("type",OrderInfo.ORDER_TYPE_DINEIN);
                }

                // Both the login and the menu Intents carry the ticket fields, each converted to a
                // String extra.
                it.putExtra("storeno",String.valueOf(ticketInfo.getStoreNumber()));
                it.putExtra("channelno",String.valueOf(ticketInfo.getChannelNumber()));
                it.putExtra("childcount",String.valueOf(ticketInfo.getChildNumber()));
                it.putExtra("adultcount",String.valueOf(ticketInfo.getAdultNumber()));
                it.putExtra("ticket_no",String.valueOf(ticketInfo.getTicketNumber()));
                it.putExtra("ticket_code",String.valueOf(ticketInfo.getTicketCode()));
                startActivity(it);
                break;
            case R.id.btn_qecode:
                AlertDialog.Builder qrCodeDialog = new AlertDialog.Builder(this);
                qrCodeDialog.setView(R.layout.dialog_qrcode);
                // The dialog is created and shown before findViewById, so the views from
                // dialog_qrcode can be looked up afterwards.
                final Dialog dialog = qrCodeDialog.create();

                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                // A transparent window background lets the layout's own shape show instead of the
                // default dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                ImageView image_qrcode = (ImageView) dialog.findViewById(R.id.image_qrcode);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = null;
                try {
                    // The QR payload is store number, ticket number and ticket code joined with no
                    // separator; 240dp is converted to pixels, e.g. 720 px on a screen with
                    // density 3.0.
                    bitmap = barcodeEncoder.encodeBitmap(
                            ticketInfo.getStoreNumber() + ticketInfo.getTicketNumber() + ticketInfo.getTicketCode(),
                            BarcodeFormat.QR_CODE,
                            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,240, getResources().getDisplayMetrics()),
                            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,240, getResources().getDisplayMetrics()));
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                // If encoding threw, bitmap is still null and the ImageView is left without an
                // image; the text below shows the same joined string either way.
                image_qrcode.setImageBitmap(bitmap);

                TextView text_qrcode = (TextView) dialog.findViewById(R.id.text_qrcode);
                text_qrcode.setText(ticketInfo.getStoreNumber() + ticketInfo.getTicketNumber() + ticketInfo.getTicketCode());

                Button btn_close = (Button) dialog.findViewById(R.id.btn_close);
                btn_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                break;
            case R.id.btn_setting:
                // Opens the device's system settings screen.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
                break;
        }
    }

    private void getData(){

        loadingDialog.show();

        // Queries the store's queue for the ticket's channel, passing store_no and channel_no as
        // query parameters appended to the endpoint path.
        new RestClient(this, API.GET, APICode.GetQueueForOneStore,API.GetQueueForOneStore + "store_no=" + ticketInfo.getStoreNumber() + "&channel_no=" + ticketInfo.getChannelNumber(), "", new RestClient.Result() {
            @Override
            public void Success(String response) {
                try{
                    JSONObject json = new JSONObject(response);
                    // Success requires both the top-level "code" (compared as a string) and
                    // data.status to match the API constants; any other code shows "error", and
                    // any other status shows data.message.
                    if(API.HTTP_Status_OK.equals(json.get("code").toString())){
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");

                        if(API.API_Status_SUCCESS.equals(status)){
                            // Saves the called number before chaining; the chained request later
                            // feeds it into setUpUI.
                            nowTicketNo = result_data.getJSONObject("result").getString("ticket_no");

                            if(PrevActivity.equals("QRCode")){
                                getQRCodeTicket();
                            }else{
                                getTicketInfo();
                            }

                        }else{
                            // The dialog is dismissed only on failure here; on success it stays
                            // visible until the chained request finishes.
                            loadingDialog.dismiss();
                            MessageDialog.showMessage(TicketInfoActivity.this,"系統通知",result_data.getString("message"));
                        }
                    }else{
                        loadingDialog.dismiss();
                        MessageDialog.showMessage(TicketInfoActivity.this,"系統通知",json.get("error").toString());
                    }
                }catch(JSONException e){
                    loadingDialog.dismiss();
                    MessageDialog.showMessage(TicketInfoActivity.this,"系統通知",e.toString());
                }
            }
            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                // The network-error dialog is posted to the UI thread, while the loading dialog is
                // dismissed directly in the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(TicketInfoActivity.this,"連線異常","您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });

            }
        }).execute();
    }

    private void getTicketInfo(){

        // Reformats the ticket's creation timestamp into the slash-separated date the endpoint
        // expects; if parsing fails, date stays "" and the request is sent with an empty date
        // parameter.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String date = "";
        try {
            date = outputFormat.format(inputFormat.parse(ticketInfo.getCreateTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        new RestClient(this, API.GET, APICode.GetTicketStatusByNo,API.GetTicketStatusByNo + "store_no=" + ticketInfo.getStoreNumber() + "&ticket_no=" + ticketInfo.getTicketNumber() + "&date=" + date, "", new RestClient.Result() {
            @Override
            public void Success(String response) {
                // Dismissed before parsing, so the loading dialog ends on every success outcome,
                // including error messages and JSON failures.
                loadingDialog.dismiss();
                try{
                    JSONObject json = new JSONObject(response);
                    if(API.HTTP_Status_OK.equals(json.get("code").toString())){
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");

                        if(API.API_Status_SUCCESS.equals(status)){
                            JSONObject result = result_data.getJSONObject("result");
                            ticketInfo.setAdultNumber(result.getInt("adult_num"));
                            ticketInfo.setChildNumber(result.getInt("child_num"));
                            ticketInfo.setChannelName(result.getString("channel_name"));

                            // map the server's ticket status to the display status
                            switch (result.getString("status")){
                                case "0":
                                case "1":
                                case "4":
                                case "6":
                                    ticketInfo.setStatus(TicketInfo.STATUS_AVAILABLE);
                                    break;
                                case "3":
                                    ticketInfo.setStatus(TicketInfo.STATUS_PASSED);
                                    break;
                                case "2":
                                case "5":
                                    ticketInfo.setStatus(TicketInfo.STATUS_INVALID);
                                    break;
                            }

                            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
                            // Records the local device time to the minute, as the moment of the
                            // last successful refresh.
                            LastUpdateTime = outputFormat.format(new Date());
                            setUpUI();

                        }else{
                            // On these error paths setUpUI is not called, so the screen keeps
                            // whatever it showed before.
                            MessageDialog.showMessage(TicketInfoActivity.this,"系統通知",result_data.getString("message"));
                        }
                    }else{
                        MessageDialog.showMessage(TicketInfoActivity.this,"系統通知",json.get("error").toString());
                    }
                }catch(JSONException e){
                    MessageDialog.showMessage(TicketInfoActivity.this,"系統通知",e.toString());
                }
            }
            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(TicketInfoActivity.this,"連線異常","您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });

            }
        }).execute();
    }

    private void getQRCodeTicket(){

        // Same response handling as getTicketInfo, but the ticket is looked up by its random code
        // instead of its creation date.
        new RestClient(this, API.GET, APICode.GetTicketStatusByQRCode,API.GetTicketStatusByQRCode + "store_no=" + ticketInfo.getStoreNumber() + "&ticket_no=" + ticketInfo.getTicketNumber() + "&random_code=" + ticketInfo.getTicketCode(), "", new RestClient.Result() {
            @Override
            public void Success(String response) {
                // Ends the loading dialog that getData left open, whatever the response contains.
                loadingDialog.dismiss();
                try{
                    JSONObject json = new JSONObject(response);
                    if(API.HTTP_Status_OK.equals(json.get("code").toString())){
                        JSONObject result_data = json.getJSONObject("data");
                        String status = result_data.getString("status");

                        if(API.API_Status_SUCCESS.equals(status)){

                            JSONObject result = result_data.getJSONObject("result");
                            ticketInfo.setAdultNumber(result.getInt("adult_num"));
                            ticketInfo.setChildNumber(result.getInt("child_num"));
                            ticketInfo.setChannelName(result.getString("channel_name"));

                            // map the server's ticket status to the display status
                            switch (result.getString("status")){
                                case "0":
                                case "1":
                                case "4":
                                case "6":
                                    ticketInfo.setStatus(TicketInfo.STATUS_AVAILABLE);
                                    break;
                                case "3":
                                    ticketInfo.setStatus(TicketInfo.STATUS_PASSED);
                                    break;
                                case "2":
                                case "5":
                                    ticketInfo.setStatus(TicketInfo.STATUS_INVALID);
                                    break;
                            }

                            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
                            // Refresh time for the QR flow, in the same format as getTicketInfo.
                            LastUpdateTime = outputFormat.format(new Date());
                            setUpUI();

                        }else{
                            MessageDialog.showMessage(TicketInfoActivity.this,"系統通知",result_data.getString("message"));
                        }
                    }else{
                        MessageDialog.showMessage(TicketInfoActivity.this,"系統通知",json.get("error").toString());
                    }
                }
                catch(JSONException e){
                    MessageDialog.showMessage(TicketInfoActivity.this,"系統通知",e.toString());
                }
            }
            @Override
            public void Fail(String error) {
                loadingDialog.dismiss();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(TicketInfoActivity.this,"連線異常","您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });


            }
        }).execute();
    }

    /**
     * Writes ticketInfo, nowTicketNo and LastUpdateTime into the layout; it runs once offline from
     * onCreate, and again after each successful refresh.
     */
    private void setUpUI(){

        // INVISIBLE hides the QR section but keeps its space in the layout.
        if(AppConfig.HideTicketQrCode){
            LinearLayout layout_qrcode = (LinearLayout) findViewById(R.id.layout_qrcode);
            layout_qrcode.setVisibility(View.INVISIBLE);
        }

        TextView text_preorder = (TextView) findViewById(R.id.text_preorder);
        // The empty-order check matches the branch in onClick: with no order the button reads as
        // pre-order, otherwise as order details.
        if(ticketInfo.getOrderNo().equals("")){
            text_preorder.setText("內用預點");

        }else{
            text_preorder.setText("餐點明細");
        }

        RelativeLayout layout_ticket_status = (RelativeLayout) findViewById(R.id.layout_ticket_status);
        TextView text_last_update_time = (TextView) findViewById(R.id.text_last_update_time);
        text_last_update_time.setText("最後更新時間：" + LastUpdateTime);

        // Only available and passed tickets are recoloured; for an invalid ticket the colours stay
        // as the layout or an earlier call left them.
        if(ticketInfo.getStatus() == TicketInfo.STATUS_AVAILABLE){
            layout_ticket_status.setBackgroundColor(Color.rgb(200,145,34));
            text_last_update_time.setTextColor(Color.rgb(106,66,30));
        }else if(ticketInfo.getStatus() == TicketInfo.STATUS_PASSED){
            layout_ticket_status.setBackgroundColor(Color.rgb(213,84,99));
            text_last_update_time.setTextColor(Color.rgb(255,255,255));
        }

        TextView text_hotpot_type = (TextView) findViewById(R.id.text_hotpot_type);
        // For 2 adults, 1 child and channel name "A", the text reads "2大1小 (A)，已叫號至", followed by
        // nowTicketNo in the next view.
        text_hotpot_type.setText(ticketInfo.getAdultNumber() + "大" + ticketInfo.getChildNumber() + "小 (" + ticketInfo.getChannelName() + ")，已叫號至");


        TextView text_ticket_status_number = (TextView) findViewById(R.id.text_ticket_status_number);
        text_ticket_status_number.setText(nowTicketNo);


        TextView text_store_name = (TextView) findViewById(R.id.text_store_name);
        text_store_name.setText(ticketInfo.getStoreName());

        TextView text_ticket_number = (TextView) findViewById(R.id.text_ticket_info_number);
        text_ticket_number.setText(ticketInfo.getTicketNumber());

    }

    /**
     * Draws a QR code by hand from a BitMatrix of 240dp square, painting each module black or
     * white; if encoding throws, the bitmap is returned with no pixels drawn.
     */
    private Bitmap encodeAsBitmap(String str){

        int WIDTH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,240, getResources().getDisplayMetrics());
        int HEIGHT = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,240, getResources().getDisplayMetrics());

        Bitmap ImageBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        BitMatrix result = null;
        try {
            // The writer is asked for a matrix of the same pixel size as the bitmap, so matrix
            // coordinates map one-to-one to bitmap pixels.
            result = new MultiFormatWriter().encode(str,BarcodeFormat.QR_CODE, WIDTH, HEIGHT);

            for (int i = 0; i < HEIGHT; i++) {
                for (int j = 0; j < HEIGHT; j++) {
                    ImageBitmap.setPixel(j, i, result.get(j, i) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return ImageBitmap;
    }
}
