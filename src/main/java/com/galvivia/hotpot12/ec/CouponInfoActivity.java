/*
 * Shows the details of one coupon, taken entirely from string extras on the launching intent:
 * image URL, title, redemption date, description, remark and coupon id. onCreate fills the views
 * and then relies on initTitleBar, which installs the shared titlebar layout as the action bar's
 * custom view. initTitleBar turns that bar's reload button into a QR button. Tapping it opens a
 * dialog with a QR code encoded from the "coupon_id" extra, with the raw id shown under it. The
 * hardware back key is routed to the title bar's back button, so both exits run the same finish()
 * handler.
 */
package com.galvivia.hotpot12.ec;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.squareup.picasso.Picasso;

public class CouponInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_info);
        // The title bar must be built before onBackPressed can look up its back button in the
        // custom view.
        initTitleBar();

        ImageView imageCoupon = (ImageView)findViewById(R.id.image_coupon);
        // Picasso loads the image asynchronously; if the load fails, the pic_discount_loading
        // drawable is shown instead.
        Picasso.with(this).load(getIntent().getStringExtra("image_url")).error(R.drawable.pic_discount_loading).into(imageCoupon);

        TextView text_coupon_title = (TextView) findViewById(R.id.text_coupon_title);
        text_coupon_title.setText(getIntent().getStringExtra("title"));

        TextView text_coupon_date = (TextView)findViewById(R.id.text_redeem_date_value);
        // The caller builds this as "start-end" from two date fields, so it is displayed as given.
        text_coupon_date.setText(getIntent().getStringExtra("redeem_date"));

        TextView text_offer_value = (TextView)findViewById(R.id.text_offer_value);
        text_offer_value.setText(getIntent().getStringExtra("description"));

        TextView text_notice_value = (TextView)findViewById(R.id.text_notice_value);
        text_notice_value.setText(getIntent().getStringExtra("remark"));

    }

    /**
     * Clicking the back button programmatically runs the listener set in initTitleBar, so hardware
     * back also just finishes this activity.
     */
    @Override
    public void onBackPressed(){

        //點擊返回鍵，模擬點擊返回按鈕
        Button btn_back = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn_back.performClick();
    }


    /**
     * Replaces the default action bar content with the titlebar layout and configures its three
     * buttons. The view lookups after the null check also call getSupportActionBar(), so they
     * depend on the activity having an action bar.
     */
    private void initTitleBar(){
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.titlebar);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        View customView = getSupportActionBar().getCustomView();
        // The custom view sits inside the action bar's Toolbar; zeroing its content insets lets
        // the custom layout reach both screen edges.
        Toolbar parent = (Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0,0);
        TextView text_toolbar_title = (TextView) customView.findViewById(R.id.text_toolbar_title);
        text_toolbar_title.setText("優惠卷");
        text_toolbar_title.setBackground(null);

        Button btn_back = (Button) customView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btn_info = (Button) customView.findViewById(R.id.btn_info);
        // This screen has no info action, so that button is removed from the layout flow.
        btn_info.setVisibility(View.GONE);

        // The reload button is reused as the QR trigger. Its params are replaced with a 26dp
        // square aligned to the parent's end and centred vertically, with a 20dp end margin. Each
        // dp value is converted with applyDimension and truncated to int, so at density 2.0, 26dp
        // becomes 52px.
        Button btn_qrcode = (Button) customView.findViewById(R.id.btn_reload);
        RelativeLayout.LayoutParams rparam_qrcode = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rparam_qrcode.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        rparam_qrcode.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        rparam_qrcode.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                26, getResources().getDisplayMetrics());
        rparam_qrcode.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                26, getResources().getDisplayMetrics());

        rparam_qrcode.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getResources().getDisplayMetrics());
        btn_qrcode.setLayoutParams(rparam_qrcode);

        btn_qrcode.setBackgroundResource(R.drawable.btn_head_qrcode);
        btn_qrcode.setText("QR");
        btn_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap, so nothing is kept between openings.
                AlertDialog.Builder dialog_builder = new AlertDialog.Builder(CouponInfoActivity.this);
                dialog_builder.setView(R.layout.dialog_qrcode);
                final Dialog dialog = dialog_builder.create();
                // The view passed to setView is inflated when the dialog is shown, so the
                // findViewById lookups below only work after show().
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                // A transparent window background lets only the dialog layout's own shapes show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ImageView image_qrcode = (ImageView)dialog.findViewById(R.id.image_qrcode);

                BarcodeEncoder encoder = new BarcodeEncoder();
                Bitmap myBitmap = null;
                try {
                    // The QR bitmap is 240dp square in pixels, for example 720x720 at density 3.0.
                    // If encoding throws, myBitmap stays null and the image view is cleared.
                    myBitmap = encoder.encodeBitmap(getIntent().getStringExtra("coupon_id"), BarcodeFormat.QR_CODE, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics())
                            , (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics()));
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                image_qrcode.setImageBitmap(myBitmap);

                TextView text_qrcode = (TextView)dialog.findViewById(R.id.text_qrcode);
                text_qrcode.setText(getIntent().getStringExtra("coupon_id"));


                TextView text_memo = (TextView)dialog.findViewById(R.id.text_memo);
                // A fixed notice under the code, made visible because the dialog layout may hide
                // it by default.
                text_memo.setText("本優惠券兌換後失效");
                text_memo.setVisibility(View.VISIBLE);

                Button btn_close = (Button)dialog.findViewById(R.id.btn_close);
                // Touches outside the dialog are ignored, so this button and the back key are the
                // ways to close it.
                btn_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private Bitmap encodeAsBitmap(String str){
        int qrcodeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                240, getResources().getDisplayMetrics());
        int qrcodeHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                240, getResources().getDisplayMetrics());
        Bitmap qrcodeBitmap = Bitmap.createBitmap(qrcodeWidth,qrcodeHeight, Bitmap.Config.ARGB_8888);
        BitMatrix bitMatrix;
        try{
            bitMatrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE,
                    qrcodeWidth, qrcodeHeight);
            for(int y=0;y<qrcodeHeight;y++){
                for(int x=0;x<qrcodeHeight;x++){
                    qrcodeBitmap.setPixel(x,y,bitMatrix.get(x,y)?Color.BLACK:Color.WHITE);
                }
            }
        }catch (WriterException e){
            e.printStackTrace();
        }
        return qrcodeBitmap;
    }
}
